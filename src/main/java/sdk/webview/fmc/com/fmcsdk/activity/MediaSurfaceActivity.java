/*
 * Plays the video named by the "url" intent extra on a SurfaceView. A MediaPlayer is created in
 * initView; each surfaceCreated callback loads the URI and starts async preparation, and the
 * prepared listener starts playback. Destroying the surface releases the player and sets it to
 * null, so the next surfaceCreated builds a new one. onStop stops a live player.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tendcloud.dot.DotOnclickListener;

import java.io.IOException;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;

public class MediaSurfaceActivity extends BaseActivity {
    private SurfaceView mSurfaceView;
    private MediaPlayer mPlayer;
    private String url;
    private SurfaceHolder holder;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media_surface;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initView();
        setVideo();
        setListener();
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    private void initView() {
        mSurfaceView = findViewById(R.id.id_surfaceview);
        mPlayer = new MediaPlayer();
        holder = mSurfaceView.getHolder();
        findViewById(R.id.iv_back).setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        }));
        // Read before the surface exists; openVideo uses it on each surfaceCreated.
        url=getIntent().getStringExtra("url");
    }

    private void setVideo() {
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            // Releases the player whenever the surface goes away; openVideo then rebuilds it,
            // because a released player cannot be reused.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        });
    }
    private void openVideo() {
        //surface重建时播放器已被释放，需重新创建
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            // A new player has no listeners yet, so the prepared-to-start hook is attached again.
            setListener();
        }
        // Returns the player to its idle state, the only state in which setDataSource is allowed.
        mPlayer.reset();

        //使用Uri解析文件路径
        Uri uri = Uri.parse(url);
        try {
            mPlayer.setDataSource(this, uri);
            mPlayer.setDisplay(holder);
            //异步prepare
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void setListener(){
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback when async preparation finishes, not in openVideo, so the UI
                // thread is not blocked while loading.
                mPlayer.start();
            }
        });
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Null after the surface was destroyed, so stop is skipped in that case.
        if (mPlayer!=null){
            mPlayer.stop();
        }
    }
}
