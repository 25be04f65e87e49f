/*
 * Plays a GIF resource in a loop by decoding it with android.graphics.Movie and redrawing every
 * frame. setGifResource, or the int constructor, loads the Movie. onMeasure sizes the view from
 * gifWidth and gifHeight, which only setGifResource sets. onDraw maps the uptime elapsed since
 * mMovieStart onto the movie's duration, then calls invalidate to schedule the next frame. When no
 * Movie can be decoded, onDraw draws the resource as a still bitmap.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 循环播放一个 GIF 资源（Movie 解码）。布局里用 (Context, AttributeSet)，再用 setGifResource 指定资源。
 */
public class GifView extends View {
    private long mMovieStart;
    private Movie mMovie;
    private int resId;
    private int gifWidth, gifHeight;   // setGifResource 得到的图片大小，用于 wrap_content

    /**
     * Does not set gifWidth or gifHeight, so a view built this way measures like a plain View.
     */
    public GifView(Context context, int gifResId) {
        super(context);
        resId = gifResId;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try (InputStream in = getResources().openRawResource(resId)) {
            mMovie = Movie.decodeStream(in);
        } catch (IOException e) {
            // 只会是关闭出错，Movie 已经解完
        }
    }

    /**
     * 布局加载用；设置资源之前什么都不画。
     */
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 设置要播放的 GIF（res/drawable 或 res/raw 里的 .gif），从第一帧重新开始播放。
     */
    public void setGifResource(int gifResId) {
        resId = gifResId;
        try (InputStream in = getResources().openRawResource(resId)) {
            mMovie = Movie.decodeStream(in);
        } catch (IOException e) {
            // 只会是关闭出错，Movie 已经解完
        }
        // Reset so the next onDraw treats its own time as frame zero.
        mMovieStart = 0;
        if (mMovie != null) {
            gifWidth = mMovie.width();
            gifHeight = mMovie.height();
        } else {
            // 解不出 Movie 时 onDraw 画第一帧图片，按图片大小测量
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resId, options);
            // Both values stay at or below 0 when the resource is not a decodable bitmap, so
            // onMeasure falls back to super.
            gifWidth = options.outWidth;
            gifHeight = options.outHeight;
        }
        // requestLayout because the intrinsic size may have changed, and invalidate so drawing
        // starts.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the GIF size for wrap_content, the given size for exact specs, and
        // the smaller of the two under AT_MOST.
        if (gifWidth > 0 && gifHeight > 0) {
            // wrap_content 时取 GIF 本身的大小
            setMeasuredDimension(resolveSize(gifWidth, widthMeasureSpec),
                    resolveSize(gifHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (resId == 0) {   // 还没有设置资源
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {   // first time
            mMovieStart = now;
        }
        if (mMovie != null) {
            int dur = mMovie.duration();
            // Some GIFs report a duration of 0. Using 1000 ms keeps the modulo below from dividing
            // by zero.
            if (dur == 0) {
                dur = 1000;
            }
            // Example: with dur 800 ms and 2100 ms since the start, the frame shown is the one at
            // 500 ms.
            int relTime = (int) ((now - mMovieStart) % dur);
            mMovie.setTime(relTime);
            // 居中显示，比视图大时等比缩小
            int save = canvas.save();
            float scale = 1f;
            if (mMovie.width() > 0 && mMovie.height() > 0) {
                // Scaling only shrinks. Example: a 400x200 movie in a 200x200 view gives min(0.5,
                // 1.0) = 0.5, drawn at 200x100 and offset by (0, 50).
                scale = Math.min(1f, Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height()));
                canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
                canvas.scale(scale, scale);
            }
            mMovie.draw(canvas, 0, 0);
            // Restores the translate and scale, so later drawing uses the view's own coordinates.
            canvas.restoreToCount(save);
            // Schedules the next frame, so the animation keeps advancing as long as the view keeps
            // being drawn.
            invalidate();
        } else {
            // With no Movie, the resource is drawn as a single still bitmap with no animation.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            if (bitmap == null) {   // 不是可解码的图片
                return;
            }
            canvas.drawBitmap(bitmap, getMatrix(), new Paint());
        }
    }
}
