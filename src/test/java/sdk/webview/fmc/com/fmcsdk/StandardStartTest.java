/*
 * Checks what happens when the H5 home opens after sign-in, against a stub server started for each
 * test: the version check and APK download, the once-a-day login record, the forced password
 * change, and the push alias and tag. Each test signs a stub user in with TestSupport.signIn. It
 * then opens the home through openHome, which calls LoginActivity.loginSuccess and builds
 * H5Activity from the intent that call starts. Counts of the requests the server received prove
 * that something happened or, after settle, that it did not. External storage is marked mounted
 * because the APK and the log file are written there.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.TagAliasCallback;

import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.util.DateUtil;
import sdk.webview.fmc.com.fmcsdk.util.JpushUtils;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.view.ChangePasswordDialog;
import sdk.webview.fmc.com.fmcsdk.view.GPSCustomDialog;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.app;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.prefs;

/** Standard-mode start of the H5 home: version update, daily login record, forced password change, push alias. */
@RunWith(RobolectricTestRunner.class)
public class StandardStartTest {
    private StubServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the H5 home the way LoginActivity does after sign-in. */
    private H5Activity openHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // loginSuccess starts H5Activity; that intent is taken from the login shadow and built
        // into the home screen, which then runs its start-up requests.
        login.loginSuccess();
        return Robolectric.buildActivity(H5Activity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private int count(String request) {
        // Counts exact matches such as "GET /uc/mobile/getNewVersion" in the server's request log,
        // so each repeated call adds one.
        return Collections.frequency(server.requests(), request);
    }

    /** Lets the main looper run for a while (for things that must not happen). */
    private void settle() {
        // The condition turns true only after 1500 ms of wall time, so waitFor keeps running
        // queued work that long, well inside its 20000 limit.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end, 20000);
    }

    private File apk(String versionId) {
        // Where the download is expected: version 20991231000000 gives
        // fmc/fmsdk/apk/fmsdk_20991231000000.apk under external storage.
        return new File(Environment.getExternalStorageDirectory(), "fmc/fmsdk/apk/fmsdk_" + versionId + ".apk");
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        TestSupport.signIn(server, "demo");
        // A version id far ahead of the others here makes the update path run.
        server.setVersion("20991231000000", "/files/app.apk");
        H5Activity home = openHome();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GPSCustomDialog, 20000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(offer.getWindow().getDecorView()).contains(home.getString(R.string.update_message)));
        // The offer cannot be cancelled by back or an outside touch.
        assertFalse(shadowOf(offer).isCancelable());
        byte[] served = new byte[4096];
        // One read of up to 4096 bytes from the stub; its first n bytes must equal the saved APK,
        // so the check relies on the served file arriving in that single read.
        int n = new URL(server.baseUrl() + "/files/app.apk").openStream().read(served);
        assertArrayEquals(Arrays.copyOf(served, n), Files.readAllBytes(apk("20991231000000").toPath()));

        offer.findViewById(R.id.confirm).performClick();
        // Confirm starts a VIEW intent for the APK through the app's FileProvider with read
        // permission granted, then finishes the home.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("sdk.webview.fmc.com.fmcsdk.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/fmc/fmsdk/apk/fmsdk_20991231000000.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(shadowOf(home).getNextStartedActivity()); // no second VIEW intent without data
        assertTrue(home.isFinishing());
    }

    @Test
    public void sameOrOlderVersionDoesNothingAndCancelClosesAllScreens() {
        TestSupport.signIn(server, "demo");
        // Neither of these ids leads to an offer; each pass opens a new home and waits until its
        // version request has been recorded.
        for (String versionId : new String[]{"20191021165201", "20180101000000"}) {
            server.setVersion(versionId, "/files/app.apk");
            int before = count("GET /uc/mobile/getNewVersion");
            openHome();
            TestSupport.waitFor(() -> count("GET /uc/mobile/getNewVersion") > before, 20000);
            // Gives the response time to be handled before asserting that no dialog appeared.
            settle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof GPSCustomDialog);
        }
        assertEquals(0, count("GET /files/app.apk"));

        // 20200101000000 comes after both earlier ids and is offered; cancelling the offer
        // finishes the home.
        server.setVersion("20200101000000", "/files/app.apk");
        H5Activity home = openHome();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GPSCustomDialog, 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void firstHomeOfTheDayRecordsTheLoginOnce() {
        TestSupport.signIn(server, "demo");
        // An earlier date in login_time makes the home post the day's login record and store
        // today's date.
        prefs().edit().putString("login_time", "2019-10-21").commit(); // signed in on an earlier day
        openHome();
        TestSupport.waitFor(() -> DateUtil.getCurrentDate().equals(prefs().getString("login_time", "")), 20000);
        assertEquals(1, server.loginHistory().size());
        assertEquals("1001", server.loginHistory().get(0).get("userId").getAsString());

        openHome(); // the same day: not posted again
        // The second home's version request marks that its start-up has run; settle then gives a
        // late history post time to show up.
        TestSupport.waitFor(() -> count("GET /uc/mobile/getNewVersion") == 2, 20000);
        settle();
        assertEquals(1, count("POST /uc/user/addLoginHistory"));
    }

