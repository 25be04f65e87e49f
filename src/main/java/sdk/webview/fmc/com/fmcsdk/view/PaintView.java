/*
 * Provides a finger-drawing surface that keeps finished strokes in an off-screen bitmap and paints
 * the stroke in progress on top of it. The first onDraw lazily builds the paint, the path and the
 * cache. The cache is either a blank white bitmap at the measured size or, if setBitmap was called
 * first, a copy of that image that may be stamped with location and time text and is then
 * stretched to the view's size. Touch events grow the path and, on lift, burn it into the cache,
 * which getCachebBitmap exposes. Two static helpers scale a bitmap and decode one from a file.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sdk.webview.fmc.com.fmcsdk.bean.GPSBean;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

public class PaintView extends View {
  private  Path  path;
  private Canvas cacheCanvas;
  private Bitmap bitmap;
  private Bitmap cachebBitmap;
  private float cur_x,cur_y;
  private Paint paint;
  private boolean initialized;
  /**
   * Set by any drag move or by stamping the watermark and not reset by clear, so isMark reports
   * whether anything has been drawn or stamped since the view was created.
   */
  private boolean mark;
  private  int paintColor= Color.BLACK;
   Context mContext;
   private boolean isAddWatermark=false;

    public PaintView(Context context) {
        super(context);
        mContext=context;
}
    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
    }
    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;
    }

    public Bitmap getCachebBitmap(){
        return cachebBitmap;
    }

    /**
     * Does nothing until the first draw has run init. With a background image it rebuilds the
     * cache from a fresh copy, which restamps the watermark with the current time; otherwise it
     * fills the existing cache white.
     */
    public void  clear(){
        if(cacheCanvas!=null){
            cacheCanvas.drawPaint(paint);
            paint.setColor(paintColor);
            if(bitmap!=null){
                cacheCanvas=new Canvas(getBitmap());
            }else{
                cacheCanvas.drawColor(Color.WHITE);
            }
            invalidate();
        }
    }

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
     }

     /**
      * Runs from the first onDraw rather than a constructor because the blank cache is sized from
      * the measured width and height, which exist only after layout; setBitmap must be called
      * before this point to shape the first cache.
      */
     private void init(){
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(paintColor);
        path=new Path();
        if(bitmap==null){
            cachebBitmap=Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas=new Canvas(cachebBitmap);
            cacheCanvas.drawColor(Color.WHITE);
        }else{
            cacheCanvas=new Canvas(getBitmap());
        }
        initialized=true;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(!initialized){
            init();
        }
        canvas.drawBitmap(cachebBitmap, 0, 0, null);
        // The committed cache goes down first and the live path on top, so a stroke shows while
        // the finger is still down.
        canvas.drawPath(path, paint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX();
        float y=event.getY();
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:{
                cur_x=x;
                cur_y=y;
                path.moveTo(cur_x, cur_y);
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // The previous touch point is the control point and the new one the end point; the
                // current point then advances so the next move continues from here.
                path.quadTo(cur_x, cur_y, x, y);
                cur_x=x;
                cur_y=y;
                mark=true;
                break;
            }
            case MotionEvent.ACTION_UP:{
                // On lift the stroke is drawn into the cache for good and the path emptied, so
                // onDraw stops drawing it separately.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                break;
            }
        }
        invalidate();
        return true;
    }

      public boolean isMark() {
        return mark;
      }
      private  Bitmap getBitmap(){
        // A mutable copy lets a Canvas stamp the watermark without touching the caller's bitmap;
        // the result is then stretched to the view size and also kept in cachebBitmap.
        cachebBitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);
          setText(cachebBitmap,isAddWatermark);
        cachebBitmap = scaleBitmap(mContext,cachebBitmap,getMeasuredWidth(),getMeasuredHeight());
        return cachebBitmap;
    }

    public void setBitmap(Bitmap bitmap,boolean isAddWatermark){
        this.isAddWatermark=isAddWatermark;
        this.bitmap=bitmap;
    }

    private void setText(Bitmap cachebBitmap,boolean isAddWatermark){
        if(isAddWatermark){
            Canvas canvas=new Canvas(cachebBitmap);
            SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(mContext);
            // The stored value is JSON parsed into GPSBean and only its Position field is shown;
            // with no stored value the position line is an empty string.
            String location=preferences.getString("LON_LAT_DESC","");
            XLog.d("location",location);
            String position="";
            if(!TextUtils.isEmpty(location)){
                Gson gson=new Gson();
                GPSBean gpsBean=gson.fromJson(location,GPSBean.class);
                 position=gpsBean.Position;
            }

            Date date=new Date();
            SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String time=simpleDateFormat.format(date);

            Paint paint=new Paint();
            paint.setStyle(Paint.Style.FILL);
             // Text scale relative to the view's width
             float f = (cachebBitmap.getWidth()+0.f) / getMeasuredWidth()*3;
             XLog.d("fpf",f+"");
             // This makes the text the same size on screen after scaleBitmap: a 1440-pixel-wide
             // image in a 720-pixel view gives f = 6 and text size 108, which the later halving
             // turns into 54 view pixels.
             paint.setTextSize(18*f);
            paint.setColor(Color.rgb(255, 128, 0));
            XLog.d("fpf",cachebBitmap.getWidth()+"-"+ cachebBitmap.getHeight());
            // Each character is taken as one text size wide, so the position line ends about 20f
            // from the right edge, 50f above the bottom; the time line starts 188f from the right,
            // 18f above the bottom.
            canvas.drawText(position, cachebBitmap.getWidth() - (18*f) * position.length() - 20*f, cachebBitmap.getHeight() - 50*f, paint);
            canvas.drawText(time, cachebBitmap.getWidth() - 188*f, cachebBitmap.getHeight() - 18*f, paint);
            mark=true;
        }
    }

    public void setPaintColor(int color){
        paintColor=color;
        if(paint!=null){
            paint.setColor(color);
        }
    }
    /**
     * Scales width and height independently to exactly ww by hh, so the aspect ratio is not kept;
     * a null origin comes back as null, and any exception while scaling also yields null.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap origin, float ww, float hh) {
        // Scale the bitmap to the given size
        if(origin!=null) {
            try {
                int w = origin.getWidth();
                int h = origin.getHeight();
                Matrix matrix = new Matrix();
                float scaleWidht = ww / w;
                float scaleHeight = hh / h;
                matrix.postScale(scaleWidht, scaleHeight);
                origin = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Return the scaled bitmap
        return origin;
    }

    /**
     * Opens the file and decodes from its descriptor with the given options, closing the stream in
     * every case; a missing or unreadable file is logged and null is returned.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(path);
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
