/*
 * Drives the video features the H5 page reaches through its JavaScript bridge, under Robolectric
 * with shadowed media classes. setUp starts the stub server, opens H5Activity through
 * PhotoTest.openH5 and records every MediaPlayer created, so tests can inspect the latest one.
 * Recording and picking go through the media menu that takePhoto shows. The test builds each
 * started activity itself, supplies the file bytes and durations the shadows do not produce, and
 * hands the result back to H5Activity before checking the page callback and the server's stored
 * files. FailingRecorder replaces the recorder shadow in one test to make start or recording fail.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.MediaSurfaceActivity;
import sdk.webview.fmc.com.fmcsdk.activity.RecordVideoActivity;
import sdk.webview.fmc.com.fmcsdk.activity.RtmpVideoActivity;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video from the H5 page: record or pick and upload, offline rows, playing a url, the live stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoTest {
    /**
     * Written as the recorded or picked file; the upload test compares the server's stored bytes
     * with them.
     */
    private static final byte[] VIDEO = "ftypmp42 frames".getBytes();
    private StubServer server;
    private H5Activity h5;
    /**
     * Filled in creation order by the listener set in setUp, so the last element is the newest
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        h5 = PhotoTest.openH5(server);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page's 12-argument takePhoto opens the media menu. */
    private Dialog menu(String recordVideo, String videoAlbum) {
        // "77", "order" and "repair" come back as the offline row's owner id, object and type,
        // "videoCb" names the callback that receives the video result, and the last two arguments
        // are the record and select flags.
        PhotoTest.bridge(h5).takePhoto("2", "9", "order", "repair", "77", "picCb", "true", "", "0", "videoCb", recordVideo, videoAlbum);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** "Record video": RecordVideoActivity records until it stops by itself; its result goes back to the page. */
    private String record(int durationMs) throws Exception {
        menu("1", "0").findViewById(R.id.tv_record_video).performClick();
        IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
        // The started activity is only recorded, so the test builds it from that intent.
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, started.intent).setup().get();
        TextView button = recorder.findViewById(R.id.bt_record);
        button.performClick();
        // The button switching to the stop text shows recording has begun.
        assertEquals(recorder.getString(R.string.media_record_stop), button.getText().toString());
        // Advancing the virtual clock 11 s lets the recorder's own timing stop it and finish with
        // a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(recorder.isFinishing());
        String path = shadowOf(recorder).getResultIntent().getStringExtra("RECORD_VIDEO_OK");
        Files.write(Paths.get(path), VIDEO); // ShadowMediaRecorder writes no file: the device's recording
        // The metadata shadow returns this duration for the path, as a real retriever would read
        // it from the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // Delivers the recorder's result code and intent to H5Activity, as the system would after
        // the recorder finishes.
        shadowOf(h5).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        return path;
    }

    @Test
    public void recordedVideoIsUploaded() throws Exception {
        String path = record(9800);
        JsonObject json = PhotoTest.callback(h5, "videoCb");
        assertEquals("3", json.get("type").getAsString());
        assertEquals("视频上传成功", json.get("msg").getAsString());
        assertEquals(path, json.get("localUrl").getAsString());
        // The callback's id keys the server's stored files, tying the page's answer to the upload
        // the server received.
        StubServer.StoredFile stored = server.files().get(json.get("id").getAsString());
        assertEquals("uploadVideoFile", stored.kind);
        assertEquals(stored.url(), json.get("url").getAsString());
        // The server got exactly the bytes written at the recorded path.
        assertArrayEquals(VIDEO, stored.bytes);
        assertEquals(h5.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoThatFailsToUploadIsStoredOffline() throws Exception {
        // With the server stopped the upload fails, which leads to the offline row checked below.
        server.stop();
        String path = record(5000);
        JsonObject json = PhotoTest.callback(h5, "videoCb");
        // Id -1 marks an upload that did not reach the server.
        assertEquals("-1", json.get("id").getAsString());
        assertEquals("视频上传失败", json.get("msg").getAsString());
        assertEquals(h5.getString(R.string.upload_failure), ShadowToast.getTextOfLatestToast());
        // The first h5_videos row must hold the owner fields given to takePhoto and the recorded
        // file's path.
        Record row = PhotoTest.rows("h5_videos").get(0);
        assertEquals("77|order|repair|" + path, row.getString("ownerId") + "|" + row.getString("ownerObject")
                + "|" + row.getString("ownerType") + "|" + row.getString("videoLocalUrl"));
    }

    /** "Select video": the picked file goes the same way; 11 s or longer is refused before sending. */
    @Test
    public void pickedVideoIsUploadedUnlessTooLong() throws Exception {
        // 11000 must be refused and 10990 accepted, so exactly one file reaches the server.
        for (int duration : new int[]{11000, 10990}) {
            Dialog menu = menu("0", "1");
            // Record flag "0" hides the record entry.
            assertEquals(View.GONE, menu.findViewById(R.id.tv_record_video).getVisibility());
            menu.findViewById(R.id.tv_select_video).performClick();
            IntentForResult pick = shadowOf(h5).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
            // The picked item's DATA column gives the file path under which the duration is
            // registered.
            Uri item = PhotoTest.picked(h5, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v" + duration + ".mp4", VIDEO);
            Cursor cursor = h5.getContentResolver().query(item, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            cursor.moveToFirst();
            ShadowMediaMetadataRetriever.addMetadata(cursor.getString(0), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
            cursor.close();
            // RESULT_OK with the item's Uri as data, as a picker returns it.
            shadowOf(h5).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));
        }
        // showedToast checks every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast(h5.getString(R.string.video_long_time)));
        JsonObject json = PhotoTest.callback(h5, "videoCb");
        assertEquals("3", json.get("type").getAsString());
        // Only the 10990 ms video was uploaded.
        assertEquals(1, server.files().size());
    }

    @Test
    public void smallVideoPlaysItsUrl() throws Exception {
        String url = server.baseUrl() + "/files/6001.mp4";
        DataSource source = DataSource.toDataSource(h5, Uri.parse(url));
        // Keyed by the same DataSource the player gets for this Uri: 8000 ms long, no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(8000, 0));
        PhotoTest.bridge(h5).openSmallVideo(url);
        Intent started = shadowOf(h5).getNextStartedActivity();
        MediaSurfaceActivity screen = Robolectric.buildActivity(MediaSurfaceActivity.class, started).setup().get();
        // Raised by hand because the shadow surface never reports creation; the player is checked
        // only after this.
        surfaceCreated(screen.findViewById(R.id.id_surfaceview));
        TestSupport.idle();
        // The newest player, taken from the list the setUp listener fills.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(source, shadowOf(player).getDataSource());
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /** The window system creates the surface. */
    private static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Callbacks are copied first so one that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void rtmpScreenShowsCameraAndSaysWhenStreamFails() throws Exception {
        String url = "rtmp://127.0.0.1/live/12";
        // The plain url gets hour-long media info, while the same url with "x" appended throws
        // IOException when set as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(url + "x"), new IOException("connection refused"));
        for (String stream : new String[]{url, url + "x"}) {
            // The title, address and status passed here are checked below against the screen's
            // formatted strings.
            PhotoTest.bridge(h5).openRtmpVideoActivity("12", "Gate camera", "1", "North gate", "online", stream);
            Intent started = shadowOf(h5).getNextStartedActivity();
            RtmpVideoActivity screen = Robolectric.buildActivity(RtmpVideoActivity.class, started).setup().get();
            surfaceCreated(screen.findViewById(R.id.rtmp_surface));
            TestSupport.idle();
            List<String> texts = TestSupport.visibleTexts(screen.getWindow().getDecorView());
            assertTrue(texts.contains("Gate camera"));
            assertTrue(texts.contains(screen.getString(R.string.media_rtmp_address, "North gate")));
            assertTrue(texts.contains(screen.getString(R.string.media_rtmp_status, "online")));
            // Only the url ending in "x" fails, and only that screen may show the failure text.
            boolean failed = stream.endsWith("x");
            assertEquals(failed, texts.contains(screen.getString(R.string.media_rtmp_failed)));
            // The player check is skipped for the failing stream, whose data source threw.
            assertTrue(failed || players.get(players.size() - 1).isPlaying());
            screen.findViewById(R.id.iv_back).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    /** The device's recorder: start fails ("start failed.") or, once started, it reports an error. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can set it before the activity creates its recorder and shadow.
         */
        static boolean startFails;
        /**
         * The shadow whose start last succeeded, used to fire the error listener.
         */
        static FailingRecorder started;
        /**
         * The MediaRecorder this shadow belongs to, passed to onError as a real recorder would
         * pass itself.
         */
        @RealObject MediaRecorder real;

        @Implementation
        @Override
        protected void start() {
            if (startFails) {
                // Thrown into the activity's start call, which must then show record_error and
                // finish.
                throw new RuntimeException("start failed.");
            }
            super.start();
            // Set only after a successful start.
            started = this;
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderFailureIsToldAndClosesRecorder() {
        // First pass: start throws; second pass: start succeeds and an error is reported 3 s
        // later.
        for (boolean startFails : new boolean[]{true, false}) {
            FailingRecorder.startFails = startFails;
            // Reset so the toast read below comes from this pass.
            ShadowToast.reset();
            menu("1", "0").findViewById(R.id.tv_record_video).performClick();
            IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
            RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, started.intent).setup().get();
            recorder.findViewById(R.id.bt_record).performClick();
            if (!startFails) {
                assertFalse(recorder.isFinishing());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                // Fires the error listener the activity registered, with the recorder it belongs
                // to.
                FailingRecorder.started.getErrorListener().onError(FailingRecorder.started.real, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, -1007);
            }
            assertEquals(h5.getString(R.string.record_error), ShadowToast.getTextOfLatestToast());
            assertTrue(recorder.isFinishing());
            // Running past the 11 s recording time checks that no result is set after the failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(null, shadowOf(recorder).getResultIntent());
            // The recorder's result code goes back without data.
            shadowOf(h5).receiveResult(started.intent, shadowOf(recorder).getResultCode(), null);
        }
        TestSupport.idle();
        // Neither pass uploaded anything.
        assertTrue(server.files().isEmpty());
    }
}
