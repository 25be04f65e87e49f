package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class CustomGifView extends View {
    private long mMovieStart;
    private Movie mMovie;
    private int resId;

    public CustomGifView(Context context, int gifResId) {
        super(context);
        resId = gifResId;
        // Movie frames are drawn on a software layer, because Movie.draw needs a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
    }

    @Override
    public void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {   // first time
            mMovieStart = now;
        }
        if (mMovie != null) {
            int dur = mMovie.duration();
            // A zero duration would make the modulo divide by zero. With 1000, 2500 ms elapsed
            // shows frame time 500.
            if (dur == 0) {
                dur = 1000;
            }
            int relTime = (int) ((now - mMovieStart) % dur);
            mMovie.setTime(relTime);
            mMovie.draw(canvas, 0, 0);
            // Requests the next frame, which keeps the animation looping while the view is shown.
            invalidate();
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            canvas.drawBitmap(bitmap, getMatrix(), new Paint());
        }
    }
}
