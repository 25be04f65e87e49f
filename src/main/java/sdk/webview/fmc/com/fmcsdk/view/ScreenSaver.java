/*
 * Wraps one Runnable posted on a Handler bound to the main looper. start removes any pending copy
 * before posting it again after the timeout, so repeated starts restart the countdown instead of
 * stacking, and stop only removes it. The listener field is read when the Runnable fires, so the
 * listener in place at that moment is the one called.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 一次性倒计时：start() 从零开始计时（已在计时的会重新计时），到时间后在主线程回调
 * OnTimeOutListener.onTimeOut 一次；stop() 取消。stop 之后可以再次 start。
 */
public class ScreenSaver {

    private final int screensaverTiemout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimeOutListener onTimeOutListener;

    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (onTimeOutListener != null) {
                onTimeOutListener.onTimeOut(ScreenSaver.this);
            }
        }
    };

    /**
     * @param timeoutMillis 超时时间（毫秒）
     */
    public ScreenSaver(int timeoutMillis) {
        this.screensaverTiemout = timeoutMillis;
    }

    public void setOnTimeOutListener(OnTimeOutListener onTimeOutListener) {
        this.onTimeOutListener = onTimeOutListener;
    }

    /**
     * 开始（重新开始）倒计时
     */
    public void start() {
        // Removing first keeps at most one timeout pending at any time.
        handler.removeCallbacks(timeOutRunnable);
        handler.postDelayed(timeOutRunnable, screensaverTiemout);
    }

    /**
     * 取消倒计时
     */
    public void stop() {
        handler.removeCallbacks(timeOutRunnable);
    }

    /**
     * 设定的超时时间（毫秒）
     */
    public int getScreensaverTiemout() {
        return screensaverTiemout;
    }

    public interface OnTimeOutListener {
        void onTimeOut(ScreenSaver screenSaver);
    }
}
