/*
 * Robolectric tests, with native graphics and a fixed 360x640dp xhdpi screen, of the page's photo
 * calls on the bridge. A test calls takePhoto or getBasePicture, builds each camera, album, edit
 * or confirm screen from the intent H5Activity started for a result, and feeds that screen's
 * result back with receiveResult. callback pumps the main looper until the page receives its
 * javascript: call, then parses the JSON argument. Assertions cover thumbnail sizes, the saved
 * file's size and pixels, what the stub server stored, h5_image rows kept for offline upload, and
 * UploadImageService retrying until the server answers.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sdk.webview.fmc.com.fmcsdk.activity.CameraActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.ImageEditActivity;
import sdk.webview.fmc.com.fmcsdk.activity.ImageSureActivity;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.h5.X5WebView;
import sdk.webview.fmc.com.fmcsdk.manager.FMSdk;
import sdk.webview.fmc.com.fmcsdk.service.UploadImageService;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.view.PaintView;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos from the H5 page: camera, edit, base64 or upload, offline rows, album, the upload service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoTest {
    /**
     * New per test; one test stops it early to make uploads fail.
     */
    private StubServer server;
    /**
     * Opened in setUp, so every test starts on a signed-in page.
     */
    private H5Activity h5;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        h5 = openH5(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A signed-in user's H5 home as Utility.startLoginActivityForH5Home opens it; camera etc. allowed. */
    static H5Activity openH5(StubServer server) {
        TestSupport.signIn(server, "demo");
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric has no cameras by default; adding camera 0 with orientation 90 gives
        // CameraActivity one to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(TestSupport.app(), H5Activity.class);
        // statusBarHeight=0 is passed in the page URL.
        intent.putExtra("h5_url", server.baseUrl() + "/h5/index.html?statusBarHeight=0");
        intent.putExtra("h5_title", "");
        H5Activity activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        // Runs work posted during setup, up to 50 ms of looper time, before the bridge is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    static ShadowWebView web(Activity h5) {
        // The page's X5WebView is the first child of the frame; its inner platform WebView carries
        // Robolectric's shadow.
        X5WebView x5 = (X5WebView) ((ViewGroup) h5.findViewById(R.id.web_framlayout)).getChildAt(0);
        return shadowOf((android.webkit.WebView) x5.getView());
    }

    /** The object H5Activity registers as "android", called as the page calls it. */
    static JsInterface bridge(Activity h5) {
        return (JsInterface) web(h5).getJavascriptInterface("android");
    }

    /** Runs the main looper message by message until the page's callback is called; its JSON. */
    static JsonObject callback(Activity h5, String name) {
        ShadowWebView web = web(h5);
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Ten-second limit for the callback to appear.
        long end = System.currentTimeMillis() + 10000;
        // String.valueOf turns a null URL into "null", so the loop keeps waiting instead of
        // throwing.
        while (!String.valueOf(web.getLastLoadedUrl()).startsWith("javascript:" + name + "(")) {
            assertTrue("no call of " + name, System.currentTimeMillis() < end);
            // When the looper is idle it polls for up to 50 ms for work posted from other threads;
            // otherwise it runs one task, so the URL is checked after every task.
            if (looper.isIdle()) {
                looper.poll(50);
            } else {
                looper.runOneTask();
            }
        }
        String url = web.getLastLoadedUrl();
        // Keeps what lies between "('" and the closing "')"; for javascript:cb('{"code":"2"}')
        // that gives {"code":"2"}.
        return JsonParser.parseString(url.substring(url.indexOf("('") + 2, url.length() - 2)).getAsJsonObject();
    }

    static byte[] jpeg(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One solid colour, so any red or orange found later comes from the edit or the watermark.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the test JPEG well above the 20 KB image_size some tests set.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A new item in the device's media store (Robolectric's FakeMediaProvider). */
    static Uri picked(Activity h5, Uri table, String name, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The insert returns the new item's content URI, which the album result hands back as its
        // data.
        Uri item = h5.getContentResolver().insert(table, values);
        try (OutputStream out = h5.getContentResolver().openOutputStream(item)) {
            out.write(bytes);
        }
        return item;
    }

    /** The camera opened for the page takes a picture; returns the H5 image file. */
    private File shoot() throws Exception {
        // The camera must be the next screen started for a result after takePhoto.
        IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        cam.findViewById(R.id.bt_shutter).performClick();
        // The file the camera writes is named by the intent's imagename extra.
        File photo = new File(ImageUtils.getH5ImagePath(started.intent.getStringExtra("imagename"), h5));
        // The shutter finishing the screen and creating the file together mark a successful shot.
        assertTrue(cam.isFinishing() && photo.exists());
        Files.write(photo.toPath(), jpeg(1600, 1200)); // ShadowCamera's jpeg is empty: the device's picture
        // The camera's own result code and intent go back to H5Activity unchanged.
        shadowOf(h5).receiveResult(started.intent, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        return photo;
    }

    /** ImageEditActivity opened for the photo: the user may draw, then saves (10). */
    private ImageEditActivity edit(boolean draw) {
        IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(ImageEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, started.intent).setup().get();
        if (draw) {
            draw(editor.findViewById(R.id.paintview), 0);
        }
        editor.findViewById(R.id.ok_btn).performClick();
        // Saving answers with result code 10, which H5Activity is fed back.
        assertEquals(10, shadowOf(editor).getResultCode());
        shadowOf(h5).receiveResult(started.intent, 10, shadowOf(editor).getResultIntent());
        return editor;
    }

    /** The paint view is shown, then (colour != 0: given that colour) a stroke from (100,300) to (400,300). */
    private static void draw(PaintView paint, int colour) {
        // Draws once onto an off-screen canvas before the stroke.
        paint.draw(new Canvas(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888)));
        if (colour != 0) {
            paint.setPaintColor(colour);
        }
        // A horizontal stroke at y=300 from x=100 to x=400, in the paint view's coordinates.
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400, 300, 0));
    }

    /** The next screen H5Activity opened for a result, set up. */
    private <T extends Activity> T next(Class<T> type) {
        IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    static List<Record> rows(String table) {
        return DBManager.getDBManager(TestSupport.app()).getRecords(table, null);
    }

    private static Bitmap thumb(JsonObject json) {
        // The first data entry's content field holds the thumbnail as base64.
        String content = json.getAsJsonArray("data").get(0).getAsJsonObject().get("content").getAsString();
        byte[] bytes = Base64.decode(content, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void cameraEditGivesBase64ToPage() throws Exception {
        // image_size 20 caps the kept file at 20 KB; the location text is set for the watermark.
        TestSupport.prefs().edit().putString("image_size", "20").putString("LON_LAT_DESC", "{\"Position\":\"Shanghai\"}").commit();
        // Type "1": the page gets the photo back as base64 rather than an upload.
        bridge(h5).takePhoto("1", "9", "order", "repair", "77", "picCb", "true", "okCb");
        File photo = shoot();
        // The paint view's width is needed to map the stroke's coordinates onto the saved image.
        int paintWidth = edit(true).findViewById(R.id.paintview).getWidth();
        JsonObject ok = callback(h5, "okCb");
        JsonObject pic = callback(h5, "picCb");
        for (JsonObject json : new JsonObject[]{ok, pic}) {
            assertEquals("2", json.get("code").getAsString());
            assertEquals("1", json.get("type").getAsString());
            assertEquals("拍照成功", json.get("msg").getAsString());
            // The thumbnail's longer side is scaled to 200.
            assertEquals(200, Math.max(thumb(json).getWidth(), thumb(json).getHeight()));
        }
        // kept: under image_size, with the red stroke and the orange watermark
        assertTrue(photo.length() <= 20 * 1024);
        Bitmap edited = BitmapFactory.decodeFile(photo.getPath());
        // Scale from view to image; with a view 720 px wide and a 1600 px image, k is about 2.22
        // and the pixel checked is (666, 666), on the stroke at y=300 since x=300 lies between 100
        // and 400.
        float k = edited.getWidth() / (float) paintWidth;
        int red = edited.getPixel((int) (300 * k), (int) (300 * k));
        assertTrue(Color.red(red) > 180 && Color.blue(red) < 100);
        int orange = 0;
        // Walks the bottom 120 rows from the last row up: x is i modulo the width, y moves up one
        // row per width pixels.
        for (int i = 0; i < edited.getWidth() * 120; i++) {
            int c = edited.getPixel(i % edited.getWidth(), edited.getHeight() - 1 - i / edited.getWidth());
            // Orange here means red above 200, green within 50 of 128 and blue below 80.
            orange += Color.red(c) > 200 && Math.abs(Color.green(c) - 128) < 50 && Color.blue(c) < 80 ? 1 : 0;
        }
        assertTrue(orange > 0);
    }

    @Test
    public void onlinePhotoIsUploadedAndPageGetsItsUrl() throws Exception {
        // Type "2": the photo is uploaded and the page gets its record.
        bridge(h5).takePhoto("2", "9", "order", "repair", "77", "picCb", "true");
        File photo = shoot();
        edit(false);
        JsonObject json = callback(h5, "picCb");
        assertEquals(1, json.get("code").getAsInt());
        assertEquals(2, json.get("type").getAsInt());
        JsonObject rec = json.getAsJsonArray("record").get(0).getAsJsonObject();
        // The record's id finds the file the stub server stored.
        StubServer.StoredFile stored = server.files().get(rec.get("id").getAsString());
        assertEquals("uploadArray", stored.kind);
        assertEquals(stored.url(), rec.get("url").getAsString());
        // Uploaded at the shot's full 1600 px width, not as a thumbnail.
        assertEquals(1600, BitmapFactory.decodeByteArray(stored.bytes, 0, stored.bytes.length).getWidth());
        // After a successful upload the local file is removed and no offline row is left.
        assertFalse(photo.exists());
        assertTrue(rows("h5_image").isEmpty());
    }

    @Test
    public void photoThatCannotBeUploadedIsKeptOffline() throws Exception {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) h5.getSystemService(ConnectivityManager.class));
        // No active network, so the upload cannot start.
        cm.setActiveNetworkInfo(null);
        bridge(h5).takePhoto("2", "9", "order", "repair", "77", "picCb", "true");
        File photo = shoot();
        edit(false);
        JsonObject json = callback(h5, "picCb");
        assertEquals("2", json.get("code").getAsString());
        // Compared with the exact message string the page receives.
        assertEquals("图片离线上传中", json.get("msg").getAsString());
        // The row is written in the background, hence the wait.
        TestSupport.waitFor(() -> rows("h5_image").size() == 1, 20000);
        Record row = rows("h5_image").get(0);
        assertEquals("77|order|repair|" + photo.getName(), row.getString("ownerId") + "|" + row.getString("ownerObject")
                + "|" + row.getString("ownerType") + "|" + row.getString("imageUrl"));
        // The row's timeStamp equals the id given to the page, which ties the two together.
        assertEquals(json.getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString(), row.getString("timeStamp"));
        assertTrue(photo.exists());

        // Wi-Fi only, on mobile data: base64 too; this page keeps no offline photos, so the file goes
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.prefs().edit().putBoolean("wifi_up", true).commit();
        // The last argument "false" is the page flag under which no offline photo is kept.
        bridge(h5).takePhoto("2", "9", "order", "repair", "78", "picCb2", "false");
        File dropped = shoot();
        edit(false);
        assertEquals("2", callback(h5, "picCb2").get("code").getAsString());
        // The file is removed asynchronously after the callback.
        TestSupport.waitFor(() -> !dropped.exists(), 20000);
        // Still only the first test photo's row.
        assertEquals(1, rows("h5_image").size());

        // online but the server is unreachable: code 0 and a row
        TestSupport.prefs().edit().putBoolean("wifi_up", false).commit();
        server.stop();
        bridge(h5).takePhoto("2", "9", "order", "repair", "79", "picCb3", "true");
        shoot();
        edit(false);
        // Code "0" for a failed upload, yet a second row is still kept.
        assertEquals("0", callback(h5, "picCb3").get("code").getAsString());
        TestSupport.waitFor(() -> rows("h5_image").size() == 2, 20000);
    }

    @Test
    public void albumPhotoIsEditedAndReturned() throws Exception {
        Uri item = picked(h5, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "g.jpg", jpeg(640, 480));
        // The extra "1" argument makes takePhoto show a camera or album chooser instead of opening
        // the camera.
        bridge(h5).takePhoto("1", "9", "order", "repair", "77", "picCb", "true", "", "1");
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        chooser.findViewById(R.id.rl_select_album).performClick();
        assertFalse(chooser.isShowing());
        IntentForResult pick = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picked item's URI comes back as the result data, as a gallery would return it.
        shadowOf(h5).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));
        ImageEditActivity editor = edit(false);
        String imageName = editor.getIntent().getStringExtra("imageName");
        // The album picture is copied into the H5 image folder at its 640 px width.
        assertEquals(640, BitmapFactory.decodeFile(ImageUtils.getH5ImagePath(imageName, h5)).getWidth());
        JsonObject json = callback(h5, "picCb");
        assertEquals("1", json.get("type").getAsString());
        // The 640x480 picture's thumbnail is 150 high.
        assertEquals(150, thumb(json).getHeight());
    }

    @Test
    public void uploadServiceSendsStoredPhotosWhenServerAnswers() throws Exception {
        // the page hands two pictures as base64: stored as h5_image rows
        byte[] jpeg = jpeg(320, 240);
        String base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
        bridge(h5).getBasePicture("order", "77", "repair", base64);
        bridge(h5).getBasePicture("order", "78", "repair", base64);
        // Both rows exist as soon as the calls return.
        assertEquals(2, rows("h5_image").size());
        Intent started;
        // Skips other services started during setup until the upload service's start request.
        do {
            started = shadowOf(TestSupport.app()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UploadImageService.class.getName()));

        // first round: the server cannot be reached, the rows stay
        TestSupport.prefs().edit().putString("base_address_url", "http://127.0.0.1:9").commit();
        Robolectric.buildService(UploadImageService.class, started).create().startCommand(0, 1);
        TestSupport.idle();
        // Gives the failing request time to finish on its background thread.
        Thread.sleep(1500);
        assertEquals(2, rows("h5_image").size());
        // the next round a minute later reaches the server: each photo stored with its owner, rows and files gone
        TestSupport.prefs().edit().putString("base_address_url", server.baseUrl()).commit();
        // Advancing the main looper's clock 60 s lets the service's next scheduled round run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestSupport.waitFor(() -> rows("h5_image").isEmpty(), 20000);
        Set<String> owners = new HashSet<>();
        for (StubServer.StoredFile f : server.files().values()) {
            // The server received the page's bytes unchanged.
            assertTrue(Arrays.equals(jpeg, f.bytes));
            owners.add(f.params.get("ownerId") + f.params.get("ownerObject") + f.params.get("ownerType"));
        }
        // Owner id, object and type concatenated, one per photo.
        assertEquals(new HashSet<>(Arrays.asList("77orderrepair", "78orderrepair")), owners);
        // The H5 image folder holds no files once all uploads finish.
        assertEquals(0, new File(ImageUtils.getH5ImagePath("", h5)).listFiles(File::isFile).length);
    }

    /** ImageSureActivity opened for the photo shows it; the user taps a button; its result goes back. */
    private int confirm(int button) {
        IntentForResult started = shadowOf(h5).getNextStartedActivityForResult();
        assertEquals(ImageSureActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageSureActivity sure = Robolectric.buildActivity(ImageSureActivity.class, started.intent).setup().get();
        // The confirm screen must show the photo before a button is tapped.
        assertTrue(((android.widget.ImageView) sure.findViewById(R.id.imageView)).getDrawable() != null);
        sure.findViewById(button).performClick();
        assertTrue(sure.isFinishing());
        shadowOf(h5).receiveResult(started.intent, shadowOf(sure).getResultCode(), shadowOf(sure).getResultIntent());
        // The result code tells the caller which button was used.
        return shadowOf(sure).getResultCode();
    }

    @Test
    public void meterPhotoIsConfirmedOrRetaken() throws Exception {
        TestSupport.prefs().edit().putString("image_size", "20").commit();
        // The trailing "true" routes a meter photo to the confirm screen instead of the editor.
        bridge(h5).takePhoto("1", "9", "meter", "read", "88", "picCb", "true", "okCb", "0", "true");
        File first = shoot();
        // Retake answers 12; its photo is deleted and the camera opens again.
        assertEquals(12, confirm(R.id.again_btn));
        assertFalse(first.exists());
        File photo = shoot(); // the camera opened again
        // OK answers 11, and both callbacks then run.
        assertEquals(11, confirm(R.id.ok_btn));
        for (String cb : new String[]{"okCb", "picCb"}) {
            JsonObject json = callback(h5, cb);
            assertEquals("2", json.get("code").getAsString());
            assertEquals("1", json.get("type").getAsString());
            assertEquals(200, thumb(json).getWidth());
        }
        // The confirmed photo is kept and compressed to the 20 KB limit.
        assertTrue(photo.exists() && photo.length() <= 20 * 1024);
    }

    /** A stroke in a colour set after the first draw; saving fails (a folder in the photo's place): no success. */
    @Test
    public void failedSaveIsNoSuccessAndKeepsThePhoto() throws Exception {
        bridge(h5).takePhoto("1", "9", "order", "repair", "77", "picCb", "true");
        File photo = shoot();
        ImageEditActivity editor = next(ImageEditActivity.class);
        PaintView paint = editor.findViewById(R.id.paintview);
        // The colour is set after the first draw, so the stroke must still use it.
        draw(paint, Color.BLUE);
        // (300, 300) lies on the stroke.
        assertEquals(Color.BLUE, paint.getCachebBitmap().getPixel(300, 300));
        File inside = new File(photo, "kept");
        // A folder in the photo's place makes the save fail.
        assertTrue(photo.delete() && inside.mkdirs());
        editor.findViewById(R.id.ok_btn).performClick();
        // A failed save does not finish the editor, so no success reaches the page.
        assertFalse(editor.isFinishing());
        // The folder survives the failed save.
        assertTrue(inside.exists());
        assertEquals("写入失败", ShadowToast.getTextOfLatestToast());

        // meter photo, with the flag an edit sets: one that does not decode is only compressed
        FMSdk.setIsAddWaterMark(true);
        bridge(h5).takePhoto("1", "9", "meter", "read", "88", "picCb", "true", "okCb", "0", "true");
        // An empty file cannot be decoded; confirming still answers 11.
        Files.write(shoot().toPath(), new byte[0]);
        ImageSureActivity sure = next(ImageSureActivity.class);
        sure.findViewById(R.id.ok_btn).performClick();
        assertEquals(11, shadowOf(sure).getResultCode());
        // one whose re-encode cannot be written
        bridge(h5).takePhoto("1", "9", "meter", "read", "89", "picCb", "true", "okCb", "0", "true");
        photo = shoot();
        sure = next(ImageSureActivity.class);
        inside = new File(photo, "kept");
        // A folder in the photo's place makes writing the re-encoded photo fail.
        assertTrue(photo.delete() && inside.mkdirs());
        sure.findViewById(R.id.ok_btn).performClick();
        // The confirm screen stays open after the failed write, and the folder is left as it was.
        assertFalse(sure.isFinishing());
        assertTrue(inside.exists());
    }
}
