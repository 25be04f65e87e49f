/*
 * Callback reporting an uploaded log file together with its row index.
 */
package sdk.webview.fmc.com.fmcsdk.interfaces;

import java.io.File;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;

public interface UploadLogView extends BaseView {
    void uploadLogSuccess(File file, int index);
}
