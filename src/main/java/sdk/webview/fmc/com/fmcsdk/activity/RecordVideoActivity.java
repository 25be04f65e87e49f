/*
 * Records a short clip from the back camera with MediaRecorder. onResume opens the camera with its
 * preview, the button toggles startRecord and stopRecord, and a once-a-second tick on the
 * main-thread Handler advances the counter and stops itself at MAX_SECONDS. startRecord unlocks
 * the camera and hands it to the recorder. endRecord is the common teardown: it stops and releases
 * the recorder, relocks the camera and deletes the file when it is unusable. Success returns the
 * path and failure posts RecordError. Pausing while recording throws the clip away before the
 * camera is closed.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import java.io.File;
import java.util.Locale;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.bean.RecordError;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;

/**
 * 录制短视频（最长 10 秒，H5Presenter 拒收 11 秒及以上的视频）。
 * 停止后返回 Intent，extra "RECORD_VIDEO_OK" = 视频文件路径；录制失败时发 RxBus RecordError，
 * H5Activity 收到后提示并通过 AppManager 关闭本页（BaseActivity 已登记到 AppManager）。
 */
public class RecordVideoActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "RecordVideoActivity";
    private static final int MAX_SECONDS = 10;
    /**
     * The camera and the microphone must both be granted before onResume opens the camera; both
     * are requested in one dialog.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private SurfaceHolder surfaceHolder;
    private TextView btRecord;
    private TextView tvTime;

    private Camera camera;
    private int cameraId;
    /**
     * The display rotation at open time; startRecord writes it into the file as the orientation
     * hint.
     */
    private int orientation;

    private MediaRecorder mediaRecorder;
    private File videoFile;
    /**
     * True only between a successful start and the next endRecord.
     */
    private boolean recording;
    private int seconds;
    private Handler handler = new Handler();
    /**
     * Posted one second after recording starts. Example: after the tenth run seconds is 10, the
     * label shows 00:10, and stopRecord ends the clip instead of posting again.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            showTime();
            if (seconds >= MAX_SECONDS) {
                stopRecord();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_video;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        surfaceHolder = ((SurfaceView) findViewById(R.id.video_preview)).getHolder();
        surfaceHolder.addCallback(this);
        CameraActivity.backFinishes(this);
        CameraActivity.askPermissions(this, PERMISSIONS);
        btRecord = (TextView) findViewById(R.id.bt_record);
        tvTime = (TextView) findViewById(R.id.tv_time);

        btRecord.setText(R.string.media_record_start);
        btRecord.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        }));
        showTime();
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null && CameraActivity.hasPermissions(this, PERMISSIONS)) {
            cameraId = CameraActivity.findBackCameraId();
            // Computed with the same camera id as startPreview, so the video hint matches the
            // preview rotation.
            orientation = CameraActivity.getDisplayOrientation(this, cameraId);
            camera = CameraActivity.startPreview(this, cameraId, surfaceHolder, false);
            if (camera == null) {
                // Unlike the photo and scan pages, an open failure is reported through RxBus
                // rather than cameraUnavailable.
                RxBus.getDefault().send(new RecordError());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraActivity.checkPermissionsResult(this, requestCode, PERMISSIONS);
    }

    @Override
    protected void onPause() {
        // 离开页面（返回键、切后台）时放弃正在录的视频
        if (recording) {
            // endRecord(true) may keep a valid file, so deleteVideo runs afterwards to discard it
            // in every case.
            endRecord(true);
            deleteVideo();
            seconds = 0;
            btRecord.setText(R.string.media_record_start);
            showTime();
        }
        // Closed after endRecord has relocked the camera for this process.
        CameraActivity.closeCamera(camera);
        camera = null;
        super.onPause();
    }

    private void startRecord() {
        if (camera == null || recording) {
            return;
        }
        // Uses the app's external video directory, or an internal files/video directory when
        // external storage is unavailable.
        File dir = getExternalFilesDir("video");
        if (dir == null) {
            dir = new File(getFilesDir(), "video");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the current time in milliseconds.
        videoFile = new File(dir, System.currentTimeMillis() + ".mp4");
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                XLog.d(TAG, "MediaRecorder onError: " + what + "," + extra);
                // An error reported while recording tears down the recorder and posts RecordError.
                recordFailed();
            }
        });
        try {
            // The camera must be unlocked before MediaRecorder can use it; endRecord locks it
            // again.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            // Audio and video sources are set first because MediaRecorder needs them before the
            // output format or profile.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            CamcorderProfile profile = getProfile();
            if (profile != null) {
                // The profile sets output format, encoders, frame size, frame rate and bit rates
                // in one call.
                mediaRecorder.setProfile(profile);
            } else {
                // Without a profile the current preview size becomes the video size, encoded as
                // H.264 at 2*1024*1024 = 2097152 bits per second and 30 frames per second with AAC
                // audio.
                Camera.Size size = camera.getParameters().getPreviewSize();
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
                mediaRecorder.setVideoFrameRate(30);
                mediaRecorder.setVideoSize(size.width, size.height);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // Stored in the file so players rotate the video as the preview was shown.
            mediaRecorder.setOrientationHint(orientation);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            // The recorder's preview surface is set only while the surface is valid.
            if (CameraActivity.hasSurface(surfaceHolder)) {
                mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            }
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            XLog.d(TAG, "startRecord: " + e.getMessage());
            // recordFailed releases the recorder and relocks the camera; recording stays false, so
            // the button text is unchanged.
            recordFailed();
            return;
        }
        recording = true;
        seconds = 0;
        btRecord.setText(R.string.media_record_stop);
        showTime();
        // The first tick runs one second after start.
        handler.postDelayed(tick, 1000);
    }

    /**
     * 优先 480P，没有则用设备的最低档
     */
    private CamcorderProfile getProfile() {
        try {
            // The -1 "no camera found" id is checked as camera 0.
            int id = cameraId >= 0 ? cameraId : 0;
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
                return CamcorderProfile.get(id, CamcorderProfile.QUALITY_480P);
            }
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_LOW)) {
                return CamcorderProfile.get(id, CamcorderProfile.QUALITY_LOW);
            }
        } catch (RuntimeException e) {
            XLog.d(TAG, "getProfile: " + e.getMessage());
        }
        return null;
    }

    private void stopRecord() {
        if (!recording) {
            return;
        }
        // endRecord returns false when stop throws, for example on a very short clip; the file is
        // already deleted then.
        if (!endRecord(true)) {
            RxBus.getDefault().send(new RecordError());
            return;
        }
        Intent data = new Intent();
        // videoFile is still set here because endRecord deletes it only when it returns false.
        data.putExtra("RECORD_VIDEO_OK", videoFile.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }

    private void recordFailed() {
        // With false, stop is skipped and the partial file is deleted.
        endRecord(false);
        RxBus.getDefault().send(new RecordError());
    }

    /**
     * 结束录制、放开录像机；stop 为 false（出错）或 stop 失败（录制时间太短等）时文件不可用，删掉并返回 false
     */
    private boolean endRecord(boolean stop) {
        // Cleared and the tick removed first, so no later tick can call stopRecord during
        // teardown.
        recording = false;
        handler.removeCallbacks(tick);
        boolean ok = stop && mediaRecorder != null;
        if (ok) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                XLog.d(TAG, "stopRecord: " + e.getMessage());
                ok = false;
            }
        }
        if (mediaRecorder != null) {
            try {
                // reset is tried before release, and release and the null assignment run whether
                // or not reset throws.
                mediaRecorder.reset();
            } catch (RuntimeException e) {
                XLog.d(TAG, "recorder reset: " + e.getMessage());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            try {
                // Takes the camera back from the recorder so the preview and closeCamera can use
                // it.
                camera.lock();
            } catch (RuntimeException e) {
                XLog.d(TAG, "camera lock: " + e.getMessage());
            }
        }
        if (!ok) {
            deleteVideo();
        }
        return ok;
    }

    private void deleteVideo() {
        if (videoFile != null && videoFile.exists()) {
            videoFile.delete();
        }
        videoFile = null;
    }

    private void showTime() {
        // Example: seconds 3 shows "00:03 / 00:10"; Locale.US keeps the digits ASCII.
        tvTime.setText(String.format(Locale.US, "00:%02d / 00:%02d", seconds, MAX_SECONDS));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is left alone while recording because the recorder has the camera.
        if (!recording) {
            CameraActivity.attachSurface(camera, holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