    /** Signs tom in with the prefs sign-in stores from his pwdEnforced "1" and pwdLevel "1"; opens the home. */
    private ChangePasswordDialog forcedDialog() {
        TestSupport.signIn(server, "tom");
        // PSD_MODIFIY "1" forces a password change; psd_level "1" selects the rule that refuses
        // abcdefgh1 below.
        prefs().edit().putString("PSD_MODIFIY", "1").putString("psd_level", "1").commit();
        openHome();
        // The dialog is shown during home setup, so it is already the latest dialog without
        // waiting.
        return (ChangePasswordDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, String old, String fresh, String again) {
        ((TextView) dialog.findViewById(R.id.et_initial_password)).setText(old);
        ((TextView) dialog.findViewById(R.id.et_new_password)).setText(fresh);
        ((TextView) dialog.findViewById(R.id.et_again_new_password)).setText(again);
        // Confirm checks the input first; a refused entry only shows a toast and posts nothing.
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void forcedPasswordChangeChangesItOnTheServer() {
        ChangePasswordDialog dialog = forcedDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // The old-password field is prefilled with tom's saved password.
        assertEquals("Tom@2019", ((TextView) dialog.findViewById(R.id.et_initial_password)).getText().toString());
        assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView())
                .contains(app().getString(R.string.change_password_first)));

        type(dialog, "Tom@2019", "Tom#2020", "Tom#2020");
        // Success shows as PSD_MODIFIY going back to "0"; by then the server holds the new
        // password, the dialog is closed and a success toast is shown.
        TestSupport.waitFor(() -> "0".equals(prefs().getString("PSD_MODIFIY", "")), 20000);
        assertEquals("Tom#2020", server.user("tom").get("password").getAsString());
        assertFalse(dialog.isShowing());
        assertEquals(app().getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordRulesAndCancelSignsOut() {
        ChangePasswordDialog dialog = forcedDialog();
        // In order: a wrong old password, a mismatched confirmation, a new password equal to the
        // old one, and a letters-and-digits password refused at level 1; toasts holds the expected
        // message for each.
        String[][] cases = {{"wrong", "Tom#2020", "Tom#2020"}, {"Tom@2019", "Tom#2020", "Tom#2021"},
                {"Tom@2019", "Tom@2019", "Tom@2019"}, {"Tom@2019", "abcdefgh1", "abcdefgh1"}};
        int[] toasts = {R.string.msg_setting_psdiserror, R.string.hint_setting_psdisdifferent,
                R.string.msg_setting_psdequalsodlpsw, R.string.msg_setting_psdlengtherror_letter};
        for (int i = 0; i < cases.length; i++) {
            type(dialog, cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // level "0": six characters are enough, fewer are refused
        prefs().edit().putString("psd_level", "0").commit();
        // abc12 has five characters, one short of the six that level 0 needs.
        type(dialog, "Tom@2019", "abc12", "abc12");
        assertEquals(app().getString(R.string.msg_setting_psdlengtherror), ShadowToast.getTextOfLatestToast());
        // No refused attempt reached the server, and the dialog is still open.
        assertEquals(0, count("POST /uc/mobile/modifyPassword"));
        assertTrue(dialog.isShowing());

        // Cancelling the forced change signs out: the saved user is cleared and LoginActivity is
        // started from the application with CLEAR_TASK set.
        dialog.findViewById(R.id.cancel).performClick();
        assertNull(UserHelper.getSavedUser());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pushAliasIsTheUserId() throws Exception {
        TestSupport.signIn(server, "demo");
        openHome();
        File log = new File(Environment.getExternalStorageDirectory(), "fmc/fmsdk/log");
        // Waits for the push result line in the day's log file, then checks that the alias is
        // demo's user id 1001.
        TestSupport.waitFor(() -> log.exists() && read(log).contains("JPUSH CODE = 0"), 20000);
        String text = read(log);
        assertTrue(text, text.contains("Set alias in handler.alias=1001"));

        // the tag made from the server address goes to JPush with the alias
        JpushUtils push = new JpushUtils();
        // startPush queues its tag work; the private callback is replaced by reflection before
        // idle() runs it, so the tag set lands in tags.
        push.startPush(app());
        List<Set<String>> tags = new java.util.ArrayList<>();
        java.lang.reflect.Field callback = JpushUtils.class.getDeclaredField("callback");
        callback.setAccessible(true);
        callback.set(push, (TagAliasCallback) (code, alias, set) -> tags.add(set));
        TestSupport.idle();
        assertTrue(tags.toString(), tags.get(0).contains(server.baseUrl().replace("/", "|").replace(":", "=")));
    }

    /** The day's log file (FMCLog writes <yyyyMMdd>.log). */
    private static String read(File dir) throws Exception {
        // Reads the first file listed in the log directory as UTF-8, expecting the day's file to
        // be the only one there.
        return new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
    }
}
