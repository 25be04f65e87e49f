/*
 * Login screen for the SDK: it restores the last user name, shows an optional agreement checkbox
 * from a cached or fetched AgreementBean, and sends credentials to LoginPresenter, which answers
 * through the LoginView callbacks here. A login tap goes through checks in order: a saved server
 * address, non-empty fields, runtime permissions on Android M and later, and agreement consent in
 * loginApp. Permission requests and the agreement screen return through onRequestPermissionsResult
 * and onActivityResult, which resume the same flow. When no server address is set, or a request
 * fails, a bottom dialog offers scanning or typing a connection address.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.dot.DotOnCheckedChangeListener;
import com.tendcloud.dot.DotOnclickListener;
import com.tendcloud.tenddata.TalkingDataSDK;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.interfaces.LoginView;
import sdk.webview.fmc.com.fmcsdk.presenter.LoginPresenter;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ApiFactory;
import sdk.webview.fmc.com.fmcsdk.view.LoginBottomDialog;

/**
 * Acts as its own click listener; onClick tells views apart by resource id, and each listener is
 * wrapped by the TalkingData dot helper.
 */
public class LoginActivity extends BaseActivity<LoginView, LoginPresenter> implements LoginView, View.OnClickListener {
    EditText username_view;
    EditText password_view;
    Button login_btn;
    TextView changeconnect_view;
    ImageView ivDeleteUsername;
    ImageView ivDeletePassword;
    TextView findPassword;
    RelativeLayout rlBj;
    //用户协议
    private CheckBox checkbox;
    private LinearLayout ll_check;
    private TextView tv_xieyi;
    /**
     * Holds the most recently shown connect dialog, so onDestroy and the camera-permission result
     * can dismiss it.
     */
    private LoginBottomDialog loginBottomDialog;
    //协议文件bean
    private AgreementBean agreementBean;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }


    /**
     * Requested together with code 321 before login; applyPermissions checks only the first four
     * entries, in this order.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Captured when "forgot password" is tapped, so the async reply builds the H5 address from the
     * same server address that was pinged.
     */
    private String mBaseUrl;

    @Override
    protected void init(Bundle savedInstanceState) {
        Log.d("bingbing", "init:2 ");
        sharedPrefs.edit().putInt("is_can_cache",0).apply();
        username_view = findViewById(R.id.login_username);
        password_view = findViewById(R.id.login_password);
        login_btn = findViewById(R.id.login_btn);
        changeconnect_view = findViewById(R.id.login_changeconnect);
        ivDeleteUsername = findViewById(R.id.iv_delete_username);
        ivDeletePassword = findViewById(R.id.iv_delete_password);
        findPassword = findViewById(R.id.login_forget_password);
        findPassword.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlBj = findViewById(R.id.rl_bj);
        login_btn.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        changeconnect_view.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        ivDeleteUsername.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        ivDeletePassword.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        setTextChangedListener();
        // Restores the last entered credentials; onClick removes the stored password on each login
        // tap, so the password field is usually empty here.
        username_view.setText(sharedPrefs.getString("login_name", ""));
        password_view.setText(sharedPrefs.getString("login_password", ""));
        // Puts the cursor after the restored text, not at the start.
        username_view.setSelection(getText(username_view).length());
        password_view.setSelection(getText(password_view).length());
        //协议
        checkbox = findViewById(R.id.checkbox);
        ll_check = findViewById(R.id.ll_checkbox);
        tv_xieyi = findViewById(R.id.tv_xieyi);
        //协议文件
        setAgreement();
    }

    /**
     * Runs at init and again after each agreement delivery, so it resets the underline flag before
     * choosing a style. A cached agreement with empty content hides the checkbox row and stops. A
     * null agreement skips all styling and leaves the row as the layout defines it.
     */
    private void setAgreement() {
        agreementBean = PreferencesHelper.getData(AgreementBean.class);
        if (null!=agreementBean&&TextUtils.isEmpty(agreementBean.getContent())){
            ll_check.setVisibility(View.GONE);
            return;
        }
        tv_xieyi.getPaint().setFlags(0);
        if (agreementBean != null) {
            ll_check.setVisibility(View.VISIBLE);
            // lang 2 uses title_ch in Chinese book-title brackets, lang 1 uses title_en in quotes
            // with an underline, and any other value, including the default 0, uses the plain
            // title.
            if (sharedPrefs.getInt("lang", 0) == 2) {
                tv_xieyi.setText("《" + agreementBean.getTitle_ch() + "》");
            } else if (sharedPrefs.getInt("lang", 0) == 1) {
                tv_xieyi.setText("\"" + agreementBean.getTitle_en() + "\"");
                tv_xieyi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                tv_xieyi.getPaint().setAntiAlias(true);
            } else {
                tv_xieyi.setText("《" + agreementBean.getTitle() + "》");
            }

            tv_xieyi.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
            tv_xieyi.setTextColor(getResources().getColor(R.color.color_text_xieyi));
            // isCustom 2 means explicit consent: the box starts checked, and its icon follows the
            // checked state. Calling setChecked with the current value inside the listener does
            // not fire it again.
            if (agreementBean.getIsCustom() == 2) {
                checkbox.setButtonDrawable(R.mipmap.login_check);
                checkbox.setChecked(true);
                checkbox.setOnCheckedChangeListener(DotOnCheckedChangeListener.getOnCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkbox.setButtonDrawable(R.mipmap.login_check);
                            checkbox.setChecked(true);
                        } else {
                            checkbox.setButtonDrawable(R.mipmap.login_uncheck);
                            checkbox.setChecked(false);
                        }
                    }
                }));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = sharedPrefs.getString("base_address_url", "");
        if (!TextUtils.isEmpty(url)) {
            presenter.getAgreement();
        }
    }

    /**
     * Each clear icon shows only while its field holds non-blank text: "  " counts as empty and
     * hides the icon.
     */
    private void setTextChangedListener() {
        username_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0) {
                    ivDeleteUsername.setVisibility(View.VISIBLE);
                } else {
                    ivDeleteUsername.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        password_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0) {
                    ivDeletePassword.setVisibility(View.VISIBLE);
                } else {
                    ivDeletePassword.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            TalkingDataSDK.onEvent(this, "登录页-登录", null);
            // The name is saved and the stored password removed before any validation, so both
            // happen even if the checks below stop the login.
            sharedPrefs.edit().putString("login_name", getText(username_view)).apply();
            sharedPrefs.edit().remove("login_password").apply();
            String baseurl = sharedPrefs.getString("base_address_url", "");
            // Checks run in order: server address, then user name, then password. Only the first
            // failure is reported.
            if (TextUtils.isEmpty(baseurl)) {
                showConnectDialog(context.getString(R.string.need_input_connect_address));
            } else {
                if (TextUtils.isEmpty(getText(username_view))) {
                    Toast.makeText(this, R.string.msg_login_usernameisnull, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(getText(password_view))) {
                    Toast.makeText(this, R.string.msg_login_psdisnull, Toast.LENGTH_SHORT).show();
                } else {
                    // On M and later, login waits for runtime permissions; if they are missing, it
                    // continues from onRequestPermissionsResult with code 321.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        applyPermissions();
                    } else {
                        loginApp(context);
                    }
                }
            }
        } else if (v.getId() == R.id.login_changeconnect) {
            TalkingDataSDK.onEvent(this,"登录页-修改服务器连接", null);
            showConnectDialog(context.getString(R.string.need_input_connect_address));
        } else if (v.getId() == R.id.iv_delete_username) {
            username_view.setText("");
            ivDeleteUsername.setVisibility(View.GONE);
        } else if (v.getId() == R.id.iv_delete_password) {
            password_view.setText("");
            ivDeletePassword.setVisibility(View.GONE);
        } else if (v.getId() == R.id.tv_xieyi) {
            TalkingDataSDK.onEvent(this, "登录页-隐私协议", null);
            Intent intent = new Intent(this, AgreementActivity.class);
            intent.putExtra("agreement_flag", 0);
            startActivity(intent);
        } else if (v.getId() == R.id.login_forget_password) {
            TalkingDataSDK.onEvent(this,"登录页-找回密码", null);

            mBaseUrl = sharedPrefs.getString("base_address_url", "");
            Log.d("print", "onClick: mBaseUrl--->" + mBaseUrl);
            // Pings the server's verify endpoint on an IO thread and handles the reply on the main
            // thread, since it may touch views and start an activity.
            ApiFactory.getFactory()
                    .create(UserApi.class)//创建api
                    .pinglink(mBaseUrl + "/uc/message/verify")//具体请求
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onCompleted() {
                            Log.d("print", "onCompleted: completed");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d("print", "onError: " + e.getMessage());
                            showConnectDialog(context.getString(R.string.msg_connect_error));
                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                            try {
                                String json = responseBody.string();
                                JSONObject rootObject = new JSONObject(json);
                                int code = rootObject.getInt("code");
                                String message = rootObject.getString("message");
                                if (code == 200) {
                                    String lang_code = sharedPrefs.getString("lang_code", "zh-CN");
                                    Log.d("print", "onNext: language---" + lang_code);
                                    // The H5 page gets a status bar height of 0, the URL-encoded
                                    // current user name and the stored language tag, which
                                    // defaults to "zh-CN".
                                    Utility.startForgetPasswordActivityForH5(LoginActivity.this, mBaseUrl + "/h5/password/?statusBarHeight=" + 0 + "&userName=" + Uri.encode(username_view.getText().toString()) + "&language=" + lang_code);
                                } else {
                                    Log.d("print", "onNext: ---responseBody---" + message);
                                    showConnectDialog(context.getString(R.string.msg_connect_error));
                                }

                            } catch (Exception e) {
                                Log.d("print", "onNext: e.getMessage()--->" + e.getMessage());
                                showConnectDialog(context.getString(R.string.msg_connect_error));
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Final gate before the presenter: with no agreement loaded, it shows a network error, because
     * consent cannot be judged; with isCustom 2, the box must be checked. Every path that
     * continues a login after a permission or agreement screen comes back here.
     */
    private void loginApp(Context context) {
        if (agreementBean == null) {
            ToastMessage(R.string.network_error);
        } else {
            if (agreementBean.getIsCustom() == 2) {
                if (!checkbox.isChecked()) {
                    Toast.makeText(this, R.string.read_agreement, Toast.LENGTH_SHORT).show();
                } else {
                    presenter.login(context, getText(username_view), getText(password_view));
                }
            } else {
                presenter.login(context, getText(username_view), getText(password_view));
            }
        }
    }

    private void showConnectDialog(String msg) {
        // A new dialog is made on each call; the field keeps only the latest one.
        loginBottomDialog = new LoginBottomDialog(this, msg);
        loginBottomDialog.show();
        loginBottomDialog.setClicklistener(new LoginBottomDialog.ClickListenerInterface() {
            @Override
            public void scan() {
                // Scanning needs the camera. If it is not granted, request code 3 is used, and
                // onRequestPermissionsResult opens the scan screen once it is granted.
                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA},
                            3);
                } else {
                    loginBottomDialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, ConnectSettingActivity.class);
                    intent.putExtra("isScan", true);
                    startActivity(intent);
                }
            }

            @Override
            public void input() {
                loginBottomDialog.dismiss();
                Intent intent = new Intent(LoginActivity.this, ConnectSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected LoginPresenter createPresenter() {
        return new LoginPresenter();
    }

    @Override
    public void loginSuccess() {
        // Stores the logged-in id only when a saved user exists, and records which server address
        // the login used.
        if (UserHelper.getSavedUser() != null)
            sharedPrefs.edit().putString("last_login_name", UserHelper.getSavedUser().getRecord().getLoginId()).apply();
        sharedPrefs.edit().putString("last_address", sharedPrefs.getString("base_address_url", "")).apply();
        Utility.startLoginActivityForH5Home(this);
        hideLoading();
        // Finishes this screen after starting the H5 home, so back does not return to the login
        // form.
        finish();
        Log.d("bingbing", "loginSuccess:end ");
    }

    @Override
    public void connentError() {
        showConnectDialog(context.getString(R.string.msg_connect_error));
    }

    @Override
    public void agreementContent(AgreementBean recordsBean) {
        // Caches the delivered agreement before redrawing, because setAgreement reads it back from
        // PreferencesHelper rather than from the argument.
        PreferencesHelper.saveData(recordsBean);
        setAgreement();
    }


    @Override
    public void AgreementDiffer() {
        Intent intent_agreement = new Intent(this, AgreementActivity.class);
        intent_agreement.putExtra("agreement_flag", 1);
        startActivityForResult(intent_agreement, 5043);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing, so it does not outlive the activity's window.
        if (loginBottomDialog != null && loginBottomDialog.isShowing()) {
            loginBottomDialog.dismiss();
        }
    }

    private void applyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    permissions[0]);
            int phonestatusPer = ContextCompat.checkSelfPermission(getApplicationContext(),
                    permissions[1]);
            int camerastatusPer = ContextCompat.checkSelfPermission(getApplicationContext(),
                    permissions[2]);
            int LocationPer = ContextCompat.checkSelfPermission(getApplicationContext(),
                    permissions[3]);
            // Logs in straight away only if all four checked permissions are granted; otherwise
            // the whole array is requested, and the flow continues in onRequestPermissionsResult.
            if (writPermission == PackageManager.PERMISSION_GRANTED && phonestatusPer == PackageManager.PERMISSION_GRANTED && camerastatusPer == PackageManager.PERMISSION_GRANTED && LocationPer == PackageManager.PERMISSION_GRANTED) {
                loginApp(context);
            } else {
                startRequestPermission();
            }
        }
    }

    private void startRequestPermission() {
        ActivityCompat.requestPermissions(this, permissions, 321);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 全部授权后继续刚才的操作：321 登录，3 扫码
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        // A denial, or any other request code, does nothing; the user must tap again to retry.
        if (granted && requestCode == 321) {
            loginApp(context);
        } else if (granted && requestCode == 3) {
            if (loginBottomDialog != null) {
                loginBottomDialog.dismiss();
            }
            Intent intent = new Intent(LoginActivity.this, ConnectSettingActivity.class);
            intent.putExtra("isScan", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes every tracked activity through AppManager, and then still passes the
            // key on to the default handling.
            AppManager.getAppManager().finishAllActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, for example when the agreement screen is left with back, leaves consent
        // unchanged and does not log in.
        if (requestCode == 5043 && data != null) {
            // A missing extra reads as 0 and counts as agreement; only other values record
            // refusal.
            if (data.getIntExtra("Agreement_result", 0) == 0) {//0 同意协议 1 不同意协议
                sharedPrefs.edit().putBoolean("LOOK_AGREEMENT", true).apply();
                loginApp(context);
            } else {
                sharedPrefs.edit().putBoolean("LOOK_AGREEMENT", false).apply();
            }
        }
    }
}
