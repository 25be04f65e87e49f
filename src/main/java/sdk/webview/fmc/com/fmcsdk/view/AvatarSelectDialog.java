/*
 * Shows a full-width dialog pinned to the bottom of the screen with three rows: take photo, select
 * album and cancel. Each row's click is wrapped by DotOnclickListener around this dialog, so every
 * tap ends in onClick. onClick passes the two choices to the callback given through
 * setClicklistener and dismisses the dialog only on cancel. The callback must be set before the
 * user taps a choice, because onClick calls it without a null check.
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

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

public class AvatarSelectDialog extends Dialog implements View.OnClickListener {

    /**
     * Receiver for the photo and album choices; it stays null until setClicklistener is called.
     */
    private ClickListenerInterface clickListenerInterface;

    public AvatarSelectDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    public AvatarSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AvatarSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_select_dialog);
        Window dialogWindow=getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full width combined with bottom gravity makes the dialog span the screen edge to edge
        // along the bottom.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度设置为内容的大小
        lp.gravity = Gravity.BOTTOM;//设置dialog显示在底部

        // Changes to lp reach the window only once they are written back here.
        dialogWindow.setAttributes(lp);

        RelativeLayout rl_take_photo = (RelativeLayout) findViewById(R.id.rl_take_photo);
        // The wrapped listener is this dialog, so every tap ends in onClick.
        rl_take_photo.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        RelativeLayout rl_select_album = (RelativeLayout) findViewById(R.id.rl_select_album);
        rl_select_album.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        LinearLayout ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
    }

    @Override
    public void onClick(View v) {
        // Choosing photo or album leaves the dialog open; closing it is up to the callback.
        if(v.getId() == R.id.rl_take_photo){
            clickListenerInterface.takePhoto();
        }else if(v.getId() == R.id.rl_select_album){
            clickListenerInterface.selectAlubm();
        }else if(v.getId() == R.id.ll_cancel){
            dismiss();
        }

    }


    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }


    /**
     * Callback for the two choices; cancel is handled inside the dialog and needs no method here.
     */
    public interface ClickListenerInterface {

        void takePhoto();

        void selectAlubm();

    }

}
