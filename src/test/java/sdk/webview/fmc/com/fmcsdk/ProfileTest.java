/*
 * Robolectric tests that drive the profile activity against a local stub server and check what the
 * user would see and what reaches the server. Each test opens the screen through open(), then
 * clicks views, fills dialogs or hands back activity results. It then checks the views, the latest
 * toast, the locally saved user, the photo database and the requests and files the stub server
 * recorded. setUp gives every test a running server, a signed-in "demo" user, the avatar row
 * switched on and saved settings. tearDown stops the server unless a test already stopped it and
 * cleared the field. MediaStore.scanFile is shadowed for the whole class, so the camera output Uri
 * stays a plain file Uri the test can write to.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Subscription;
import sdk.webview.fmc.com.fmcsdk.activity.CameraActivity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.activity.PresionInfoActivity;
import sdk.webview.fmc.com.fmcsdk.activity.SettingActivity;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.H5UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.service.CacheDeviceService;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ApiFactory;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.view.UploadIamgeDialog;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.*;

/** The profile screen (PresionInfoActivity), opened as H5Activity.openPresionInfoActivity does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProfileTest.NoMediaScanner.class)
public class ProfileTest {
    /**
     * Stub server for the current test; tests that stop it early also set it to null, so tearDown
     * does not stop it a second time.
     */
    private StubServer server;
    /**
     * Static so the static helper str() can resolve strings; it holds the activity most recently
     * built by open(), so str() works only after a test has called open().
     */
    private static Activity screen;

    /** Intent asks the media scanner for a file:// camera output's content Uri: the file's own Uri here. */
    @Implements(MediaStore.class)
    public static class NoMediaScanner {
        /**
         * Because the returned Uri is just Uri.fromFile, photo.getPath() in the camera test is a
         * real filesystem path, which is compared to ImageUtils.getImagePath and written with
         * jpeg(path, size).
         */
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    @Before
    public void setUp() {
        // Order matters: signIn talks to the server started here, and the saved settings go to
        // that same server.
        server = startServer();
        signIn(server, "demo");
        // "1" shows the avatar row; opensWithUserInfoAndAvatar switches it to "0" to check that
        // the row is hidden.
        prefs().edit().putString("ISSHOWAVATAR", "1").commit();
        TestSupport.saveSettings(server);
    }

    @After
    public void tearDown() {
        // The null check covers tests that stopped the server themselves to simulate it being
        // unreachable.
        if (server != null) server.stop();
    }

    private PresionInfoActivity open() {
        // Explicit component intent, the same shape the screen is normally opened with; no extras
        // are passed.
        Intent intent = new Intent().setClass(app(), PresionInfoActivity.class);
        // setup() takes the activity through create, start and resume, so views exist and click
        // handlers are wired before the test touches them.
        PresionInfoActivity a = Robolectric.buildActivity(PresionInfoActivity.class, intent).setup().get();
        screen = a;
        return a;
    }

    /**
     * Encodes a blank square bitmap at JPEG quality 90; its decoded width equals size, which is
     * how the tests tell images apart (40 local, 60 from the server, 150 cropped).
     */
    private static byte[] jpeg(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void jpeg(String path, int size) throws Exception {
        // Overwrites any existing file at path, so the same crop output path can be replaced
        // between two results.
        Files.write(new File(path).toPath(), jpeg(size));
    }

    private static int avatarWidth(Activity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.my_avatar)).getDrawable();
        // Gives -1 when no image has loaded yet, since instanceof is false for null and for any
        // drawable that is not a BitmapDrawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    /**
     * Needs at least three values, in the order old password, new password, repeat; any extra
     * values are ignored.
     */
    private static void passwords(Dialog d, String... p) {
        type(d, R.id.et_initial_password, p[0]);
        type(d, R.id.et_new_password, p[1]);
        type(d, R.id.et_again_new_password, p[2]);
    }

    /**
     * Each value gets its own toast reset and its own confirm click, so the check sees only that
     * click's toast; v is the assertion label, so a failure names the input that got through.
     */
    private static void refused(Dialog d, int message, String... values) {
        for (String v : values) {
            ShadowToast.reset();
            type(d, R.id.et_input, v);
            d.findViewById(R.id.confirm).performClick();
            assertEquals(v, str(message), toast());
            // A refused value must leave the dialog open for the next try.
            assertTrue(d.isShowing());
        }
    }

    private static String str(int id) {
        return screen.getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String nextStarted() {
        // Takes the started intent off the queue, so each call sees a different start; it throws
        // if nothing was started.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensWithUserInfoAndAvatar() throws Exception {
        // the server has no avatar yet (404): the last local one shows
        jpeg(ImageUtils.getImagePath("tempsrcavatar.jpg", app()), 40);
        PresionInfoActivity a = open();
        // The local file written before open() is 40 wide, so reaching width 40 proves the local
        // avatar was shown after the server had none.
        waitFor(() -> avatarWidth(a) == 40, 20000);
        List<String> texts = visibleTexts(a.getWindow().getDecorView());
        // The logout label is read from the view itself, so the check does not depend on the
        // current locale's string.
        assertTrue(texts.containsAll(Arrays.asList(
                "演示用户", "demo", "工程师", "维修部", "13800000001", "demo@example.com", text(a, R.id.tv_logout))));
        assertEquals(0xFF3F7FBF, ((TextView) a.findViewById(R.id.tv_logout)).getCurrentTextColor());
        // The right-hand title button leads to the settings screen.
        a.findViewById(R.id.iv_right).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted());

        // an avatar stored on the server arrives as base64 and shows
        ApiFactory.getFactory().create(UserApi.class).uploadIcon(server.baseUrl() + "/uc/user/uploadIcon", "",
                UserHelper.getToken(), RequestBody.create(MediaType.parse("image/jpeg"), jpeg(60))).toBlocking().first();
        // A fresh activity fetches the avatar again; width 60 separates the server copy from the
        // 40-wide local file.
        PresionInfoActivity b = open();
        waitFor(() -> avatarWidth(b) == 60, 20000);

        // ISSHOWAVATAR "0" hides the avatar row; in SDK mode the logout text is invisible
        prefs().edit().putString("ISSHOWAVATAR", "0").putBoolean("IS_SDK", true).commit();
        PresionInfoActivity c = open();
        assertEquals(View.GONE, c.findViewById(R.id.rl_icon).getVisibility());
        assertEquals(View.INVISIBLE, c.findViewById(R.id.tv_logout).getVisibility());
        // no system settings stored yet: the screen opens all the same
        PreferencesHelper.remove(SystemSetting.class);
        // Opens once more after the stored settings are removed; the account text still reads
        // "demo".
        assertEquals("demo", text(open(), R.id.tv_account));
    }

    @Test
    public void editsPhoneAndEmail() {
        PresionInfoActivity a = open();
        // The phone dialog is opened from tv_phone itself, while the email dialog below is opened
        // from the whole rl_email row.
        a.findViewById(R.id.tv_phone).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.phone), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(str(R.string.hint_setting_phone), ((EditText) d.findViewById(R.id.et_input)).getHint().toString());
        type(d, R.id.et_input, "13912345678");
        d.findViewById(R.id.confirm).performClick();
        // The dialog closes as soon as confirm is clicked; the field text only changes later,
        // after the server answers.
        assertFalse(d.isShowing());
        waitFor(() -> text(a, R.id.tv_phone).equals("13912345678"), 20000);
        // The new value must land in two places: the server's user record and the user saved on
        // the device.
        assertEquals("13912345678", server.user("demo").get("phone").getAsString());
        assertEquals("13912345678", UserHelper.getSavedUser().getRecord().getPhone());

        a.findViewById(R.id.rl_email).performClick();
        d = ShadowDialog.getLatestDialog();
        type(d, R.id.et_input, "new.mail@example.org");
        d.findViewById(R.id.confirm).performClick();
        waitFor(() -> text(a, R.id.tv_email).equals("new.mail@example.org"), 20000);
        assertEquals("new.mail@example.org", server.user("demo").get("email").getAsString());
        assertEquals("new.mail@example.org", UserHelper.getSavedUser().getRecord().getEmail());
    }

    @Test
    public void refusesShortPhoneAndBadEmail() {
        PresionInfoActivity a = open();
        a.findViewById(R.id.tv_phone).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Both the empty string and a four-digit number get the same wrongful_phone toast.
        refused(d, R.string.wrongful_phone, "", "1234");
        // Cancel closes the dialog without sending anything.
        d.findViewById(R.id.cancel).performClick();
        assertFalse(d.isShowing());

        a.findViewById(R.id.rl_email).performClick();
        d = ShadowDialog.getLatestDialog();
        refused(d, R.string.wrongful_email, "", "demo", "demo@example", "de mo@example.com");
        // Letting queued work run before the check keeps a late update request from slipping past
        // the assertion.
        idle();
        assertFalse(server.requests().contains("POST /uc/user/updateUserInfo"));
    }

    @Test
    public void changesPasswordAndShowsRefusal() {
        PresionInfoActivity a = open();
        a.findViewById(R.id.rl_modify_password).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // "demo123" is accepted as the current password; passwordDialogRules relies on the same
        // value, and "wrong1" is refused there.
        passwords(d, "demo123", "newpass1", "newpass1");
        d.findViewById(R.id.confirm).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> str(R.string.change_success).equals(toast()), 20000);
        assertEquals("newpass1", server.user("demo").get("password").getAsString());
        assertEquals("newpass1", UserHelper.getSavedUser().getRecord().getPassword());

        // changed elsewhere meanwhile: the server refuses and its message shows
        server.user("demo").addProperty("password", "fromweb9");
        a.findViewById(R.id.rl_modify_password).performClick();
        d = ShadowDialog.getLatestDialog();
        passwords(d, "newpass1", "newpass2", "newpass2");
        d.findViewById(R.id.confirm).performClick();
        waitFor(() -> "原密码错误".equals(toast()), 20000);
        // Two requests in total: the first successful change and the refused one.
        assertEquals(2, Collections.frequency(server.requests(), "POST /uc/mobile/modifyPassword"));
        // The refused change leaves the saved password as it was.
        assertEquals("newpass1", UserHelper.getSavedUser().getRecord().getPassword());
    }

    @Test
    public void passwordDialogRules() {
        PresionInfoActivity a = open();
        a.findViewById(R.id.rl_modify_password).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Each row holds psd_level, old, new, repeat and the expected toast. For example, "abc12"
        // at level "0" gets the length message, and "abcdef12" at level "1" gets the letter-rule
        // message.
        String[][] cases = {
                {"0", "wrong1", "abcdef", "abcdef", str(R.string.msg_setting_psdiserror)},
                {"0", "demo123", "abcdef", "abcdeg", str(R.string.hint_setting_psdisdifferent)},
                {"0", "demo123", "demo123", "demo123", str(R.string.msg_setting_psdequalsodlpsw)},
                {"0", "demo123", "abc12", "abc12", str(R.string.msg_setting_psdlengtherror)},
                {"1", "demo123", "abcdef12", "abcdef12", str(R.string.msg_setting_psdlengtherror_letter)},
        };
        for (String[] c : cases) {
            // The level is written before each click, so every row is checked under its own level
            // while the same dialog stays open.
            prefs().edit().putString("psd_level", c[0]).commit();
            ShadowToast.reset();
            passwords(d, c[1], c[2], c[3]);
            d.findViewById(R.id.confirm).performClick();
            // The new password is the assertion label, so a failure points to its row.
            assertEquals(c[2], c[4], toast());
            assertTrue(d.isShowing());
        }
        idle();
        assertFalse(server.requests().contains("POST /uc/mobile/modifyPassword"));
    }

    @Test
    public void takesCropsAndUploadsAvatar() throws Exception {
        PresionInfoActivity a = open();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_take_photo).performClick();
        IntentForResult camera = sa.getNextStartedActivityForResult();
        // The brand is not set to samsung here, so the system capture action is used, with the
        // target file given in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ImageUtils.getImagePath("tempsrcavatar.jpg", a), photo.getPath());
        jpeg(photo.getPath(), 300);
        // The result carries no data Intent; the screen has to take the photo from the
        // EXTRA_OUTPUT file written just before.
        sa.receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        String out = ((Uri) crop.intent.getParcelableExtra("output")).getPath();
        // the crop wrote no image: said so, nothing sent
        Files.write(new File(out).toPath(), new byte[]{1});
        sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals("没有输出文件", toast());
        jpeg(out, 150);
        // The same crop result is delivered again, now with a real 150-wide JPEG at the output
        // path.
        sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> avatarWidth(a) == 150, 20000);
        // Only one file is expected on the server, so the first stored entry is the avatar upload.
        StubServer.StoredFile icon = server.files().values().iterator().next();
        assertEquals("uploadIcon", icon.kind);
        assertEquals("1001", icon.userId);
        // The uploaded bytes decode to the cropped 150-wide image, not the 300-wide camera photo.
        assertEquals(150, BitmapFactory.decodeByteArray(icon.bytes, 0, icon.bytes.length).getWidth());
    }

    @Test
    public void samsungCameraAlbumAndFailedUpload() throws Exception {
        // On a samsung brand the app's own CameraActivity is started instead, with only the file
        // name passed as "imagename".
        ShadowBuild.setBrand("samsung");
        PresionInfoActivity a = open();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_take_photo).performClick();
        IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals("tempsrcavatar.jpg", camera.intent.getStringExtra("imagename"));

        // The camera result is never delivered; the chooser is opened again to take the album path
        // instead.
        a.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_select_album).performClick();
        IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.fromFile(new File(a.getCacheDir(), "picked.jpg"));
        jpeg(picked.getPath(), 200);
        // An album pick returns its image through the result Intent's data, and that Uri becomes
        // the crop input.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());

        // Stopped before the crop result so the upload fails; the field is nulled so tearDown
        // skips it.
        server.stop();
        server = null;
        jpeg(((Uri) crop.intent.getParcelableExtra("output")).getPath(), 150);
        sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> str(R.string.iamge_upload_failure).equals(toast()), 20000);
        // After the failure the avatar falls back to the default mipmap resource.
        assertEquals(R.mipmap.icon_default_avatar,
                shadowOf(((ImageView) a.findViewById(R.id.my_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logoutWithoutPendingPhotos() {
        // Set to "1" so the test can check that logout resets it to "0".
        prefs().edit().putString("uploadedOfflineData", "1").commit();
        // Static flag set so logout has a running service to stop; the test then checks it is
        // reset.
        CacheDeviceService.isStart = true;
        List<String> bus = new ArrayList<>();
        // RxBus.getDefault() is shared, so the subscription is removed after idle() to keep later
        // tests from adding to this list.
        Subscription s = RxBus.getDefault().toObservable(H5UploadImage.class)
                .subscribe(e -> bus.add(e.getUploadImageType()));
        PresionInfoActivity a = open();
        a.findViewById(R.id.tv_logout).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With no pending photo rows, the confirmation shows unsubmitted_task_message.
        assertEquals(str(R.string.unsubmitted_task_message), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        s.unsubscribe();
        // Exactly one event, LOGOUT_CLOSE_GPS, is posted during logout.
        assertEquals(Arrays.asList("LOGOUT_CLOSE_GPS"), bus);
        assertEquals(CacheDeviceService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(CacheDeviceService.isStart);
        assertTrue(a.isFinishing());
        assertNull(UserHelper.getSavedUser());
        assertEquals("0", prefs().getString("uploadedOfflineData", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // The logout request may go out after the screen has already finished, so it is waited for
        // rather than checked at once.
        waitFor(() -> server.requests().contains("POST /uc/logout"), 20000);
    }

    /** Photos the page kept offline (h5_image rows with their files), as H5Activity stores them. */
    private static DBManager pendingPhotos(int n) throws Exception {
        DBManager db = DBManager.getDBManager(app());
        for (int i = 1; i <= n; i++) {
            // Photo i is 20*i wide (20 and 40), and its row stores only the file name; the file
            // itself sits under the H5 image directory.
            jpeg(ImageUtils.getH5ImagePath("p" + i + ".jpg", app()), 20 * i);
            Record r = new Record("h5_image");
            r.setValue("ownerId", "WO-" + i);
            r.setValue("ownerObject", "order");
            r.setValue("ownerType", "pre");
            r.setValue("imageUrl", "p" + i + ".jpg");
            r.setValue("timeStamp", 1000L + i);
            db.insert(r);
        }
        return db;
    }

    @Test
    public void logoutUploadsPendingPhotosFirst() throws Exception {
        DBManager db = pendingPhotos(2);
        PresionInfoActivity a = open();
        a.findViewById(R.id.tv_logout).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With pending rows, the confirmation shows is_logout instead of unsubmitted_task_message.
        assertEquals(str(R.string.is_logout), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload instanceof UploadIamgeDialog);
        assertEquals(str(R.string.uploading_the_picture), ((TextView) upload.findViewById(R.id.tv)).getText().toString());
        // Logout finishes only after both rows are deleted and the saved user is cleared.
        waitFor(() -> db.getRecords("h5_image", null).isEmpty() && UserHelper.getSavedUser() == null, 20000);
        assertFalse(upload.isShowing());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        List<String> owners = new ArrayList<>();
        // Upload order is not fixed, so owner triples are gathered and sorted before comparing.
        // Every file must be an "uploadArray" upload carrying its row's owner fields.
        for (StubServer.StoredFile f : server.files().values()) {
            assertEquals("uploadArray", f.kind);
            owners.add(f.params.get("ownerId") + "/" + f.params.get("ownerObject") + "/" + f.params.get("ownerType"));
        }
        Collections.sort(owners);
        assertEquals(Arrays.asList("WO-1/order/pre", "WO-2/order/pre"), owners);
        // A successful upload also deletes the local photo files.
        assertFalse(new File(ImageUtils.getH5ImagePath("p1.jpg", a)).exists());
        assertFalse(new File(ImageUtils.getH5ImagePath("p2.jpg", a)).exists());
    }

    @Test
    public void logoutWaitsForEveryPhotoUpload() throws Exception {
        DBManager db = pendingPhotos(2);
        PresionInfoActivity a = open();
        java.net.ServerSocket silent = new java.net.ServerSocket(0); // takes the uploads, never answers
        // Points uploads at a socket that never replies, so the real uploads hang and the test
        // delivers each success itself.
        prefs().edit().putString("base_address_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
        a.findViewById(R.id.tv_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the answers as the presenter hands them over, the last record's first
        List<Record> rows = db.getRecords("h5_image", null);
        // The second row is answered first; the user is still saved after one of two, so logout
        // waits for every upload.
        a.uploadDBImgsuccess(rows.get(1), 1);
        assertNotNull(UserHelper.getSavedUser());
        a.uploadDBImgsuccess(rows.get(0), 0);
        // Only after the last row is answered is the user signed out and the table left empty.
        assertNull(UserHelper.getSavedUser());
        assertTrue(db.getRecords("h5_image", null).isEmpty());
        silent.close();
    }

    @Test
    public void logoutWhenPhotoUploadFailsStillSignsOut() throws Exception {
        DBManager db = pendingPhotos(1);
        PresionInfoActivity a = open();
        a.findViewById(R.id.tv_logout).performClick();
        // Stopped after the confirmation dialog opens but before confirming, so the photo upload
        // started by confirm fails.
        server.stop(); // the server cannot be reached
        server = null;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload instanceof UploadIamgeDialog);
        waitFor(() -> UserHelper.getSavedUser() == null, 20000);
        // The failure shows a toast, yet logout still finishes and opens the login screen.
        assertEquals(str(R.string.iamge_upload_failure), toast());
        assertFalse(upload.isShowing());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // the photo was not sent: its row and file stay for a later upload
        assertEquals(1, db.getRecords("h5_image", null).size());
        assertTrue(new File(ImageUtils.getH5ImagePath("p1.jpg", a)).exists());
    }
}
