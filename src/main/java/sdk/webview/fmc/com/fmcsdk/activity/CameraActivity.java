/*
 * Runs an in-app still camera. init registers the preview surface callback and requests the camera
 * permission, onResume opens the back camera through startPreview, and the shutter button calls
 * takePicture. The picture callback then writes the JPEG bytes to the file named by the
 * "imagename" extra and finishes with RESULT_OK. onPause releases the camera and clears the field,
 * so every resume opens it again. A preview may start before the surface exists, in which case
 * surfaceCreated attaches it later. The static helpers hold the open/attach/close sequence and the
 * permission flow that the other media pages reuse.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tendcloud.dot.DotOnclickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * 应用内相机：预览 + 快门，把 JPEG 写成 extra "imagename" 指定的文件后 RESULT_OK 返回。
 * 带 "isMeterPhoto" 的是 H5 拍照（H5Activity，写到 H5 图片目录），否则是头像拍照
 * （PresionInfoActivity，写到普通图片目录）。
 * 这里的几个静态方法也给 CaptureActivity / RecordVideoActivity / RtmpVideoActivity 用。
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";
    /**
     * Request code passed by askPermissions and matched in checkPermissionsResult; every page that
     * uses these helpers shares it.
     */
    static final int REQUEST_CAMERA_PERMISSION = 101;

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Set when a capture starts and cleared only when it fails (or on resume), so the shutter is
     * ignored while a picture is being taken or saved; on success the page finishes instead.
     */
    private boolean taking;
    private String imageName;
    /**
     * Only the presence of the extra is tested, so a value of 0 still selects the H5 image path in
     * savePicture.
     */
    private boolean h5Photo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        surfaceHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        surfaceHolder.addCallback(this);
        backFinishes(this);
        // Only requests the permission; the camera is opened in onResume, which runs again after
        // the permission dialog closes.
        askPermissions(this, Manifest.permission.CAMERA);

        imageName = getIntent().getStringExtra("imagename");
        // H5Activity 总会带 isMeterPhoto（1/0），PresionInfoActivity 不带
        h5Photo = getIntent().hasExtra("isMeterPhoto");

        findViewById(R.id.bt_shutter).setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        }));
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps a repeated resume from opening a second camera; without permission
        // nothing opens here and checkPermissionsResult decides whether to close the page.
        if (camera == null && hasPermissions(this, Manifest.permission.CAMERA)) {
            // Clears a capture interrupted by onPause so the shutter works again on the new
            // camera.
            taking = false;
            camera = startPreview(this, findBackCameraId(), surfaceHolder, true);
            if (camera == null) {
                // startPreview returns null only when the camera could not be opened.
                cameraUnavailable(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkPermissionsResult(this, requestCode, Manifest.permission.CAMERA);
    }

    @Override
    protected void onPause() {
        // Released before super.onPause and set to null so the next onResume reopens it.
        closeCamera(camera);
        camera = null;
        super.onPause();
    }

    private void takePicture() {
        if (camera == null || taking) {
            return;
        }
        taking = true;
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePicture(data);
                }
            });
        } catch (RuntimeException e) {
            XLog.d(TAG, "takePicture: " + e.getMessage());
            taking = false;
            ToastMessage(R.string.media_photo_save_failed);
        }
    }

    private void savePicture(byte[] data) {
        String path = h5Photo ? ImageUtils.getH5ImagePath(imageName, this) : ImageUtils.getImagePath(imageName, this);
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if the directory cannot be made, the FileOutputStream
        // below throws FileNotFoundException, which is an IOException and takes the failure path.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // Null picture data is turned into an IOException so it shares the same
            // toast-and-retry path.
            if (data == null) {
                throw new IOException("no picture data");
            }
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            XLog.d(TAG, "savePicture: " + e.getMessage());
            ToastMessage(R.string.media_photo_save_failed);
            taking = false;
            // The preview stops after takePicture, so it is restarted here to let the user shoot
            // again.
            if (camera != null) {
                camera.startPreview();
            }
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    XLog.d(TAG, "savePicture close: " + e.getMessage());
                }
            }
        }
        // Reached only after the bytes were written; the result carries no data because the caller
        // reads the file it named.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera is not open yet, attachSurface returns at once and onResume's startPreview
        // uses the now valid surface.
        attachSurface(camera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 标题栏返回键（iv_back）关闭页面
     */
    static void backFinishes(final Activity activity) {
        activity.findViewById(R.id.iv_back).setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        }));
    }

    /**
     * surfaceCreated 之后、surfaceDestroyed 之前 surface 可用
     */
    static boolean hasSurface(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        return surface != null && surface.isValid();
    }

    /**
     * 预览已在没有 surface 时启动的，surface 就绪后重新挂上再启动预览
     */
    static void attachSurface(Camera camera, SurfaceHolder holder) {
        // Called from surfaceCreated, which can run before the camera is opened.
        if (camera == null) {
            return;
        }
        try {
            // The preview is stopped and started again around setPreviewDisplay so that a preview
            // begun without a surface starts drawing on the new one; any exception is logged and
            // the camera is left as it was.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            XLog.d(TAG, "attachSurface: " + e.getMessage());
        }
    }

    /**
     * Returns true only when every listed permission is granted; with no permissions listed it
     * returns true.
     */
    static boolean hasPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 页面创建时缺权限就申请一次；给了的话随后的 onResume 打开相机，没给见 checkPermissionsResult
     */
    static void askPermissions(Activity activity, String... permissions) {
        if (!hasPermissions(activity, permissions)) {
            // All missing and granted permissions are requested together in one dialog under
            // REQUEST_CAMERA_PERMISSION.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * onRequestPermissionsResult 里调用：没给全权限时提示并关闭页面
     */
    static void checkPermissionsResult(BaseActivity activity, int requestCode, String... permissions) {
        // Other request codes are ignored, and the granted state is read again instead of using
        // grantResults.
        if (requestCode == REQUEST_CAMERA_PERMISSION && !hasPermissions(activity, permissions)) {
            cameraUnavailable(activity);
        }
    }

    /**
     * Shared exit for a denied permission or a camera that cannot be opened.
     */
    static void cameraUnavailable(BaseActivity activity) {
        activity.ToastMessage(R.string.media_camera_unavailable);
        activity.finish();
    }

    /**
     * 后置摄像头的 id；没有后置时用第一个摄像头；一个都查不到时返回 -1（用 Camera.open() 的默认摄像头）
     */
    static int findBackCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Example: camera 0 front and camera 1 back returns 1; a single front camera returns 0
        // from the last line; no cameras returns -1.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * 打开摄像头，按屏幕方向开始预览（surface 还没就绪时由 surfaceCreated 挂上）；打不开返回 null。
     * photo（拍照、扫码）时设备支持的话连续对焦，照片的 EXIF 方向也随屏幕（ImageEdit/ImageSure 按 EXIF 旋转）
     */
    static Camera startPreview(Activity activity, int cameraId, SurfaceHolder holder, boolean photo) {
        Camera camera;
        try {
            // An id of -1 falls back to the no-argument open; an open failure is logged and
            // reported as null.
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            XLog.d(TAG, "openCamera: " + e.getMessage());
            return null;
        }
        // Computed once and used both for the on-screen preview and for the photo rotation set
        // below.
        int orientation = getDisplayOrientation(activity, cameraId);
        try {
            // Video recording passes false and keeps the camera's default focus mode and picture
            // rotation.
            if (photo) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous picture focus is set only when the device lists it; otherwise the
                // default focus mode stays.
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                parameters.setRotation(orientation);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(orientation);
            // Without a valid surface the preview starts with no display, and surfaceCreated
            // attaches one later through attachSurface.
            if (hasSurface(holder)) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            // A setup failure is only logged and the opened camera is still returned, so the
            // caller's onPause still releases it.
            XLog.d(TAG, "startPreview: " + e.getMessage());
        }
        return camera;
    }

    /**
     * 停止预览（不再收预览帧）并释放摄像头
     */
    static void closeCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        try {
            // Clearing the preview callback first stops frames from reaching CaptureActivity
            // before the preview stops; release runs even if stopping throws.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception e) {
            XLog.d(TAG, "closeCamera: " + e.getMessage());
        }
        camera.release();
    }

    /**
     * 预览/照片需要旋转的角度（按当前屏幕方向）
     */
    static int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        // Maps the display rotation constant to degrees; ROTATION_0 and any other value keep 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // 查不到摄像头信息时按常见的后置摄像头（传感器 90 度）处理
        int sensorOrientation = 90;
        boolean front = false;
        if (cameraId >= 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            sensorOrientation = info.orientation;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        if (front) {
            // Front cameras are mirrored, so the sum is negated. Example: sensor 270 with display
            // at 90 gives (270+90)%360=0, then (360-0)%360=0.
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        // Example for a back sensor at 90: display 0 gives 90, display 90 gives 0, display 270
        // gives (90-270+360)%360=180.
        return (sensorOrientation - degrees + 360) % 360;
    }
}
