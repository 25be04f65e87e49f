/*
 * Scans a barcode from the live back-camera preview. onResume opens the camera through
 * CameraActivity.startPreview, stores the preview size and registers this page as the preview
 * callback. onPreviewFrame hands each accepted frame to one HandlerThread, which runs zxing on the
 * luminance plane, first as captured and then turned a quarter. A decoded text is posted back to
 * the main thread, where onScanned sets the result once and finishes. The decoding flag is shared
 * by both threads and lets at most one frame be queued. onPause releases the camera and onDestroy
 * stops the decode thread.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tendcloud.dot.DotOnclickListener;

import java.util.EnumMap;
import java.util.Map;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * 扫码：相机预览的每一帧（NV21）交给 zxing 解码，解出后返回
 * RESULT_OK + "scan_result"（原文）+ "isscan"=false（由调用方自己提取资产编码）。
 * extra "bletooth"="1" 表示从 H5 页面打开，此时可改用 NFC 识别（H5ForNfcActivity，scanToOpenNfc=true，
 * 结果经 RxBus NFCResult 回到 H5Activity 的扫码回调）。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Stays 0 until onResume reads the preview size; onPreviewFrame drops frames while either
     * dimension is not positive.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * One reader is reused for all frames and is used only on the decode thread.
     */
    private MultiFormatReader multiFormatReader;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * 正在解码时丢弃新帧
     */
    private volatile boolean decoding;
    /**
     * 已经有结果（只在主线程读写）
     */
    private boolean scanned;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
        CameraActivity.backFinishes(this);
        CameraActivity.askPermissions(this, Manifest.permission.CAMERA);

        TextView tvNfcScan = (TextView) findViewById(R.id.tv_nfc_scan);
        // Only the exact string "1" shows the NFC option; a missing extra hides it.
        if ("1".equals(getIntent().getStringExtra("bletooth"))) {
            tvNfcScan.setVisibility(View.VISIBLE);
            tvNfcScan.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNfc();
                }
            }));
        } else {
            tvNfcScan.setVisibility(View.GONE);
        }

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes zxing search each frame more thoroughly at the cost of decode time.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        // The thread runs from init until onDestroy; posted decodes run one at a time on its
        // looper.
        decodeThread = new HandlerThread("capture-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * 改用 NFC 标签识别：结果由 H5ForNfcActivity 通过 RxBus 发给 H5Activity
     */
    private void openNfc() {
        Intent intent = new Intent(this, H5ForNfcActivity.class);
        intent.putExtra("scanToOpenNfc", true);
        startActivity(intent);
        // The scanner finishes so that going back from the NFC page skips it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null && CameraActivity.hasPermissions(this, Manifest.permission.CAMERA)) {
            camera = CameraActivity.startPreview(this, CameraActivity.findBackCameraId(), surfaceHolder, true);
            if (camera == null) {
                CameraActivity.cameraUnavailable(this);
                return;
            }
            // If reading the size fails, both dimensions stay 0 and every frame is dropped.
            try {
                Camera.Size size = camera.getParameters().getPreviewSize();
                previewWidth = size.width;
                previewHeight = size.height;
            } catch (RuntimeException e) {
                XLog.d(TAG, "previewSize: " + e.getMessage());
            }
            // Registered last, after the size fields are set.
            camera.setPreviewCallback(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraActivity.checkPermissionsResult(this, requestCode, Manifest.permission.CAMERA);
    }

    @Override
    protected void onPause() {
        CameraActivity.closeCamera(camera);
        camera = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (decodeThread != null) {
            decodeThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Copied to locals so the decode task uses the same size that was checked here.
        final int width = previewWidth;
        final int height = previewHeight;
        // An NV21 frame starts with a width*height luminance plane; for 640x480 that is 307200
        // bytes of a 460800-byte frame, and a shorter buffer is skipped.
        if (scanned || decoding || data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }
        // Set on the main thread before posting and cleared on the decode thread afterwards, so
        // frames arriving meanwhile are dropped rather than queued.
        decoding = true;
        final byte[] frame = data;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(frame, width, height);
                // Cleared before the result is posted, so more frames may be decoded; the scanned
                // check in onScanned keeps a second result from being delivered.
                decoding = false;
                if (text != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onScanned(text);
                        }
                    });
                }
            }
        });
    }

    /**
     * 在解码线程运行；先按原始横向帧解，再按竖屏方向（亮度平面转 90 度）解，竖着拿的条形码也能识别
     */
    private String decode(byte[] frame, int width, int height) {
        String text = decodeLuminance(frame, width, height);
        if (text == null) {
            // Each pixel (x, y) goes to row x, column height-1-y of an image height pixels wide, a
            // clockwise quarter turn. Example: for a 4x2 frame, pixel (0,0) lands at index
            // 0*2+2-1-0=1, the top-right corner.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = frame[y * width + x];
                }
            }
            // Width and height are swapped because the rotated plane is height pixels wide.
            text = decodeLuminance(rotated, height, width);
        }
        return text;
    }

    private String decodeLuminance(byte[] luminance, int width, int height) {
        try {
            // Only the first width*height bytes are read as luminance, so the chroma part of an
            // NV21 frame is ignored; false means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = multiFormatReader.decodeWithState(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, success or failure, because it is reused
            // for the next frame.
            multiFormatReader.reset();
        }
    }

    private void onScanned(String text) {
        // Guards against a second posted result and against a page already closing.
        if (scanned || isFinishing()) {
            return;
        }
        scanned = true;
        XLog.d(TAG, "scan_result: " + text);
        Intent data = new Intent();
        data.putExtra("scan_result", text);
        data.putExtra("isscan", false);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera may still be null here; attachSurface then does nothing.
        CameraActivity.attachSurface(camera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
