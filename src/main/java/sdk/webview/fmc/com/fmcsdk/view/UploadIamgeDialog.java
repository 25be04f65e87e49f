/*
 * Adds nothing to FMCProgressDialog; the constructor just passes the context and message on.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;

/**
 * 上传图片时显示的不可取消的进度对话框（GIF + 文字）。
 */
public class UploadIamgeDialog extends FMCProgressDialog {

    public UploadIamgeDialog(Context context, String message) {
        super(context, message);
    }
}
