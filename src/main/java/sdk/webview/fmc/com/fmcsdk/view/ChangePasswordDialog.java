/*
 * Shows a password-change dialog with three fields: the current password, the new password and a
 * repeat of the new one. On confirm the trimmed inputs go through checkPassword, which compares
 * them with the saved user's password and a strength rule picked from the "psd_level" preference.
 * It either shows a toast and stops, or passes all three values to the callback.
 * forcePasswordChange turns the dialog into a required step by filling in the current password and
 * making it non-cancelable. Cancel is passed to the callback unchanged.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.dot.DotOnclickListener;

import java.util.regex.Pattern;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;


/**
 * Desc:自定义dialog
 */

public class ChangePasswordDialog extends Dialog {

    private Context context;
    private EditText et_initial_password, et_new_password, et_again_new_password;

    private ClickListenerInterface clickListenerInterface;


    public ChangePasswordDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    /**
     * This looks up views and writes to et_initial_password, which is assigned in onCreate, so it
     * must be called after show(). With false it does nothing.
     */
    public void forcePasswordChange(boolean forcePsd) {
        if (forcePsd) {
            String password = UserHelper.getSavedUser().getRecord().getPassword();
            TextView tvTips = (TextView) findViewById(R.id.tv_tips);
            TextView tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText(context.getResources().getString(R.string.change_password_first));
            tvTips.setVisibility(View.VISIBLE);
            et_initial_password.setText(password);
            // Back presses no longer close the dialog, so the user can leave only through the
            // callbacks.
            setCancelable(false);
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_dialog);

        TextView confirm = (TextView) findViewById(R.id.confirm);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        et_initial_password = (EditText) findViewById(R.id.et_initial_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_again_new_password = (EditText) findViewById(R.id.et_again_new_password);
        confirm.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        lp.width = (int) (d.widthPixels * 0.9); // 宽度设置为屏幕的0.9
        dialogWindow.setAttributes(lp);
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }


    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.confirm) {
                // The inputs are trimmed, so " abc123 " is checked as "abc123" against the saved
                // password and the strength rules.
                String oldpsd = et_initial_password.getText().toString().trim();
                String newpsd = et_new_password.getText().toString().trim();
                String chkpsd = et_again_new_password.getText().toString().trim();
                checkPassword(oldpsd, newpsd, chkpsd);
            } else if (id == R.id.cancel) {
                clickListenerInterface.doCancel();
            }
        }
    }

    /**
     * The checks run in a fixed order: the current password must equal the saved one, the new
     * password must equal its repeat, and the new password must differ from the current one. Last
     * comes the strength rule. The first failure shows its toast and returns without calling the
     * callback, and the dialog stays open in every case.
     */
    private void checkPassword(String oldpsd, String newpsd, String chkpsd) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is "0". Only "1" selects the strict pattern; any other value selects the
        // minimum-length rule.
        String psdLevel = preferences.getString("psd_level", "0");

        XLog.i("psdLevel--" + psdLevel);
        String oldPas = UserHelper.getSavedUser().getRecord().getPassword();
        if (oldpsd.equals(UserHelper.getSavedUser().getRecord().getPassword())) {
            if (newpsd.equals(chkpsd)) {
                if (newpsd.equals(oldpsd)) {
                    Toast.makeText(context, R.string.msg_setting_psdequalsodlpsw, Toast.LENGTH_SHORT).show();
                } else {
                    if (psdLevel.equals("1")) {
                        // Under the strict rule "abc12345!" passes, while "abc12345" fails because
                        // it has no special character.
                        if (!isMatePassword(newpsd)) {
                            Toast.makeText(context, R.string.msg_setting_psdlengtherror_letter, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Under the other rule only length counts: "12345" fails and "123456"
                        // passes.
                        if (newpsd.length() < 6) {
                            Toast.makeText(context, R.string.msg_setting_psdlengtherror, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    clickListenerInterface.doConfirm(oldpsd, newpsd, chkpsd);
                }
            } else {
                Toast.makeText(context, R.string.hint_setting_psdisdifferent, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.msg_setting_psdiserror, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The lookaheads require at least one letter, one digit and one of @$!%*#?&. The character
     * class allows no other characters, so "Pass_123" fails because of the underscore.
     */
    private boolean isMatePassword(String newpsd) {
        //	密码由8-20个字符组成，且至少包含1个字母，1个数字，1个特殊符号
        String rexp = "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[@$!%*#?&])[A-Za-z\\d@$!%*#?&]{8,20}$";// 密码必须含字母、数字、指定特殊字符 的8-20位字符
        // 利用正则表达式进行验证
        boolean isValid = Pattern.matches(rexp, newpsd);
        return isValid;//  匹配为true表示密码格式正确
    }

    /**
     * This scans each character to find whether there is at least one digit, one lowercase letter
     * and one uppercase letter. It then also requires the whole string to be ASCII letters and
     * digits only. "Abc123" returns true, "abc123" and "Abc12!" return false, and an empty string
     * returns false.
     */
    public static boolean isContainAll(String password) {
        boolean isDigit = false;//定义一个boolean值，用来表示是否包含数字
        boolean isLowerCase = false;//定义一个boolean值，用来表示是否包含小写字母
        boolean isUpperCase = false;//定义一个boolean值，用来表示是否包含大写字母
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                isDigit = true;
            } else if (Character.isLowerCase(password.charAt(i))) {
                isLowerCase = true;
            } else if (Character.isUpperCase(password.charAt(i))) {
                isUpperCase = true;
            }
        }

        String regex = "^[a-zA-Z0-9]+$";
        boolean isRight = isDigit && isLowerCase && isUpperCase
                && password.matches(regex);
        return isRight;
    }

    /**
     * doConfirm receives the trimmed values only after every check in checkPassword has passed.
     */
    public interface ClickListenerInterface {

        void doConfirm(String oldpsd, String newpsd, String chkpsd);

        void doCancel();
    }

}
