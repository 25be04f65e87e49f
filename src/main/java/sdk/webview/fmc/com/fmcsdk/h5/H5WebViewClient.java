/*
 * Routes link navigation and reports page load results. http and https links are loaded again in
 * the same view. file, about, javascript and data links return false and get default loading.
 * Every other scheme is sent to the system as an ACTION_VIEW intent. Page finish and load errors
 * are passed on to the listener when one is set.
 */
package sdk.webview.fmc.com.fmcsdk.h5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * H5 页面的 WebViewClient：页面加载完成/出错时通知监听器；网页链接在本 WebView 里打开，
 * tel:、mailto: 等其他协议交给系统处理。
 */
public class H5WebViewClient extends WebViewClient {

    private OnReceivedErrorListener listener;
    private Context context;

    /**
     * webView 是这个 client 所属的 WebView（回调里都会再传入），listener 接收加载结果，context 用来打开外部链接。
     */
    public H5WebViewClient(WebView webView, OnReceivedErrorListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null url returns false and is left to the default handling.
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:")) {
            // 网页在当前 WebView 里打开
            view.loadUrl(url);
            return true;
        }
        if (lower.startsWith("file:") || lower.startsWith("about:") || lower.startsWith("javascript:")
                || lower.startsWith("data:")) {
            return false;
        }
        // tel:、mailto:、sms: 等交给系统
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the scheme, the failure is only logged, and returning true still
            // keeps the WebView from trying to load it.
            XLog.d("H5WebViewClient", "no activity for " + url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The listener may be null, in which case both the success and the error notification are
        // skipped.
        if (listener != null) {
            listener.onreceivedSuccess(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        XLog.d("H5WebViewClient", "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
        if (listener != null) {
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public interface OnReceivedErrorListener {
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onreceivedSuccess(String url);
    }
}
