/*
 * A dialog with a single input field. onCreate inflates the layout, fills in the title and hint
 * given to the constructor, and sets the window width to a fraction of the screen. Both buttons
 * share one listener class that forwards to ClickListenerInterface. The interface must be set
 * before the user taps a button, because it is called without a null check.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

/**
 * Desc:单行输入的自定义dialog（标题 + 提示文字），确定时把输入内容交给调用方校验
 */

public class EditTextDialog extends Dialog {

    /**
     * Kept so onCreate can read the screen's display metrics.
     */
    private Context context;
    private String title, hint;
    private EditText et_input;

    private ClickListenerInterface clickListenerInterface;


    public EditTextDialog(Context context, String title, String hint) {
        super(context, R.style.Dialog);
        this.context = context;
        this.title = title;
        this.hint = hint;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_dialog);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView confirm = (TextView) findViewById(R.id.confirm);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        et_input = (EditText) findViewById(R.id.et_input);
        tv_title.setText(title);
        et_input.setHint(hint);
        // Each listener is passed through DotOnclickListener.getDotOnclickListener before it is
        // attached. The inner clickListener still chooses its action by view id.
        confirm.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        Window dialogWindow = getWindow();
        // Example: on a 1080 px wide screen the width becomes 972 px. The height keeps the value
        // from the window attributes.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        lp.width = (int) (d.widthPixels * 0.9); // 宽度设置为屏幕的0.9
        dialogWindow.setAttributes(lp);
    }

    /**
     * 可在 show 之后调用；按钮只通知监听器，不会自己关闭 dialog。
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }


    /**
     * One class serves both buttons and dispatches on the clicked view's id, so ids other than
     * confirm and cancel are ignored.
     */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.confirm) {
                // 去掉首尾空格后交给调用方
                clickListenerInterface.doConfirm(et_input.getText().toString().trim());
            } else if (id == R.id.cancel) {
                clickListenerInterface.doCancel();
            }
        }
    }

    public interface ClickListenerInterface {

        void doConfirm(String inputTxt);

        void doCancel();
    }

}
