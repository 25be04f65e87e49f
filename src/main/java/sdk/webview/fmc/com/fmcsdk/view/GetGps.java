/*
 * Shows a small overlay window that is inflated from get_gps and added straight to the
 * WindowManager as a system-alert window, instead of being placed inside this layout; its icon
 * spins continuously. A five-second ScreenSaver timer collapses the window to a tenth of the
 * screen width and pushes it right, and a tap restores the quarter width and restarts the timer.
 * Touch handlers let the user drag the window vertically between fixed margins. setTextAndHide
 * swaps the icon for text and removes the window five seconds later, and setDestroy stops both
 * timers and removes it at once.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.util.Common;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

public class GetGps extends LinearLayout implements View.OnTouchListener {
    private static final String TAG = GetGps.class.getSimpleName();
    private GradientDrawable background;
    private ScreenSaver screenSaver;
    /**
     * Second timer, started by setTextAndHide; when it expires it removes the window instead of
     * collapsing it.
     */
    private ScreenSaver innerScreenSaver;
    private TextView tvPc;
    private TextView textView;
    private LinearLayout linearLayout;

    /**
     * startX/startY hold the raw touch-down position, which onEventUp compares with the release
     * point to tell a tap from a drag.
     */
    private int nowX, nowY, startX, startY;
    /**
     * Window position minus the raw finger position at touch-down; onEventMove adds it back so the
     * window keeps the same grab point under the finger.
     */
    private float oldOffsetX, oldOffsetY;
    private View mAddView;
    private DisplayMetrics d;
    private Context mContext;

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams mLayoutParams;
    /**
     * True while the timer has collapsed the window; a tap clears it, and while it is set,
     * touch-down leaves the timer alone and touch-up does not restart it.
     */
    private Boolean hideFlag = false;

    public GetGps(Context context) {
        super(context);
        mContext = context;
        d = mContext.getResources().getDisplayMetrics();
        mAddView = LayoutInflater.from(context).inflate(R.layout.get_gps, null);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        Log.d(TAG, "GetGps: " + d.widthPixels);
        Log.d(TAG, "GetGps: " + d.heightPixels);


        // The window starts one screen width to the right on x, and 130dp above the bottom on y,
        // which is the same lower limit that onEventMove enforces while dragging.
        mLayoutParams.x = mLayoutParams.x + d.widthPixels;
        mLayoutParams.y = mLayoutParams.y + (d.heightPixels - dp2px(130, d));

        initUI();
    }

    public GetGps(Context context, int x, int y) {
        super(context);
        mContext = context;
        d = mContext.getResources().getDisplayMetrics();
        Log.d(TAG, "GetGps: " + d.widthPixels);
        Log.d(TAG, "GetGps: " + d.heightPixels);


        mAddView = LayoutInflater.from(context).inflate(R.layout.get_gps, null);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        // Caller-chosen window coordinates, measured from the top-left corner because initUI sets
        // LEFT|TOP gravity.
        mLayoutParams.x = x;
        mLayoutParams.y = y;
        initUI();
    }

    private void initUI() {
        // The parameters must be filled in before addView; the window is a quarter of the screen
        // wide and a sixteenth high (e.g. 270x120 px on 1080x1920), takes no focus and does not
        // block touches outside itself.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mLayoutParams.width = d.widthPixels / 4;
        mLayoutParams.height = d.heightPixels / 16;
        mLayoutParams.alpha = 1.0f;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.format = PixelFormat.RGBA_8888;

        mWindowManager.addView(mAddView, mLayoutParams);
        linearLayout = mAddView.findViewById(R.id.linear);
        textView = mAddView.findViewById(R.id.text_view);
        tvPc = mAddView.findViewById(R.id.tv_pc);

        Log.d(TAG, "initUI: " + tvPc);
        // The glyph comes from an icon font asset, so tvPc shows a symbol until setTextAndHide
        // replaces it with text.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "iconfont.ttf");
        tvPc.setTypeface(typeface);

        // 旋转动画：绕自身中心旋转 360 度
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(5000);
        // 设置动画结束后，保存动画最后的状态
        rotate.setFillAfter(true);
        // 设置无限循环
        rotate.setRepeatCount(Animation.INFINITE);
        //设置动画插值器
        rotate.setInterpolator(new LinearInterpolator());
        // 添加旋转动画播放
        tvPc.startAnimation(rotate);

        // The layout background must be a GradientDrawable for this cast to succeed;
        // setDialogBackgroud recolors it.
        background = (GradientDrawable) linearLayout.getBackground();
        linearLayout.setOnTouchListener(this);

        // The collapse timer starts as soon as the window appears, so a window that is never
        // touched collapses after five seconds.
        createScreenSaver();
        screenSaver.start();
    }

    private void createScreenSaver() {
        // Builds a fresh five-second timer; onEventUp calls this again when a failed collapse has
        // nulled the field.
        screenSaver = new ScreenSaver(5000);
        screenSaver.setOnTimeOutListener(new ScreenSaver.OnTimeOutListener() {
            @Override
            public void onTimeOut(ScreenSaver screensaver) {
                Log.d(TAG, "onTimeOut:1 " + Common.isForeground(mContext));
                try {
                    hideFlag = true;
                    // Collapsing adds a screen width plus a tenth to x and narrows the window to a
                    // tenth; on a 1080 px screen x grows by 1188 and the width becomes 108.
                    mLayoutParams.x = mLayoutParams.x + d.widthPixels + d.widthPixels / 10;
                    mLayoutParams.width = d.widthPixels / 10;
                    XLog.d(TAG, "onTimeOut: " + String.valueOf(mAddView));
                    mWindowManager.updateViewLayout(mAddView, mLayoutParams);
                    screenSaver.stop();
                } catch (Exception e) {
                    Log.d(TAG, "onTimeOut: " + e.getMessage());
                    // After a failure the timer is dropped, so the next touch-up builds a new one.
                    screenSaver.stop();
                    screenSaver = null;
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
     * Replaces the icon with the given string, stops its spin and the collapse timer, then starts
     * a second five-second timer that removes the window.
     */
    public void setTextAndHide(@StringRes int text) {
        tvPc.setText(text);
        tvPc.clearAnimation();
        // Every stop and start of a timer in this class is guarded by this check that the timer
        // reports a nonzero timeout.
        if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
            screenSaver.stop();
        }
        innerScreenSaver = new ScreenSaver(5000);
        innerScreenSaver.setOnTimeOutListener(new ScreenSaver.OnTimeOutListener() {
            @Override
            public void onTimeOut(ScreenSaver screenSaver) {
                Log.d(TAG, "onTimeOut:2 " + Common.isForeground(mContext));

                hideGetGps();
                innerScreenSaver.stop();
                innerScreenSaver = null;
            }
        });
        innerScreenSaver.start();
    }

    /**
     * Stops the spin and both timers so that neither fires later, then removes the window.
     */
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
     * Removes the overlay window; mWindowManager is nulled afterwards, so any later call skips the
     * removal.
     */
    public void hideGetGps() {
        try {
            if (mWindowManager != null) {
                if (mAddView != null) {
                    mWindowManager.removeView(mAddView);
                    mWindowManager = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, event.getRawX() + ", " + event.getRawY());
        Log.d(TAG, event.getX() + ", " + event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouch2: x= " + event.getRawX() + "y= " + event.getRawY());
                onEventDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "onTouch3: x= " + event.getRawX() + "y= " + event.getRawY());
                onEventMove(event);
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch4: x= " + event.getRawX() + "y= " + event.getRawY());
                onEventUp(event);
                break;
            default:
                break;
        }
        // 如果不加上返回true，则小球移动不连贯
        return true;
    }

    private void onEventDown(MotionEvent event) {
        oldOffsetX = mLayoutParams.x - event.getRawX();
        oldOffsetY = mLayoutParams.y - event.getRawY();
        startX = (int) event.getRawX();
        startY = (int) event.getRawY();
        // While the window is visible, the collapse timer is paused for the whole gesture and
        // restarted on touch-up.
        if (!hideFlag) {
            if (screenSaver != null && screenSaver.getScreensaverTiemout() != 0) {
                screenSaver.stop();
            }
        }
    }

    private void onEventUp(MotionEvent event) {
        nowX = mLayoutParams.x;
        nowY = mLayoutParams.y;
        // Movement under 5 px on both axes counts as a tap: for a press at (500, 900) and a
        // release at (503, 896), movedX is -3 and movedY is 4, so this is a tap.
        int movedX = startX - (int) event.getRawX();
        int movedY = startY - (int) event.getRawY();
        if ((movedX < 5 && movedX > -5) && (movedY < 5 && movedY > -5)) {

            Log.d(TAG, "onEventUp:hideFlag " + hideFlag);
            if (hideFlag) {
                hideFlag = false;
                // A tap on the collapsed window adds another screen width to x and restores the
                // quarter-width size.
                mLayoutParams.x = mLayoutParams.x + d.widthPixels;
                mLayoutParams.width = d.widthPixels / 4;
                mWindowManager.updateViewLayout(mAddView, mLayoutParams);

            }
        }

        // Any gesture that ends with the window visible restarts the collapse countdown,
        // rebuilding the timer first if an earlier failure dropped it.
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

    /**
     * Converts density-independent pixels to whole pixels by truncation; for example, 130dp at
     * density 3.0 gives 390 px.
     */
    public static int dp2px(int dps, DisplayMetrics dm) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, dm);
    }

    private void onEventMove(MotionEvent event) {
        // Only the vertical position follows the finger; x stays fixed during a drag.
        mLayoutParams.y = (int) (event.getRawY() + oldOffsetY);
        Log.d(TAG, "onEventMove:mLayoutParams.y  " + mLayoutParams.y);
        Log.d(TAG, "onEventMove:mLayoutParams.y4  " + (d.heightPixels - dp2px(130, d)));
        Log.d(TAG, "onEventMove:mLayoutParams.y4  " + dp2px(80, d));
        // The window moves only while y lies strictly between 80dp and the screen height minus
        // 130dp; at density 3.0 on a 1920 px screen, that is between 240 and 1530 px.
        if (Math.abs(mLayoutParams.y) < Math.abs(d.heightPixels - dp2px(130, d)) && Math.abs(mLayoutParams.y) > dp2px(80, d)) {
            mWindowManager.updateViewLayout(mAddView, mLayoutParams);
        }
        // Out-of-range values are clamped in the stored parameters but not pushed to the window
        // here; the clamp takes effect only at a later updateViewLayout, such as a collapse or a
        // restore.
        if (Math.abs(mLayoutParams.y) >= Math.abs(d.heightPixels - dp2px(130, d))) {
            mLayoutParams.y = Math.abs(d.heightPixels - dp2px(130, d));
        }
        if (Math.abs(mLayoutParams.y) <= dp2px(80, d)) {
            mLayoutParams.y = dp2px(80, d);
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
}
