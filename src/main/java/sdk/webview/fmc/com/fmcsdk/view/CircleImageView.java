/*
 * Draws the view's drawable clipped to a circle. onDraw turns the drawable into a bitmap only when
 * the drawable object changes and caches it in shaderBitmap. It then paints a circle with a
 * BitmapShader whose matrix scales and centers that bitmap over the padded content area. The
 * circle's diameter is the shorter side of that area.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片居中裁剪后画在一个圆里。
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Compared by identity: a new drawable object triggers a rebuild, but changes inside the same
     * object do not.
     */
    private Drawable shaderDrawable;
    private Bitmap shaderBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || w <= 0 || h <= 0) {
            return;
        }
        if (drawable != shaderDrawable) {
            shaderDrawable = drawable;
            shaderBitmap = toBitmap(drawable, (int) w, (int) h);
        }
        if (shaderBitmap == null) {
            return;
        }
        float size = Math.min(w, h);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // centerCrop：缩放到铺满圆的外接正方形，再居中
        int bw = shaderBitmap.getWidth();
        int bh = shaderBitmap.getHeight();
        // Example: a 200x100 bitmap in a 100x100 area gives scale max(0.5, 1.0) = 1.0. The height
        // fills the circle and 50 px on each side of the width fall outside it.
        float scale = Math.max(size / bw, size / bh);
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bw * scale / 2f, cy - bh * scale / 2f);
        // CLAMP only affects pixels outside the bitmap, and the centerCrop scale keeps those
        // beyond the circle.
        BitmapShader shader = new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, size / 2f, paint);
    }

    private static Bitmap toBitmap(Drawable drawable, int viewWidth, int viewHeight) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables such as ColorDrawable report -1 as intrinsic size. In that case the view's
        // content size is used instead.
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : viewWidth;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : viewHeight;
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bw, bh);
        drawable.draw(canvas);
        return bitmap;
    }
}
