/*
 * Robolectric tests of H5Activity and the JsInterface that a page calls as android, checked
 * through the URLs the activity hands to its WebView. The UrlLog shadow records every loadUrl in
 * order, and last drains the main looper before returning the newest one, so each bridge call is
 * followed by reading its javascript: answer. setUp clears that log, signs in against a StubServer
 * and keeps the home URL that Utility.startLoginActivityForH5Home puts in its start intent. launch
 * then opens H5Activity with that URL, a title and the hideH5Header flag. The tests cover network
 * broadcasts, stored page data, offline database queries, downloads, back handling, the NFC bus,
 * the test-address screen and IFMH5Activity.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.activity.PresionInfoActivity;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.stubserver.StubServer;
import sdk.webview.fmc.com.xhwl.IFMH5Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.app;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.prefs;

/** The H5 home and the bridge a page reaches as window.android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = H5BridgeTest.UrlLog.class)
public class H5BridgeTest {
    /** Every URL handed to a WebView, in order (the page's javascript: answers included). */
    @Implements(android.webkit.WebView.class)
    public static class UrlLog extends ShadowWebView {
        /**
         * The log is static and shared across tests, so setUp clears it first.
         */
        static final List<String> URLS = new ArrayList<>();

        /**
         * Records the URL before handing it to ShadowWebView, so the base shadow's own behaviour
         * is kept.
         */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            URLS.add(url);
            super.loadUrl(url, headers);
        }
    }

    private StubServer server;
    private String home;
    private String token;

    @Before
    public void setUp() {
        UrlLog.URLS.clear();
        server = TestSupport.startServer();
        // The access token from sign-in is kept so it can be compared with the bridge's
        // getAccessToken answer.
        token = TestSupport.signIn(server, "demo").getRecord().getAccessToken();
        // the H5 home as the login screen opens it
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.startLoginActivityForH5Home(login);
        home = shadowOf(login).getNextStartedActivity().getStringExtra("h5_url");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private H5Activity launch(String title, boolean header) {
        Intent intent = new Intent(app(), H5Activity.class);
        intent.putExtra("h5_url", home);
        intent.putExtra("h5_title", title);
        // The tests expect true to show the title bar and false to hide it.
        intent.putExtra("hideH5Header", header);
        H5Activity activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        // Running 50 ms of main-looper time lets the posted page load happen before the test
        // looks.
        run(50);
        return activity;
    }

    private static void run(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static android.webkit.WebView web(Activity activity, int frameId) {
        FrameLayout frame = activity.findViewById(frameId);
        // The frame's first child is the X5-style WebView, and its getView returns the platform
        // WebView that Robolectric shadows.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) frame.getChildAt(0)).getView();
    }

    private static JsInterface js(H5Activity activity) {
        return (JsInterface) shadowOf(web(activity, R.id.web_framlayout)).getJavascriptInterface("android");
    }

    private static String last() {
        // Idling first runs any answers the bridge has posted to the main thread. It throws if no
        // URL has been loaded yet.
        run(0);
        return UrlLog.URLS.get(UrlLog.URLS.size() - 1);
    }

    private static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // as the system sends it: with its type name
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // Any type other than wifi is given the name MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // A disconnected network leaves no active network at all, rather than an inactive one.
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        // The broadcast carries the same info as an extra, so a receiver that reads either the
        // extra or the manager sees the same state.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void homeLoadsPageAndTellsItNetworkAndCacheClear() {
        // With these flags the first URL is expected to carry statusBarHeight=0 and isdebug=true,
        // and the first finished load is expected to ask the page to clear its storage.
        prefs().edit().putBoolean("standard", false).putBoolean("open_start_mode", true)
                .putBoolean("clearLocalStorage", true).commit();
        H5Activity activity = launch("工单", true);
        assertEquals(server.baseUrl() + "/h5/index.html?statusBarHeight=0&isdebug=true", UrlLog.URLS.get(0));
        // The page's first answer after the load is the online notice.
        assertEquals("javascript:onNetworkOnline()", last());
        View titlebar = activity.findViewById(R.id.titlebar);
        assertEquals(View.VISIBLE, titlebar.getVisibility());
        assertTrue(TestSupport.visibleTexts(titlebar).contains("工单"));

        // Each broadcast produces the matching notice: a lost mobile network gives offline, and a
        // connected wifi network gives online.
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("javascript:onNetworkOffline()", last());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("javascript:onNetworkOnline()", last());

        // the page finishes loading after a cache clear: the page clears its storage once
        android.webkit.WebView page = web(activity, R.id.web_framlayout);
        // The shadowed WebView never loads pages, so onPageFinished is called directly. It must
        // send clearCacheForApp and set clearLocalStorage back to false.
        shadowOf(page).getWebViewClient().onPageFinished(page, home);
        assertEquals("javascript:clearCacheForApp()", last());
        assertFalse(prefs().getBoolean("clearLocalStorage", true));

        // a page that fails to load and never said initCallback("true") offers a reload
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR", home);
        run(0);
        android.app.Dialog reload = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(reload.getWindow().getDecorView()).contains("重新加载"));
        // Confirming the reload dialog loads the home URL again.
        reload.findViewById(R.id.confirm).performClick();
        assertEquals(home, last());
    }

    @Test
    public void bridgeAnswersThePage() {
        // The language code is expected back from getNativeCurrentLanguage unchanged.
        prefs().edit().putBoolean("standard", false).putString("lang_code", "EN-US").commit();
        H5Activity activity = launch("", false);
        assertEquals(View.GONE, activity.findViewById(R.id.titlebar).getVisibility());
        JsInterface js = js(activity);
        js.getAccessToken("onToken");
        assertEquals("javascript:onToken('" + token + "')", last());
        js.getNativeCurrentLanguage("onLang");
        assertEquals("javascript:onLang('EN-US')", last());
        // getWifiStatus answers '1' before any wifi broadcast and '0' once wifi is connected.
        js.getWifiStatus("onWifi");
        assertEquals("javascript:onWifi('1')", last());
        network(ConnectivityManager.TYPE_WIFI, true);
        js.getWifiStatus("onWifi");
        assertEquals("javascript:onWifi('0')", last());
        js.isHaveOfflineApi("onOffline");
        assertEquals("javascript:onOffline(true)", last());
        js.getLongAndLat("onGps");
        // With no stored description, the answer is still JSON with an sLat key and a placeholder
        // Position.
        assertTrue(last().startsWith("javascript:onGps('{") && last().contains("\"sLat\"") && last().contains("暂未定位成功"));
        String gps = "{\"sLon\":\"121.47\",\"sLat\":\"31.23\",\"Position\":\"上海\"}";
        // Once LON_LAT_DESC holds a description, the answer is that string verbatim.
        prefs().edit().putString("LON_LAT_DESC", gps).commit();
        js.getLongAndLat("onGps");
        assertEquals("javascript:onGps('" + gps + "')", last());

        // setNetworkMode "1" forces the offline notice and "0" the online one, and getWorkStatus
        // then repeats whichever mode is current.
        js.setNetworkMode("1");
        assertEquals("javascript:onNetworkOffline()", last());
        // Clearing the log before getWorkStatus shows the answer comes from that call and not from
        // the earlier setNetworkMode.
        UrlLog.URLS.clear();
        js.getWorkStatus();
        assertEquals("javascript:onNetworkOffline()", last());
        js.setNetworkMode("0");
        assertEquals("javascript:onNetworkOnline()", last());
        UrlLog.URLS.clear();
        js.getWorkStatus();
        assertEquals("javascript:onNetworkOnline()", last());
        // With the mode back at "0", a wifi disconnect broadcast makes getWorkStatus report
        // offline.
        network(ConnectivityManager.TYPE_WIFI, false);
        UrlLog.URLS.clear();
        js.getWorkStatus();
        assertEquals("javascript:onNetworkOffline()", last());
    }

    @Test
    public void pageDataIsSavedReadBackAndDeleted() {
        prefs().edit().putBoolean("standard", false).commit();
        JsInterface js = js(launch("", false));
        js.saveH5DataToLocal("draft", "{\"title\":\"漏水\"}", "onSaved");
        // A successful save is answered with the quoted string 'true'.
        assertEquals("javascript:onSaved('true')", last());
        js.getH5DataForLocal("draft", "u-1", "onData");
        // The read answer passes the caller's id first and the stored JSON second.
        assertEquals("javascript:onData('u-1','{\"title\":\"漏水\"}')", last());
        // a new screen reads what the last one saved
        js = js(launch("", false));
        js.getH5DataForLocal("draft", "u-2", "onData");
        assertEquals("javascript:onData('u-2','{\"title\":\"漏水\"}')", last());
        // After a delete, and for a key that was never saved, the data argument is an empty
        // string.
        js.deleteH5DataForLocal("draft");
        js.getH5DataForLocal("draft", "u-3", "onData");
        assertEquals("javascript:onData('u-3','')", last());
        js.getH5DataForLocal("never", "u-4", "onData");
        assertEquals("javascript:onData('u-4','')", last());
    }

    private static void row(String table, String... fields) {
        Record record = new Record(table);
        // fields alternate column name and value; an odd count throws when the loop reaches the
        // last name.
        for (int i = 0; i < fields.length; i += 2) {
            record.setValue(fields[i], fields[i + 1]);
        }
        DBManager.getDBManager(app()).insert(record);
    }

    @Test
    public void offlineQueriesAnswerMatchingRows() {
        prefs().edit().putBoolean("standard", false).commit();
        // Each row has plain columns used for filtering plus a json column, and the device answers
        // below repeat the json values as stored.
        row("device", "id", "D1", "projId", "P1", "locationId", "L2", "deviceDescription", "冷水机组",
                "json", "{\"id\":\"D1\",\"description\":\"冷水机组\",\"locationId\":\"L2\",\"projId\":\"P1\"}");
        row("device", "id", "D2", "projId", "P1", "locationId", "L3", "deviceDescription", "电梯",
                "json", "{\"id\":\"D2\",\"description\":\"电梯\",\"locationId\":\"L3\",\"projId\":\"P1\"}");
        row("location", "id", "L2", "projId", "P1", "parentId", "L1", "description", "一层机房",
                "json", "{\"id\":\"L2\",\"description\":\"一层机房\",\"parentId\":\"L1\",\"projId\":\"P1\"}");
        row("location", "id", "L3", "projId", "P1", "parentId", "L1", "description", "二层",
                "json", "{\"id\":\"L3\",\"description\":\"二层\",\"parentId\":\"L1\",\"projId\":\"P1\"}");
        JsInterface js = js(launch("", false));
        // A location id limits devices to that location, and the answer is a JSON array of the
        // matching json values.
        js.getOfflineDevices("P1", "L2", "", "onDevices");
        assertEquals("javascript:onDevices('[{\"id\":\"D1\",\"description\":\"冷水机组\",\"locationId\":\"L2\",\"projId\":\"P1\"}]')", last());
        // With no location and a keyword, devices are matched by description, and here only D2
        // matches.
        js.getOfflineDevices("P1", "", "电", "onDevices");
        assertTrue(last().contains("\"D2\"") && !last().contains("\"D1\""));
        // No match gives an empty array, not an empty string.
        js.getOfflineDevices("P1", "", "锅炉", "onDevices");
        assertEquals("javascript:onDevices('[]')", last());
        // For locations, the second argument selects the children of that parent.
        js.getOfflineLocations("P1", "L1", "", "onLocations");
        assertTrue(last().startsWith("javascript:onLocations('[{") && last().contains("\"L2\"") && last().contains("\"L3\""));
        js.getOfflineLocations("P1", "", "机房", "onLocations");
        // Each location gains a hasChildren field, which is 0 for L2 because no row names it as
        // parent.
        assertEquals("javascript:onLocations('[{\"id\":\"L2\",\"description\":\"一层机房\",\"parentId\":\"L1\",\"projId\":\"P1\",\"hasChildren\":0}]')", last());
        // A different project id returns nothing, even when the parent matches.
        js.getOfflineLocations("P2", "L1", "", "onLocations");
        assertEquals("javascript:onLocations('[]')", last());
    }

    @Test
    public void navigationAndSmallCalls() throws Exception {
        // standard mode, as the app starts
        H5Activity activity = launch("", false);
        JsInterface js = js(activity);
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        // callPhone opens the dialer with the number filled in rather than placing a call.
        js.callPhone("10086");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        js.openPresionInfoActivity();
        assertEquals(PresionInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        js.gotoLogin();
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // gotoIndex loads the home URL.
        js.gotoIndex();
        assertEquals(home, last());
        // The log is cleared so the reload's URL cannot be mistaken for the earlier gotoIndex one.
        UrlLog.URLS.clear();
        js.reloadWebview();
        assertEquals(home, last());
        // reloadWebview also clears the view before loading.
        assertTrue(shadowOf(web(activity, R.id.web_framlayout)).wasClearViewCalled());

        // Both flags are stored as given under their own preference keys.
        js.setAvatarAuth("1");
        js.uploadedOfflineData("1");
        assertEquals("1", prefs().getString("ISSHOWAVATAR", ""));
        assertEquals("1", prefs().getString("uploadedOfflineData", ""));
        js.saveH5DebugLog("E", "页面出错 code=7");
        // The log file sits under external storage in fmc, then APP_NAME (fmsdk when unset), then
        // log, and is named by today's yyyyMMdd date with _h5.log; each entry is written as
        // level/H5: message.
        File log = new File(Environment.getExternalStorageDirectory(), "fmc/" + prefs().getString("APP_NAME", "fmsdk")
                + "/log/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_h5.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("E/H5: 页面出错 code=7"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press goes to the page as onNativeGoBack, and run(400) lets any posted
        // handling finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        run(400);
        assertEquals("javascript:onNativeGoBack()", last());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Two more presses in a row are expected to bring up the exit confirmation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        run(400);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.dialog_suretoexit), shadowOf(exit).getMessage().toString());
        // The negative button dismisses the dialog and leaves the activity running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // embedded in a host app: every back press goes to the page
        prefs().edit().putBoolean("IS_SDK", true).commit();
        UrlLog.URLS.clear();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        run(400);
        // Both presses reach the page, and no new exit dialog appears: the latest dialog is still
        // the dismissed one.
        assertEquals(2, java.util.Collections.frequency(UrlLog.URLS, "javascript:onNativeGoBack()"));
        assertTrue(ShadowDialog.getLatestDialog() == exit && !exit.isShowing());
        assertFalse(activity.isFinishing());
        // back finishes the activity.
        js.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filesAreDownloadedWrittenAndDeleted() throws Exception {
        prefs().edit().putBoolean("standard", false).commit();
        H5Activity activity = launch("", false);
        JsInterface js = js(activity);
        // A path relative to the server is accepted, and the server must see it as GET
        // /files/about.png.
        js.downloadFile("about.png", "/files/about.png", "2048");
        run(0);
        // Nothing is fetched until the user confirms; the dialog names the file.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(ask.getWindow().getDecorView()).toString().contains("about.png"));
        ask.findViewById(R.id.confirm).performClick();
        String done = activity.getString(R.string.download_file_success, "");
        // The download completes off the test thread, so the test waits up to 10 s for the success
        // toast.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(done), 10000);
        File file = new File(app().getExternalFilesDir("download"), "about.png");
        assertTrue(server.requests().contains("GET /files/about.png"));
        assertTrue(file.length() > 0);
        // a file the server does not have
        js.downloadFile("gone.pdf", server.baseUrl() + "/files/gone.pdf", "");
        run(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String failed = activity.getString(R.string.download_file_failure);
        TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(new File(app().getExternalFilesDir("download"), "gone.pdf").exists());

        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The picture arrives as Base64 with an owner object and owner id, and is expected as one
        // h5_image row whose file holds exactly the decoded bytes.
        js.getBasePicture("order", "42", "1", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        List<Record> rows = DBManager.getDBManager(app()).getRecords("h5_image", "ownerId = '42'");
        assertEquals(1, rows.size());
        assertEquals("order", rows.get(0).getString("ownerObject"));
        File image = new File(sdk.webview.fmc.com.fmcsdk.util.ImageUtils.getH5ImagePath(rows.get(0).getString("imageUrl"), app()));
        assertArrayEquals(jpeg, Files.readAllBytes(image.toPath()));
        // "1" matches no row's timeStamp, so it deletes nothing. Passing the row's own timeStamp
        // deletes both the row and its file.
        js.delPhoto("1");
        assertEquals(1, DBManager.getDBManager(app()).getRecords("h5_image", null).size());
        js.delPhoto(rows.get(0).getString("timeStamp"));
        assertTrue(DBManager.getDBManager(app()).getRecords("h5_image", null).isEmpty());
        assertFalse(image.exists());
    }

    @Test
    public void newIntentSetsThePageUpOnceAndDestroyLeavesTheBus() {
        prefs().edit().putBoolean("standard", false).commit();
        Intent intent = new Intent(app(), H5Activity.class).putExtra("h5_url", home).putExtra("h5_title", "");
        org.robolectric.android.controller.ActivityController<H5Activity> controller =
                Robolectric.buildActivity(H5Activity.class, intent).setup();
        run(50);
        H5Activity activity = controller.get();
        // the running home (singleTask) is opened again, now with a title
        controller.newIntent(new Intent(intent).putExtra("h5_title", "工单").putExtra("hideH5Header", true));
        run(50);
        // Reusing the running instance must not add a second web view to the frame.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.web_framlayout)).getChildCount());
        assertTrue(TestSupport.visibleTexts(activity.findViewById(R.id.titlebar)).contains("工单"));
        // openNfc makes onNfc the callback for NFCResult events on the bus.
        js(activity).openNfc("onNfc");
        nfcResult("N-1");
        // Exactly one answer shows the new intent did not leave a second subscriber behind.
        assertEquals(1, java.util.Collections.frequency(UrlLog.URLS, "javascript:onNfc('N-1')"));
        // After destroy, the activity must no longer answer bus events.
        controller.pause().stop().destroy();
        nfcResult("N-2");
        assertFalse(UrlLog.URLS.contains("javascript:onNfc('N-2')"));
    }

    private static void nfcResult(String code) {
        sdk.webview.fmc.com.fmcsdk.bean.NFCResult tag = new sdk.webview.fmc.com.fmcsdk.bean.NFCResult();
        tag.setCode(code);
        // Sends through the default RxBus, then runs the main looper so any main-thread delivery
        // happens before the caller asserts.
        sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus.getDefault().send(tag);
        run(0);
    }

    @Test
    public void testAddressModeLoadsAndSavesTypedUrl() {
        prefs().edit().putBoolean("standard", false).commit();
        TestSupport.saveSettings(server);
        // the profile's hidden row: one post tap, 16 name taps, 16 department taps, then the row
        PresionInfoActivity profile = Robolectric.buildActivity(PresionInfoActivity.class).setup().get();
        View row = profile.findViewById(R.id.test_url);
        profile.findViewById(R.id.rl_post_flag).performClick();
        for (int i = 0; i < 16; i++) {
            profile.findViewById(R.id.rl_name).performClick();
            profile.findViewById(R.id.rl_department_flag).performClick();
        }
        // The hidden row becomes visible only after the full tap sequence.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        H5Activity activity = Robolectric.buildActivity(H5Activity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        run(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titlebar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        // In test-address mode the title and search bars are shown and nothing loads until an
        // address is entered.
        assertTrue(UrlLog.URLS.isEmpty());
        activity.findViewById(R.id.bt_save).performClick();
        // Saving before anything has loaded stores nothing.
        assertNull(prefs().getString("h5_test", null));
        String typed = server.baseUrl() + "/h5/test.html";
        ((EditText) activity.findViewById(R.id.edittext_search)).setText(" " + typed + " ");
        // The spaces around the typed URL are trimmed before it is loaded.
        activity.findViewById(R.id.bt_search).performClick();
        assertEquals(typed, last());
        activity.findViewById(R.id.bt_save).performClick();
        // Save then stores the loaded address under h5_test.
        assertEquals(typed, prefs().getString("h5_test", null));
    }

    @Test
    public void ifmH5ActivityOpensPageAndPageClosesIt() throws Exception {
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.baseUrl() + "/h5/forget.html";
        // The forget-password helper starts IFMH5Activity, which loads the given URL as is.
        Utility.startForgetPasswordActivityForH5(login, url);
        Intent intent = shadowOf(login).getNextStartedActivity();
        IFMH5Activity activity = Robolectric.buildActivity(IFMH5Activity.class, intent).setup().get();
        assertEquals(url, last());
        Object bridge = shadowOf(web(activity, R.id.ifm_h5_fl)).getJavascriptInterface("android");
        // The bridge's type is not used here, so gotoLogin is called by reflection, and it must
        // close the activity.
        bridge.getClass().getMethod("gotoLogin").invoke(bridge);
        assertTrue(activity.isFinishing());
    }
}
