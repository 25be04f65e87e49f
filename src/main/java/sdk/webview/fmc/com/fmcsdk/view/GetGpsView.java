/*
 * In-layout version of the spinning indicator: it inflates get_gps into itself, so the host adds
 * it to its own view tree and supplies a RemoveListener to take it out again. A five-second
 * ScreenSaver timer slides the view right by a sixth of the screen width, and a tap slides it back
 * and restarts the timer. Vertical drags move the view with layout() inside fixed margins.
 * setTextAndHide swaps the icon for text and asks the host to remove the view five seconds later,
 * and setDestroy does this at once after stopping both timers.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;

public class GetGpsView extends LinearLayout implements View.OnTouchListener {
    private static final String TAG = GetGpsView.class.getSimpleName();
    private GradientDrawable background;
    private ScreenSaver screenSaver;
    private ScreenSaver innerScreenSaver;
    private TextView tvPc;
    private TextView textView;
    private LinearLayout linearLayout;

    /**
     * lastX/lastY hold the local touch-down point and startX/startY the local point of the current
     * event; x/y hold the raw touch-down point used to detect a tap.
     */
    private int lastX, lastY, startX, startY;
    private int x, y;
    private View mAddView;
    private DisplayMetrics d;
    private Context mContext;
    /**
     * True while the timer has slid the view aside; a tap clears it and restores the position.
     */
    private Boolean hideFlag = false;
    private RemoveListener removeListener;

    public GetGpsView(Context context) {
        super(context);
        mContext = context;
        d = mContext.getResources().getDisplayMetrics();
        Log.d(TAG, "GetGpsView: " + d.heightPixels + "with = " + d.widthPixels);
        // Passing this as the root attaches the inflated layout as a child, so mAddView is this
        // view itself.
        mAddView = LayoutInflater.from(context).inflate(R.layout.get_gps, this);
        initUI();
    }

    public GetGpsView(Context context, int x, int y) {
        super(context);
        mContext = context;
        d = mContext.getResources().getDisplayMetrics();
        mAddView = LayoutInflater.from(context).inflate(R.layout.get_gps, this);
        initUI();
    }

    private void initUI() {
        linearLayout = mAddView.findViewById(R.id.linear);
        textView = mAddView.findViewById(R.id.text_view);
        tvPc = mAddView.findViewById(R.id.tv_pc);
        Log.d(TAG, "initUI: " + tvPc);
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "iconfont.ttf");
        tvPc.setTypeface(typeface);

        // 旋转动画：绕自身中心旋转 360 度
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every three seconds.
        rotate.setDuration(3000);
        // 设置动画结束后，保存动画最后的状态
        rotate.setFillAfter(true);
        // 设置无限循环
        rotate.setRepeatCount(Animation.INFINITE);
        //设置动画插值器
        rotate.setInterpolator(new LinearInterpolator());
        // 添加旋转动画播放
        tvPc.startAnimation(rotate);

        background = (GradientDrawable) linearLayout.getBackground();
        linearLayout.setOnTouchListener(this);

        createScreenSaver();
        screenSaver.start();
    }

    private void createScreenSaver() {
        // Builds a fresh five-second timer; onEventUp calls this again if a failed collapse left
        // the field null.
        screenSaver = new ScreenSaver(5000);
        screenSaver.setOnTimeOutListener(new ScreenSaver.OnTimeOutListener() {
            @Override
            public void onTimeOut(ScreenSaver screenSaver) {
                try {
                    hideFlag = true;
                    // Collapsing moves only the drawn position while the layout bounds stay put;
                    // on a 1080 px screen the view shifts 180 px to the right.
                    setTranslationX(d.widthPixels / 6);
                    // The callback parameter shadows the field, so the field is reached through
                    // GetGpsView.this.
                    GetGpsView.this.screenSaver.stop();
                } catch (Exception e) {
                    Log.d(TAG, "onTimeOut: " + e.getMessage());
                    GetGpsView.this.screenSaver.stop();
                    GetGpsView.this.screenSaver = null;
                }
            }
        });
    }

    public void setDialogBackgroud(@ColorInt int color) {
        background.setColor(color);
    }

    public void setPcText(@StringRes int text) {
        textView.setText(text);
    }

    /**
     * Shows the given string in place of the icon, stops the icon's spin and the collapse timer,
     * then starts a five-second timer whose expiry asks the host to remove the view.
     */
    public void setTextAndHide(@StringRes int text) {
        tvPc.setText(text);
        tvPc.clearAnimation();
        if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
            screenSaver.stop();
        }
        innerScreenSaver = new ScreenSaver(5000);
        innerScreenSaver.setOnTimeOutListener(new ScreenSaver.OnTimeOutListener() {
            @Override
            public void onTimeOut(ScreenSaver screenSaver) {
                hideGetGps();
                if (innerScreenSaver != null && innerScreenSaver.getScreensaverTiemout() != 0) {
                    innerScreenSaver.stop();
                    innerScreenSaver = null;
                }
            }
        });
        innerScreenSaver.start();
    }

    public void setDestroy() {
        tvPc.clearAnimation();
        if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
            screenSaver.stop();
        }
        if (innerScreenSaver != null && innerScreenSaver.getScreensaverTiemout() != 0) {
            innerScreenSaver.stop();
        }
        hideGetGps();
    }

    /**
     * Removal is left to the host; if no RemoveListener has been set, nothing happens.
     */
    public void hideGetGps() {
        try {
            if (removeListener != null) {
                removeListener.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // These are overwritten on every event with coordinates local to the touched view.
        startX = (int) event.getX();
        startY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onEventDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onEventMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onEventUp(event);
                break;
            default:
                break;
        }
        // 如果不加上返回true，则小球移动不连贯
        return true;
    }

    private void onEventDown(MotionEvent event) {
        // Remembers where inside the view the finger went down; onEventMove measures each step
        // against this point.
        lastX = startX;
        lastY = startY;
        // 按下时的屏幕坐标，抬起时据此算出移动距离（视图随手指移动，本地坐标不变）
        x = (int) event.getRawX();
        y = (int) event.getRawY();
        if (!hideFlag) {
            if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
                screenSaver.stop();
            }
        }
    }

    private void onEventUp(MotionEvent event) {
        int movedX = x - (int) event.getRawX();
        int movedY = y - (int) event.getRawY();
        // Under 5 px of raw movement on both axes counts as a tap; a press at (500, 900) and a
        // release at (502, 903) give -2 and -3.
        if ((movedX < 5 && movedX > -5) && (movedY < 5 && movedY > -5)) {

            Log.d(TAG, "onEventUp:hideFlag " + hideFlag);
            if (hideFlag) {
                hideFlag = false;
                setTranslationX(0);
            }
        }

        // Ending any gesture while the view is visible restarts the collapse timer, recreating it
        // first if it was dropped.
        if (!hideFlag) {
            Log.d(TAG, "onEventUp: " + screenSaver);
            if (screenSaver == null) {
                createScreenSaver();
            }
            if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
                screenSaver.start();
            }
        }
    }

    public static int dp2px(int dps, DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, dm);
    }

    private void onEventMove(MotionEvent event) {
        Log.d(TAG, "onEventMove:startY " + startY);
        Log.d(TAG, "onEventMove:lastY " + lastY);
        // After each step the view is laid out again under the finger, so the finger's local y
        // falls back to about lastY; offY is therefore the distance moved since the previous step,
        // not since touch-down.
        int offY = startY - lastY;
        Log.d(TAG, "onEventMove:offY " + offY);
        // A step is applied only if the new bottom stays below the screen height minus 80dp and
        // the new top stays above 30dp (at density 3.0 on a 1920 px screen, bottom under 1680 and
        // top over 90 px). A step that would cross a limit is dropped, not clamped.
        if (Math.abs(getBottom() + offY) < Math.abs(d.heightPixels - dp2px(80, d))
                && getTop() + offY > dp2px(30, d)) {
            Log.d(TAG, "onEventMove:yidong ");
            layout(getLeft(), getTop() + offY, getRight(), getBottom() + offY);
        }
    }

    public ScreenSaver getScreenSaver() {
        return screenSaver;
    }

    public void setScreenSaver(ScreenSaver screenSaver) {
        this.screenSaver = screenSaver;
    }

    public ScreenSaver getInnerScreenSaver() {
        return innerScreenSaver;
    }

    public void setInnerScreenSaver(ScreenSaver innerScreenSaver) {
        this.innerScreenSaver = innerScreenSaver;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public interface RemoveListener {
        void remove();
    }
}
