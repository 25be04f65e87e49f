/*
 * Plays a live stream URL from the "rtmpUrl" extra with MediaPlayer on a SurfaceView and shows the
 * name, address and status extras as text. A player is created in onStart and released in onStop,
 * so coming back to the page starts the stream again. Playback begins in the prepared callback
 * after prepareAsync. The surface callbacks attach and detach the display, because the player may
 * exist before the surface does. An empty URL, an exception while configuring or an error callback
 * each shows the error text and releases the player.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * 监控视频直播：显示摄像头名称/位置/状态，用 MediaPlayer 播放 rtmpUrl；
 * 播放器不支持或连不上时在画面上提示失败。
 */
public class RtmpVideoActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "RtmpVideoActivity";

    private SurfaceHolder surfaceHolder;
    private TextView tvRtmpError;

    private MediaPlayer mPlayer;
    private String rtmpUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rtmp_video;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        surfaceHolder = ((SurfaceView) findViewById(R.id.rtmp_surface)).getHolder();
        surfaceHolder.addCallback(this);
        CameraActivity.backFinishes(this);
        tvRtmpError = (TextView) findViewById(R.id.tv_rtmp_error);

        rtmpUrl = getIntent().getStringExtra("rtmpUrl");
        ((TextView) findViewById(R.id.tv_rtmp_name)).setText(getIntent().getStringExtra("rtmpName"));
        ((TextView) findViewById(R.id.tv_rtmp_address)).setText(getString(R.string.media_rtmp_address, nullToEmpty(getIntent().getStringExtra("rtmpAddress"))));
        ((TextView) findViewById(R.id.tv_rtmp_status)).setText(getString(R.string.media_rtmp_status, nullToEmpty(getIntent().getStringExtra("rtmpStatus"))));
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPlay();
    }

    @Override
    protected void onStop() {
        releasePlayer();
        super.onStop();
    }

    private void startPlay() {
        // Drops any earlier player and hides an earlier error, so each start is a fresh attempt.
        releasePlayer();
        tvRtmpError.setVisibility(View.GONE);
        if (TextUtils.isEmpty(rtmpUrl)) {
            showError();
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Started only after the asynchronous prepare finishes.
                mp.start();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                XLog.d(TAG, "onError: " + what + "," + extra);
                showError();
                releasePlayer();
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                return true;
            }
        });
        try {
            mPlayer.setDataSource(rtmpUrl);
            // Without a valid surface the player is prepared with no display and surfaceCreated
            // attaches one.
            if (CameraActivity.hasSurface(surfaceHolder)) {
                mPlayer.setDisplay(surfaceHolder);
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            XLog.d(TAG, "startPlay: " + e.getMessage());
            showError();
            releasePlayer();
        }
    }

    private void showError() {
        tvRtmpError.setVisibility(View.VISIBLE);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            // Detaches the display so the player does not draw to a surface that is gone.
            mPlayer.setDisplay(null);
        }
    }
}
