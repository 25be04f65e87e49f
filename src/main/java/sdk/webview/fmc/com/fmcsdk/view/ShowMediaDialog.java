/*
 * Shows a bottom-docked, full-width sheet of media actions: take a photo, pick a photo, record a
 * video, pick a video, and cancel. The constructor's three flag strings decide which optional rows
 * onCreate makes visible. Each tap is forwarded by view id to the matching ClickListenerInterface
 * method, except cancel, which only dismisses. Callers construct it, call setClicklistener, then
 * show it.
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
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

public class ShowMediaDialog extends Dialog implements View.OnClickListener {

    private ClickListenerInterface clickListenerInterface;
    private String takePhotoAlubm;
    private String recordVideo;
    private String recordVideoAlubm;


    /**
     * Only this constructor sets the three flags; the other constructors leave them null, which
     * onCreate reads as not "1".
     */
    public ShowMediaDialog(@NonNull Context context, String takePhotoAlubm, String recordVideo, String recordVideoAlubm) {
        super(context, R.style.Dialog);
        this.takePhotoAlubm=takePhotoAlubm;
        this.recordVideo=recordVideo;
        this.recordVideoAlubm=recordVideoAlubm;
    }

    public ShowMediaDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected ShowMediaDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_media_dialog);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width, content height and BOTTOM gravity together dock the sheet along the lower
        // screen edge.
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        TextView tv_take_photo = findViewById(R.id.tv_take_photo);
        // Every row is given the wrapper returned by getDotOnclickListener(this) rather than this
        // dialog directly, and onClick then routes by view id.
        tv_take_photo.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        TextView tv_select_photo = findViewById(R.id.tv_select_photo);
        tv_select_photo.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        TextView tv_record_video = findViewById(R.id.tv_record_video);
        tv_record_video.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        TextView tv_select_video = findViewById(R.id.tv_select_video);
        tv_select_video.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        LinearLayout ll_cancel=findViewById(R.id.ll_cancel);
        ll_cancel.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        // Each flag must equal exactly "1" to reveal its row: takePhotoAlubm reveals select-photo,
        // recordVideo reveals record-video, and recordVideoAlubm reveals select-video. Any other
        // value leaves the row at the visibility the layout gives it, and the take-photo row is
        // never changed here.
        if("1".equals(takePhotoAlubm)){
            tv_select_photo.setVisibility(View.VISIBLE);
        }
        if("1".equals(recordVideo)){
            tv_record_video.setVisibility(View.VISIBLE);
        }
        if("1".equals(recordVideoAlubm)){
            tv_select_video.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.tv_take_photo){
            clickListenerInterface.takePhoto();
        }else if(v.getId()==R.id.tv_select_photo){
            clickListenerInterface.selectAlubm();
        }else if(v.getId()==R.id.tv_record_video){
            clickListenerInterface.recordVideo();
        }else if(v.getId()==R.id.tv_select_video){
            clickListenerInterface.selectVideo();
        }else if(v.getId()==R.id.ll_cancel){
            this.dismiss();
        }
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;

    }

    /**
     * Callbacks for the four action rows; selectAlubm is called for the select-photo row and
     * selectVideo for the select-video row.
     */
    public interface ClickListenerInterface {
        void takePhoto();
        void selectAlubm();
        void recordVideo();
        void selectVideo();
    }
}
