/*
 * Configures every instance in its constructor, so pages loaded into it already have JavaScript,
 * DOM storage, database and file access enabled, with UTF-8 as the default text encoding.
 */
package sdk.webview.fmc.com.fmcsdk.h5;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 加载 H5 应用的 X5 WebView：开启 JS（JS 桥和 javascript: 回调）、DOM storage（页面用 localStorage）、
 * 数据库和文件访问；先屏蔽网络图片，WebChromeClient 在进度 100 时再打开。
 */
public class X5WebView extends WebView {

    /**
     * Only the attribute-set constructor exists, so the view is meant to be created from a layout.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewSettings();
    }

    private void initWebViewSettings() {
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        //加载完成后显示网络图片
        webSetting.setBlockNetworkImage(true);
    }
}
