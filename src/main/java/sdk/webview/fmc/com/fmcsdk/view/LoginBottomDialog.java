/*
 * Shows a full-width sheet docked to the bottom of the screen, with a message and three tappable
 * rows: two report the user's choice to a caller-supplied ClickListenerInterface as scan() or
 * input(), and the third only dismisses the dialog. The caller builds it with a message, registers
 * the listener through setClicklistener, then shows it; onCreate inflates the layout, sizes the
 * window and wires every row to onClick.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

public class LoginBottomDialog extends Dialog implements View.OnClickListener {

    private ClickListenerInterface clickListenerInterface;
    private TextView tv_msg;
    private String msg;

    /**
     * Only this constructor stores msg; the other two leave it null, and onCreate passes whatever
     * is stored straight to the message view.
     */
    public LoginBottomDialog(@NonNull Context context,String msg) {
        super(context, R.style.Dialog);
        this.msg=msg;
    }

    public LoginBottomDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected LoginBottomDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_bottom_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // MATCH_PARENT width, WRAP_CONTENT height and BOTTOM gravity together dock the dialog
        // along the lower screen edge at the height of its content.
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        RelativeLayout rl_scan = findViewById(R.id.rl_scan);
        // Each row gets the wrapper returned by getDotOnclickListener(this) rather than this
        // dialog directly, and onClick then routes by view id.
        rl_scan.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        RelativeLayout rl_input = findViewById(R.id.rl_input);
        rl_input.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        LinearLayout ll_cancel=findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tv_msg=findViewById(R.id.tv_msg);
        tv_msg.setText(msg);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.rl_scan){
            clickListenerInterface.scan();
        }else if(v.getId()==R.id.rl_input){
            clickListenerInterface.input();
        }else if(v.getId()==R.id.ll_cancel){
            this.dismiss();
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;

    }

    public interface ClickListenerInterface {
        void scan();
        void input();
    }
}
