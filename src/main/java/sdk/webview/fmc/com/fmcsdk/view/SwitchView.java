/*
 * Draws a rounded track and a round thumb, and the isOn flag picks the track colour and the
 * thumb's side. While enabled it consumes every touch, and an up inside the bounds calls
 * performClick, which asks the listener for the opposite state. Only setState changes isOn and
 * redraws, so a listener that never calls back leaves the switch where it was.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关控件。点击时只通知监听器（关 -> toggleToOn，开 -> toggleToOff），
 * 自己不切换状态；由监听器调用 setState 确认。
 */
public class SwitchView extends View {

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#E5E5E5");

    private boolean isOn = false;
    private OnStateChangedListener onStateChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content 时默认 50dp x 30dp
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 50x30 dp default for unspecified specs, takes the smaller value
        // under an at-most limit and uses an exact size as given. At density 2 the default comes
        // to 100x60 px.
        int w = resolveSize((int) (50 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // If the padding uses up the whole view there is no room left, so nothing is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Using half the inner height as the corner radius makes both ends of the track full
        // semicircles.
        float radius = h / 2f;
        // 轨道
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isOn ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // 滑块：开在右边，关在左边
        float inset = h * 0.08f;
        // The thumb sits 8% of the height inside the track edge. For h = 60 the inset is 4.8 and
        // the thumb radius 25.2.
        float thumbRadius = radius - inset;
        // The centre sits one track radius in from the chosen end, so the thumb is concentric with
        // that rounded end.
        float cx = isOn ? left + w - radius : left + radius;
        float cy = top + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, paint);
        // The grey outline is stroked over the same circle. The style is set back to FILL at the
        // start of each onDraw, so the next frame's track is filled again.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.parseColor("#CCCCCC"));
        canvas.drawCircle(cx, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what lets this view receive the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                // An up that lands outside the view, after a drag off it, produces no click.
                if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // super still runs any OnClickListener before the state listener is asked.
        boolean handled = super.performClick();
        if (onStateChangedListener != null) {
            // The current state chooses the request: on asks toggleToOff and off asks toggleToOn.
            // isOn itself is not changed here.
            if (isOn) {
                onStateChangedListener.toggleToOff();
            } else {
                onStateChangedListener.toggleToOn();
            }
            return true;
        }
        // With no state listener, the result is whatever super reported.
        return handled;
    }

    /**
     * 设置开关状态并重绘
     */
    public void setState(boolean on) {
        this.isOn = on;
        invalidate();
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public interface OnStateChangedListener {
        void toggleToOn();

        void toggleToOff();
    }
}
