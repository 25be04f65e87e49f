/*
 * Shows a single-button message dialog sized to 90% of the screen width. The constructor stores
 * the context and message, and onCreate inflates the layout, shows the message and sends confirm
 * taps through an inner listener to the doConfirm callback. The setters change views that are
 * found in onCreate, so they work only after the dialog has been shown.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

public class BluetoothDialog extends Dialog {
    private ClickListenerInterface clickListenerInterface;

    private TextView confirm, tv_message;
    private Context context;
    private String title;
    private boolean hasTitle = false;
    private View view;
    private String msg;

    public BluetoothDialog(Context context, String msg) {
        super(context, R.style.Dialog);
        this.context = context;
        this.msg = msg;
    }

    public BluetoothDialog(Context context, String title, String msg) {
        super(context, R.style.Dialog);
        this.context = context;
        this.msg = msg;
        this.title = title;
        hasTitle = true;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_dialog);

        confirm = (TextView) findViewById(R.id.confirm);
        tv_message = (TextView) findViewById(R.id.tv_message);
        tv_message.setText(msg);
        confirm.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        // On a screen 1080 pixels wide the dialog is (int)(1080 * 0.9) = 972 pixels wide.
        lp.width = (int) (d.widthPixels * 0.9); // 宽度设置为屏幕的0.9
        dialogWindow.setAttributes(lp);
    }

    /**
     * The confirm view is assigned in onCreate, so this call works only after show() has run.
     */
    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    /**
     * This replaces the text set from msg in onCreate, and it too works only after show().
     */
    public void setMessageText(String text) {
        tv_message.setText(text);
    }

    /**
     * Handles the confirm button only; the dialog does not dismiss itself, so doConfirm decides
     * what happens next.
     */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.confirm) {
                clickListenerInterface.doConfirm();
            }
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }


    public interface ClickListenerInterface {

        void doConfirm();

    }

}
