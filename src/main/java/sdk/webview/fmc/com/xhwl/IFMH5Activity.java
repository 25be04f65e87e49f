/*
 * Shows an H5 page in an X5 web view that fills a frame layout, loading the URL passed in the
 * launching intent under "h5_url". onCreate builds the view and attaches the page client (passed
 * this activity, which implements its error listener), a chrome client and a JavaScript bridge,
 * then loads the page. Each lifecycle callback is also forwarded to DotActivityLifeCycleManager,
 * and the web view is destroyed in onDestroy.
 */
package sdk.webview.fmc.com.xhwl;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;
import com.tendcloud.dot.DotActivityLifeCycleManager;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.h5.H5WebViewClient;
import sdk.webview.fmc.com.fmcsdk.h5.X5WebView;
import sdk.webview.fmc.com.fmcsdk.util.Utility;

public class IFMH5Activity extends AppCompatActivity implements H5WebViewClient.OnReceivedErrorListener{

    private FrameLayout mH5FrameLayout;
    private X5WebView webView;
    int _talking_data_codeless_plugin_modified;

    private String h5Url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DotActivityLifeCycleManager.getInstance().dispatchActivityCreated(this,savedInstanceState);
        setContentView(R.layout.activity_ifm_h5);
        mH5FrameLayout = (FrameLayout) findViewById(R.id.ifm_h5_fl);
        // The web view is created in code and added to the layout's frame rather than declared in
        // XML.
        webView = new X5WebView(this, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mH5FrameLayout.addView(webView,layoutParams);

        webView.setWebViewClient(new H5WebViewClient(webView,this,this));
        webView.setWebChromeClient(new WebChromeClient());
        // The bridge is registered under the name "android", so page script reaches it as
        // android.gotoLogin().
        webView.addJavascriptInterface(new WebViewJSInterface(), "android");
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        h5Url = intent.getStringExtra("h5_url");
        // Only an empty string skips loading, which leaves the page blank.
        if(!"".equals(h5Url)){
            webView.loadUrl(h5Url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onreceivedSuccess(String url) {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the activity instead of stepping back through web history; both the
        // down and up events are consumed, but only the down event finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (event.getAction() == KeyEvent.ACTION_DOWN){
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class WebViewJSInterface {

        WebViewJSInterface() {
        }

        /**
         * Page script calls this on a background thread, and it simply closes the activity,
         * returning to whatever screen launched it.
         */
        @JavascriptInterface
        public void gotoLogin() {
            Log.d("print", "gotoLogin: 返回登陆页面");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DotActivityLifeCycleManager.getInstance().dispatchActivityDestroyed(this);
        // The web view is released after the lifecycle event has been forwarded.
        if (webView != null){
            webView.destroy();
        }
    }

    /**
     * 跳转到登录页
     */
    private void startLogin() {
        Utility.startLoginActivity(this);
    }
    public class WebChromeClient extends com.tencent.smtt.sdk.WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Network images are allowed once the page reports full progress, so they load after
            // the rest of the page.
            if (newProgress == 100){
                IFMH5Activity.this.webView.getSettings().setBlockNetworkImage(false);
            }
            super.onProgressChanged(view, newProgress);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        DotActivityLifeCycleManager.getInstance().dispatchActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DotActivityLifeCycleManager.getInstance().dispatchActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DotActivityLifeCycleManager.getInstance().dispatchActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DotActivityLifeCycleManager.getInstance().dispatchActivityStopped(this);
    }
}
