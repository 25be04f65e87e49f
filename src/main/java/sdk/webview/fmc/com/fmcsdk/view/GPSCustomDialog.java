/*
 * Shows a confirm/cancel dialog with a message, sized to 90% of the screen width. With the title
 * constructor it also sets the title and, unless the "lang" preference is 1, colors characters 5
 * to 9 of the message red. Both buttons go through one inner listener to the callback set with
 * setClicklistener. setConfirmText depends on views found in onCreate, so it is valid only after
 * show().
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

/**
 * Desc:自定义dialog
 */

public class GPSCustomDialog extends Dialog {

    private Context context;
    private String title, msg;
    /**
     * Set only by the three-argument constructor; it decides whether the title is written and the
     * coloring is applied.
     */
    private boolean hasTitle = false;

    private TextView confirm;
    private ClickListenerInterface clickListenerInterface;


    public GPSCustomDialog(Context context, String msg) {
        super(context, R.style.Dialog);
        this.context = context;
        this.msg = msg;
    }

    public GPSCustomDialog(Context context, String title, String msg) {
        super(context, R.style.Dialog);
        this.context = context;
        this.msg = msg;
        this.title = title;
        hasTitle = true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_custom_dialog);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        confirm = (TextView) findViewById(R.id.confirm);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        if (hasTitle) {
            tv_title.setText(title);
            SpannableString spannableString = new SpannableString(msg);
            //让特定文字变色
            if(PreferenceManager.getDefaultSharedPreferences(context).getInt("lang",0)!=1){
                // The span covers indices 5 up to 10, exclusive, so the message "0123456789AB"
                // colors "56789". The message needs at least 10 characters here, because setSpan
                // rejects an end beyond the text length.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#e34a4c")), 5, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv_message.setText(spannableString);
        } else {
            // Without a title the message is plain, and tv_title keeps whatever the layout sets.
            tv_message.setText(msg);
        }

        confirm.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(new clickListener()));
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        lp.width = (int) (d.widthPixels * 0.9); // 宽度设置为屏幕的0.9
        dialogWindow.setAttributes(lp);
    }

    /**
     * The confirm view is assigned in onCreate, so this works only after the dialog has been
     * shown.
     */
    public void setConfirmText(String text){
        confirm.setText(text);
    }

    /**
     * Neither button dismisses the dialog; both leave that to the callback.
     */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.confirm) {
                clickListenerInterface.doConfirm();
            } else if (id == R.id.cancel) {
                clickListenerInterface.doCancel();
            }
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }


    public interface ClickListenerInterface {

        void doConfirm();

        void doCancel();
    }

}
