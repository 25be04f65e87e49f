/*
 * Shows a text box whose content the submit button hands to FeedBackPresenter.submit. The screen
 * closes when submitSuccess is called back through the FeedBackView interface.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.interfaces.FeedBackView;
import sdk.webview.fmc.com.fmcsdk.presenter.FeedBackPresenter;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.view.FrameStyleColorButton;

public class FeedBackActivity extends BaseActivity<FeedBackView, FeedBackPresenter> implements FeedBackView {

    TitleBar titlebar;
    EditText text;
    FrameStyleColorButton submit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        text = (EditText) findViewById(R.id.text);
        submit = (FrameStyleColorButton) findViewById(R.id.submit);

        titlebar.setTitle(getResources().getString(R.string.feed_back));
        submit.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as read at tap time, empty or not; this screen does no check
                // of its own before submitting.
                presenter.submit(getText(text));
            }
        }));
    }

    @Override
    protected FeedBackPresenter createPresenter() {
        return new FeedBackPresenter();
    }

    /**
     * The FeedBackView success callback; this screen does nothing with the outcome except close.
     */
    @Override
    public void submitSuccess() {
        finish();
    }
}
