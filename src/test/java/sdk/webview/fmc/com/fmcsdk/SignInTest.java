/*
 * Drives the login screens under Robolectric against a stub HTTP server started for each test:
 * setting the server address, signing in and its refusals, the custom privacy agreement, and the
 * forgot-password page. Each test builds real activities and clicks their views. It then polls
 * with TestSupport.waitFor, with a limit of 20000, until a background request shows its effect in
 * shared preferences, a toast, a dialog or a started intent. Preferences persist between the steps
 * of a test, so several tests seed them before opening a screen.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import sdk.webview.fmc.com.fmcsdk.activity.AboutActivity;
import sdk.webview.fmc.com.fmcsdk.activity.AgreementActivity;
import sdk.webview.fmc.com.fmcsdk.activity.ConnectSettingActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.view.LoginBottomDialog;
import sdk.webview.fmc.com.stubserver.StubServer;
import sdk.webview.fmc.com.xhwl.IFMH5Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: server address, sign in, custom privacy agreement, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Stub HTTP backend whose recorded requests, operation logs and served settings the tests
     * inspect or alter.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Started before any activity is built; the tests rely on the stored base address already
        // equalling server.baseUrl() afterwards.
        server = TestSupport.startServer();
        // Granted up front so the login button's permission check passes without a prompt;
        // signInSavesUserAndOpensH5Home revokes CAMERA to exercise the prompt path.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Resolves a string resource through the application, so expected messages match the text the
     * screens show.
     */
    private static String str(int id) {
        return TestSupport.app().getString(id);
    }

    /** The login screen as the launcher opens it, after its agreement fetch arrived. */
    private ActivityController<LoginActivity> openLogin() {
        // setup() runs create, start and resume, which starts the agreement request.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // Tests that click sign-in rely on the fetched agreement already being stored.
        TestSupport.waitFor(() -> PreferencesHelper.getData(AgreementBean.class) != null, 20000);
        return c;
    }

    private static void type(Activity a, String user, String password) {
        ((EditText) a.findViewById(R.id.login_username)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
    }

    private static String dialogMessage() {
        // Only the most recently shown dialog is examined; it must still be showing and must
        // contain a tv_msg text view.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
    }

    private static Intent nextStarted(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the following one, or null when nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void serverAddressTypedInConnectSettingIsSaved() {
        // Without a stored address, the change-connect button shows a dialog asking for one.
        TestSupport.prefs().edit().remove("base_address_url").commit();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        login.findViewById(R.id.login_changeconnect).performClick();
        assertEquals(str(R.string.need_input_connect_address), dialogMessage());
        // Clicking the dialog's input row is what launches ConnectSettingActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_input).performClick();
        Intent intent = nextStarted(login);
        assertEquals(ConnectSettingActivity.class.getName(), intent.getComponent().getClassName());

        ConnectSettingActivity setting = Robolectric.buildActivity(ConnectSettingActivity.class, intent).setup().get();
        ((EditText) setting.findViewById(R.id.address)).setText(server.baseUrl() + "/");
        // The address was typed with a trailing slash, but it is stored without it: baseUrl + "/"
        // is saved as baseUrl.
        setting.findViewById(R.id.connect_ok).performClick();
        assertEquals(server.baseUrl(), TestSupport.prefs().getString("base_address_url", ""));
        // A valid address closes the settings screen.
        assertTrue(setting.isFinishing());
        // back on the login screen the agreement comes from the new address
        c.pause().resume();
        // Pausing and resuming makes the login screen fetch the agreement again, and the request
        // log shows it reached the newly saved address.
        TestSupport.waitFor(() -> PreferencesHelper.getData(AgreementBean.class) != null, 20000);
        assertTrue(server.requests().contains("GET /sys/settings/privacyContent"));
    }

    @Test
    public void serverAddressRefusesEmptyShortAndNonHttp() {
        ConnectSettingActivity setting = Robolectric.buildActivity(ConnectSettingActivity.class).setup().get();
        EditText address = setting.findViewById(R.id.address);
        // Each case pairs an input with the toast it must produce: empty, an address of three
        // dotted numbers, and a non-http scheme.
        String[][] cases = {{"", str(R.string.address_not_null)},
                {"http://1.2.3", str(R.string.input_ok_adderss)},
                {"ftp://127.0.0.1:8080", str(R.string.input_ok_adderss)}};
        for (String[] t : cases) {
            address.setText(t[0]);
            setting.findViewById(R.id.connect_ok).performClick();
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs replaced the stored address, and the screen stays open.
        assertEquals(server.baseUrl(), TestSupport.prefs().getString("base_address_url", ""));
        assertFalse(setting.isFinishing());
    }

    @Test
    public void signInSavesUserAndOpensH5Home() {
        // Seeds a non-default language and a stale saved password, so the test can see sign-in
        // reset lang to 0 and remove login_password.
        TestSupport.prefs().edit().putInt("lang", 1).putString("login_password", "old").commit();
        LoginActivity login = openLogin().get();
        // In the default agreement mode, the agreement checkbox must already be checked.
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.checkbox)).isChecked());
        type(login, "demo", "demo123");
        // CAMERA is denied just before the click, so sign-in asks for permissions instead of going
        // straight on.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.login_btn).performClick();
        // the rights are asked for; once granted the sign-in goes on
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(login).getLastRequestedPermission();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        // new int[5] is five zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        login.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[5]);
        android.content.SharedPreferences p = TestSupport.prefs();
        // getPwdLevel, pwdEnforced and /uc/mobile/sett run side by side; sett's answer finishes the screen
        TestSupport.waitFor(() -> login.isFinishing() && p.contains("psd_level") && p.contains("PSD_MODIFIY"), 20000);

        // The saved user is the stub's record for demo, with id 1001, and it keeps the typed
        // password.
        User user = UserHelper.getSavedUser();
        assertEquals("1001", user.getRecord().getUserId());
        assertEquals("demo123", user.getRecord().getPassword());
        assertTrue(user.getRecord().getAccessToken().length() > 0);
        // The compression size from the settings is stored both in the SystemSetting record and as
        // image_size.
        assertEquals("200", PreferencesHelper.getData(SystemSetting.class).getRecord().getCOMPRESSION_SIZE());
        assertEquals("0", p.getString("psd_level", null));
        assertEquals("0", p.getString("PSD_MODIFIY", null));
        assertEquals("200", p.getString("image_size", null));
        assertTrue(p.getBoolean("fmc_islogin", false));
        assertEquals("demo", p.getString("last_login_name", null));
        // Sign-in removes the old saved password, remembers the login name and the address it
        // signed in at, and turns the seeded lang 1 back to 0.
        assertFalse(p.contains("login_password"));
        assertEquals(server.baseUrl(), p.getString("last_address", null));
        assertEquals(0, p.getInt("lang", -1));

        Intent h5 = nextStarted(login);
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        // The home URL is the base URL plus the H5 index path, with statusBarHeight=0 appended.
        assertEquals(server.baseUrl() + "/h5/index.html?statusBarHeight=0", h5.getStringExtra("h5_url"));
        assertTrue(h5.getStringExtra("h5_title") != null);
        assertTrue(h5.hasExtra("hideH5Header"));

        // the start and about images were downloaded; the about screen shows the about image
        TestSupport.waitFor(() -> p.contains("AboutBG") && p.contains("StartBG"), 20000);
        // The about screen is built only after both images are stored, and it must show a bitmap 8
        // pixels wide.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) about.findViewById(R.id.iv_about)).getDrawable();
        assertEquals(8, shown.getBitmap().getWidth());
    }

    @Test
    public void signInRefusals() {
        LoginActivity login = openLogin().get();
        type(login, "demo", "");
        login.findViewById(R.id.login_btn).performClick();
        // An empty password is refused with a toast at once, without any wait.
        assertEquals(str(R.string.msg_login_psdisnull), ShadowToast.getTextOfLatestToast());

        type(login, "demo", "wrong");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password makes the round trip, and the server's error text becomes the toast; no
        // user is saved and the screen stays.
        TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(login.isFinishing());
        assertNull(UserHelper.getSavedUser());

        // the server goes away: the connect-error bottom dialog
        server.stop();
        // With the server stopped, the same valid credentials now fail to connect.
        type(login, "demo", "demo123");
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginBottomDialog, 20000);
        assertEquals(str(R.string.msg_connect_error), dialogMessage());
        assertFalse(login.isFinishing());
    }

    @Test
    public void customAgreementMustBeAcceptedBeforeSignIn() {
        // In custom mode, each sign-in attempt below must go through the agreement screen first.
        server.setAgreementMode("custom");
        TestSupport.prefs().edit().putInt("lang", 1).commit();
        ActivityController<LoginActivity> c = openLogin();
        LoginActivity login = c.get();
        // the agreement link opens it read-only
        login.findViewById(R.id.tv_xieyi).performClick();
        // The link starts AgreementActivity for a result with agreement_flag 0; sign-in below uses
        // flag 1.
        assertEquals(0, shadowOf(login).getNextStartedActivityForResult().intent.getIntExtra("agreement_flag", -1));
        type(login, "tom", "Tom@2019");
        // Disagree is tried first and must block sign-in; agree then lets the same click go
        // through.
        for (int choice : new int[]{R.id.disagree, R.id.agree}) {
            login.findViewById(R.id.login_btn).performClick();
            // Sign-in queues the agreement screen asynchronously, so the test waits for it before
            // taking it.
            TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20000);
            Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
            assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(1, intent.getIntExtra("agreement_flag", 0));
            AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
            assertTrue(TestSupport.visibleTexts(agreement.getWindow().getDecorView()).contains("Privacy Policy"));
            agreement.findViewById(choice).performClick();
            assertTrue(agreement.isFinishing());
            // The result is not passed back automatically, so the agreement's result code and
            // intent are delivered to the login screen by hand.
            shadowOf(login).receiveResult(intent, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
            if (choice == R.id.disagree) {
                // After declining, running pending tasks shows the login screen stays and no
                // acceptance was logged on the server.
                TestSupport.idle();
                assertFalse(login.isFinishing());
                assertTrue(server.operationLogs().isEmpty());
            }
        }
        TestSupport.waitFor(() -> login.isFinishing(), 20000);
        // Accepting posts one operation log carrying the agreement version V2.0 and tom's staff id
        // 1002.
        assertEquals("V2.0", server.operationLogs().get(0).get("remark").getAsString());
        assertEquals("1002", server.operationLogs().get(0).get("staffId").getAsString());
        // tom's defaultLang EN-US: the code the page is told
        assertEquals("EN-US", TestSupport.prefs().getString("lang_code", null));
        Intent home = nextStarted(login);
        assertEquals(H5Activity.class.getName(), home.getComponent().getClassName());
        TestSupport.prefs().edit().putBoolean("standard", false).commit();
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, home).setup().get();
        // The page's WebView is the first child of web_framlayout; getView() gives the platform
        // WebView, whose shadow records the JS bridge and the loaded URLs.
        android.webkit.WebView web = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView)
                ((android.widget.FrameLayout) h5.findViewById(R.id.web_framlayout)).getChildAt(0)).getView();
        ((sdk.webview.fmc.com.fmcsdk.h5.JsInterface) shadowOf(web).getJavascriptInterface("android")).getNativeCurrentLanguage("onLang");
        // Running pending tasks lets the language callback run, so the page callback is loaded as
        // a javascript: URL holding the stored code.
        TestSupport.idle();
        assertEquals("javascript:onLang('EN-US')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void forgotPasswordOpensPasswordPageWhichReturnsToLogin() throws Exception {
        LoginActivity login = openLogin().get();
        type(login, "demo", "");
        login.findViewById(R.id.login_forget_password).performClick();
        // Forgot password opens its page only after a server round trip, hence the wait.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
        Intent intent = nextStarted(login);
        assertEquals(IFMH5Activity.class.getName(), intent.getComponent().getClassName());
        // The URL carries the typed user name and the language code zh-CN.
        String url = server.baseUrl() + "/h5/password/?statusBarHeight=0&userName=demo&language=zh-CN";
        assertEquals(url, intent.getStringExtra("h5_url"));

        IFMH5Activity page = Robolectric.buildActivity(IFMH5Activity.class, intent).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) findWebView(page).getView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // The bridge comes back from the shadow only as an Object, so gotoLogin is called by
        // reflection; calling it must finish the page.
        Method gotoLogin = bridge.getClass().getMethod("gotoLogin");
        gotoLogin.invoke(bridge);
        assertTrue(page.isFinishing());
    }

    @Test
    public void forgotPasswordRefusedShowsConnectError() {
        // Serving MESSAGE_VERIFY "0" makes forgot password fail: the verify request is made, the
        // connect-error dialog appears and no page is started.
        server.settings().addProperty("MESSAGE_VERIFY", "0");
        LoginActivity login = openLogin().get();
        login.findViewById(R.id.login_forget_password).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginBottomDialog, 20000);
        assertEquals(str(R.string.msg_connect_error), dialogMessage());
        assertTrue(server.requests().contains("GET /uc/message/verify"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static com.tencent.smtt.sdk.WebView findWebView(Activity a) {
        // IFMH5Activity places its WebView as the first child of ifm_h5_fl.
        android.widget.FrameLayout frame = a.findViewById(R.id.ifm_h5_fl);
        return (com.tencent.smtt.sdk.WebView) frame.getChildAt(0);
    }
}
