/*
 * Displays an agreement text and reports the user's choice back to the calling activity. init
 * chooses the buttons from the "agreement_flag" extra: 1 shows agree and disagree, and any other
 * value shows a single back button. It then fills the title and body from an AgreementBean stored
 * through PreferencesHelper, picking the title by the saved "lang" preference. The presenter can
 * also set the body text through agreementContent. onClick returns result code 5043 with
 * "Agreement_result" set to 0 for agree or 1 for disagree.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.interfaces.AgreementView;
import sdk.webview.fmc.com.fmcsdk.presenter.AgreementPresenter;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.view.LoginFrameStyleColorButton;

public class AgreementActivity extends BaseActivity<AgreementView,AgreementPresenter> implements AgreementView,View.OnClickListener{
    int _talking_data_codeless_plugin_modified;
    private TextView tv_agreement;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        TitleBar titleBar=(TitleBar)findViewById(R.id.titlebar);
        int agreement_flag = getIntent().getIntExtra("agreement_flag", 0);

        LoginFrameStyleColorButton disagree = (LoginFrameStyleColorButton) findViewById(R.id.disagree);
        LinearLayout ll_button = (LinearLayout) findViewById(R.id.ll_button);
        LoginFrameStyleColorButton agree = (LoginFrameStyleColorButton) findViewById(R.id.agree);
        LoginFrameStyleColorButton bt_back = (LoginFrameStyleColorButton) findViewById(R.id.bt_back);
        if (agreement_flag==1){
            ll_button.setVisibility(View.VISIBLE);
        }else{
            bt_back.setVisibility(View.VISIBLE);
        }

        // All three buttons share this activity's onClick, wrapped by the DotOnclickListener
        // factory, and the click is dispatched by view id.
        disagree.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        agree.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        bt_back.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);

        AgreementBean data=PreferencesHelper.getData(AgreementBean.class);
        // With no stored bean, the title and body keep their layout defaults until
        // agreementContent sets the text.
        if (data!=null){
            int lang=sharedPrefs.getInt("lang",0);
            // A lang of 2 selects the _ch title and 1 selects the _en title. Any other value,
            // including the default 0, uses the plain title.
            if (lang==2){
                titleBar.setTitle(data.getTitle_ch());

            }else if (lang==1){
                titleBar.setTitle(data.getTitle_en());
            }else{
                titleBar.setTitle(data.getTitle());
            }
            tv_agreement.setText(data.getContent());
        }



    }

    @Override
    protected AgreementPresenter createPresenter() {
        return new AgreementPresenter();
    }

    @Override
    public void agreementContent(String content) {

        tv_agreement.setText(content);
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.disagree){
            Intent intent = new Intent();

            intent.putExtra("Agreement_result", 1);

            setResult(5043, intent);
            finish();
        }else if (view.getId()==R.id.agree){
            Intent intent = new Intent();

            intent.putExtra("Agreement_result", 0);

            setResult(5043, intent);
            finish();
        }else if (view.getId()==R.id.bt_back){
            finish();
        }
    }
}
