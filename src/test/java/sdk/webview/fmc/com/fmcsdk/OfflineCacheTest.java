/*
 * Robolectric tests of the offline device package, run against a local stub server with the demo
 * user signed in. Each test taps the Settings download row, builds the CacheDeviceService from the
 * start request Android recorded, and waits for the service's CacheDeviceResult on a fresh RxBus.
 * It then checks the device and location tables, the notification, the toast and the preferences.
 * It also covers the page's offline look-ups through the JavaScript bridge, a version 1 database
 * being upgraded, and a different user's sign-in emptying the package. tearDown destroys the
 * screen and the service before stopping the server, so nothing from one test keeps listening in
 * the next.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.webview.fmc.com.fmcsdk.activity.CaptureActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.activity.SettingActivity;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.bean.CacheDeviceResult;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.service.CacheDeviceService;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the offline device package (Settings row, CacheDeviceService, the page's offline look-ups). */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    /**
     * Started fresh in setUp and stopped in tearDown; tests read its recorded requests and edit
     * its user entries to change what the service is served.
     */
    private StubServer server;
    /**
     * Counts CacheDeviceResult events on this test's bus; tapAndRun compares against the count
     * taken before its tap, so a second download in one test waits for its own event.
     */
    private final AtomicInteger results = new AtomicInteger();
    /**
     * Set only by download; tearDown winds it down only when a test opened Settings.
     */
    private ActivityController<SettingActivity> settings;
    /**
     * Overwritten on every tap, so tearDown destroys only the most recently built service.
     */
    private ServiceController<CacheDeviceService> service;

    @Before
    public void setUp() throws Exception {
        // a new bus for each test: screens that earlier tests in this JVM left open still listen on the old one
        java.lang.reflect.Field bus = RxBus.class.getDeclaredField("defaultInstance");
        // getDeclaredField plus setAccessible lets the static field be written whatever its access
        // modifier.
        bus.setAccessible(true);
        // Static field, so the receiver is null; writing null makes the next RxBus.getDefault()
        // build a new bus.
        bus.set(null, null);
        // Started before the subscription so the service and screens only ever see this test's
        // server.
        server = TestSupport.startServer();
        // Subscribing after the reset puts the counter on the new bus, not on one that screens
        // from earlier tests still hold.
        RxBus.getDefault().toObservable(CacheDeviceResult.class).subscribe(new RxBusSubscriber<CacheDeviceResult>() {
            @Override
            public void receive(CacheDeviceResult data) {
                results.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        // leaving Settings as Android does: its RxBus subscribers see a destroyed screen
        if (settings != null) {
            // Goes through pause and stop before destroy, the order Android uses, so the screen's
            // teardown code runs as on a device.
            settings.pause().stop().destroy();
        }
        if (service != null) {
            // Destroyed before the server stops, so the service does not go on calling a closed
            // server.
            service.destroy();
        }
        server.stop();
    }

    private static List<Record> rows(String table) {
        // A null selection returns every row of the table.
        return DBManager.getDBManager(TestSupport.app()).getRecords(table, null);
    }

    private static List<String> ids(List<Record> rows) {
        List<String> ids = new ArrayList<>();
        for (Record r : rows) {
            ids.add(r.getString("id"));
        }
        // Sorted so the assertions can compare against fixed id lists, whatever order the database
        // returns.
        java.util.Collections.sort(ids);
        return ids;
    }

    /** Demo opens Settings and taps the offline package row; the service Android starts runs to its result. */
    private SettingActivity download() {
        TestSupport.signIn(server, "demo");
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        View row = settings.get().findViewById(R.id.rl_download_offline);
        // The row is only shown after work done after sign-in, so the test waits up to 20 s before
        // tapping it.
        TestSupport.waitFor(() -> row.getVisibility() == View.VISIBLE, 20000);
        tapAndRun(settings.get());
        return settings.get();
    }

    private void tapAndRun(SettingActivity settings) {
        // The count is taken before the click, so the wait below cannot be met by an earlier
        // event.
        int before = results.get();
        settings.findViewById(R.id.rl_download_offline).performClick();
        // Robolectric records the start request but does not run the service; the test builds it
        // from exactly that intent.
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(CacheDeviceService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(CacheDeviceService.class, started).create().startCommand(0, 1);
        // The service's result arrives asynchronously; 20 s is the limit before waitFor gives up.
        TestSupport.waitFor(() -> results.get() > before, 20000);
        // Settings gets the same event and hides its loading dialog
        TestSupport.idle();
        TestSupport.waitFor(() -> !settings.loadingDialog.isShowing(), 20000);
    }

    @Test
    public void downloadFromSettingsFillsDeviceAndLocationTables() {
        // a row left from an earlier package goes when the row is tapped
        Record stale = new Record("device");
        // An id outside the package's ids, so its absence from the list below shows the table was
        // cleared first.
        stale.setValue("id", "9999");
        DBManager.getDBManager(TestSupport.app()).insert(stale);
        // Lower bound for the timestamp the download must write.
        long t0 = System.currentTimeMillis();

        SettingActivity settings = download();
        // the service went foreground with a non-zero id, an icon and a channel
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(shadowOf(service.get()).getLastForegroundNotificationId() != 0 && n.getSmallIcon() != null
                && settings.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()) != null);
        // the loading dialog showed cache_device and went away with cache_device_complete
        assertEquals(settings.getString(R.string.cache_device),
                ((TextView) settings.loadingDialog.findViewById(R.id.tv)).getText().toString());
        assertFalse(settings.loadingDialog.isShowing());
        assertEquals(settings.getString(R.string.cache_device_complete), ShadowToast.getTextOfLatestToast());
        // A value at or after t0 proves this download wrote the timestamp, not an earlier run.
        assertTrue(TestSupport.prefs().getLong("last_cache_device_time", 0) >= t0);

        // demo's only work group not granted all projects is 2001: projects 3001 and 3002, not 3003
        List<Record> devices = rows("device");
        assertEquals(Arrays.asList("4001", "4002", "4003", "4004", "4005", "4006", "4007", "4008"), ids(devices));
        // Each row's columns are copied from its stored json; deviceDescription is taken from the
        // json's description field.
        for (Record d : devices) {
            JsonObject json = JsonParser.parseString(d.getString("json")).getAsJsonObject();
            assertEquals(d.getString("id"), json.get("id").getAsString());
            assertEquals(d.getString("projId"), json.get("projId").getAsString());
            assertEquals(d.getString("locationId"), json.get("locationId").getAsString());
            assertEquals(d.getString("deviceDescription"), json.get("description").getAsString());
        }
        // Shows a device from the second project carries that project's id.
        assertEquals("3002", DBManager.getDBManager(TestSupport.app()).getRecord("device", "id = '4006'").getString("projId"));
        // locations: active ones only (5006 is inactive), with their parents
        List<Record> locations = rows("location");
        assertEquals(Arrays.asList("5001", "5002", "5003", "5004", "5005"), ids(locations));
        Record a1 = DBManager.getDBManager(TestSupport.app()).getRecord("location", "id = '5002'");
        assertEquals("5001", a1.getString("parentId"));
        assertEquals("3001", a1.getString("projId"));
        // The location's json keeps its description text as sent.
        assertEquals("A座-1层", JsonParser.parseString(a1.getString("json")).getAsJsonObject().get("description").getAsString());
        // each project's devices were paged until an empty page, then its locations
        List<String> requests = server.requests();
        // Four device page requests across the two projects, each project's last page being the
        // empty one that stops paging; one location request per project.
        assertEquals(4, requests.stream().filter(r -> r.contains("getAssetBriefVOListPage")).count());
        assertEquals(2, requests.stream().filter(r -> r.contains("/org/common/location/listPage")).count());

        // a staff member in no work group: the tables are emptied and the service ends at once
        server.user("demo").addProperty("userId", "1099");
        int asked = server.requests().size();
        tapAndRun(settings);
        assertTrue(rows("device").isEmpty() && rows("location").isEmpty());
        // The single staff structure look-up is the only request, so no device or location page is
        // asked for.
        assertEquals(Arrays.asList("GET /pa/common/staffStructure/listByStaffId"),
                server.requests().subList(asked, server.requests().size()));
        // The timestamp key is still present after the empty run.
        assertTrue(TestSupport.prefs().contains("last_cache_device_time"));
    }

    @Test
    public void versionOneDatabaseIsUpgradedAndAFailedDuplicateDeleteEndsItsTransaction() {
        // fmc.db as version 1 left it: h5_image without timeStamp, project and device without the later columns
        SQLiteDatabase old = TestSupport.app().openOrCreateDatabase("fmc.db", 0, null);
        old.execSQL("create table h5_image(_id INTEGER PRIMARY KEY autoincrement,ownerId TEXT,sync TEXT not null,ownerObject TEXT,imageUrl TEXT,isUpload TEXT,ownerType TEXT)");
        old.execSQL("create table project(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,json text)");
        old.execSQL("create table device(_id INTEGER PRIMARY KEY autoincrement,sync varchar(20) not null,id varchar(20) unique,json text)");
        // Version 1 marks the file as older than the schema DBManager expects.
        old.setVersion(1);
        old.close();
        DBManager db = DBManager.getDBManager(TestSupport.app());
        // compileStatement fails on a missing table or column, so compiling and closing each
        // statement proves the upgrade added them without running a query.
        for (String sql : new String[]{"select timeStamp from h5_image", "select videoLocalUrl from h5_videos",
                "select projId, locationId, deviceDescription from device", "select projId from location"}) {
            db.getDB().compileStatement(sql).close();
        }
        // grouping duplicates by a column the table lacks fails; the transaction still ends
        assertTrue(db.getRecords("device", null, true, "nosuch").isEmpty());
        // No transaction left open after the failed read.
        assertFalse(db.getDB().inTransaction());
    }

    @Test
    public void pageReadsDevicesLocationsAndScannedAssetFromPackage() {
        // The package has to exist before the page can look anything up offline.
        download();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.startLoginActivityForH5Home(caller);
        // startLoginActivityForH5Home records its start on the caller; H5Activity is built from
        // that intent as Android would start it.
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        FrameLayout frame = h5.findViewById(R.id.web_framlayout);
        // The first child of the frame is the page's WebView wrapper; its inner platform WebView
        // is the one Robolectric can shadow.
        android.webkit.WebView web = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) frame.getChildAt(0)).getView();
        // H5Activity registers the bridge under the name the page uses, "android".
        JsInterface js = (JsInterface) shadowOf(web).getJavascriptInterface("android");

        // Results reach the page as a javascript: URL that calls the named callback with a JSON
        // array, read back after the looper runs.
        js.getOfflineDevices("3001", "5002", "", "devs");
        TestSupport.idle();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:devs('[") && url.contains("\"4001\"") && url.contains("\"4002\"")
                && !url.contains("\"4003\""));
        // Text filter within project 3002: the two chiller devices match, FAN-01 does not.
        js.getOfflineDevices("3002", "", "冷水", "devs");
        TestSupport.idle();
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("\"CHL-01\"") && url.contains("\"CHL-02\"") && !url.contains("\"FAN-01\""));
        // A project outside the package gives an empty array, not an error.
        js.getOfflineDevices("3003", "", "Generator", "devs");
        TestSupport.idle();
        assertEquals("javascript:devs('[]')", shadowOf(web).getLastLoadedUrl());

        // Locations under 5001 come back without 5001 itself.
        js.getOfflineLocations("3001", "5001", "", "locs");
        TestSupport.idle();
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:locs('[") && url.contains("A座-1层") && url.contains("A座-地下1层")
                && !url.contains("\"id\":\"5001\""));
        // Text filter within project 3002 keeps 5005 and leaves out 5004.
        js.getOfflineLocations("3002", "", "机房", "locs");
        TestSupport.idle();
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("\"id\":\"5005\"") && !url.contains("\"id\":\"5004\""));

        // the asset scan answers with the cached device as assetInfo
        js.openScan("scanned");
        // openScan starts CaptureActivity; the test answers it with a scan result instead of
        // running the camera.
        Intent scan = shadowOf(h5).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text is a device id from the package.
        shadowOf(h5).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result", "4007"));
        TestSupport.idle();
        url = shadowOf(web).getLastLoadedUrl();
        // The callback gets the scanned id followed by ?assetInfo= and the cached device's JSON.
        assertTrue(url, url.startsWith("javascript:scanned('4007?assetInfo={") && url.contains("\"CHL-02\""));
    }

    @Test
    public void signingInAsAnotherUserEmptiesThePackage() {
        // Fills the package so that emptying it can be seen.
        download();
        assertFalse(rows("device").isEmpty());
        // Granted up front so LoginActivity does not stop to ask for them.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks demo as the last user, so the first sign-in below counts as the same user.
        TestSupport.prefs().edit().putString("last_login_name", "demo").commit();
        // Order matters: demo first keeps the package, then tom as a different user empties it.
        String[][] signIns = {{"demo", "demo123"}, {"tom", "Tom@2019"}};
        for (String[] who : signIns) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Login waits until the agreement data is stored before the fields are filled.
            TestSupport.waitFor(() -> PreferencesHelper.getData(AgreementBean.class) != null, 20000);
            ((EditText) login.findViewById(R.id.login_username)).setText(who[0]);
            ((EditText) login.findViewById(R.id.login_password)).setText(who[1]);
            login.findViewById(R.id.login_btn).performClick();
            // The screen finishing marks a completed sign-in.
            TestSupport.waitFor(() -> login.isFinishing(), 20000);
            assertEquals(who[0], TestSupport.prefs().getString("last_login_name", null));
            if (who[0].equals("demo")) {
                // the same user as last time keeps the package
                assertEquals(8, rows("device").size());
            }
        }
        // The package is emptied asynchronously after the other user's sign-in.
        TestSupport.waitFor(() -> rows("device").isEmpty() && rows("location").isEmpty(), 20000);
        TestSupport.waitFor(() -> !TestSupport.prefs().contains("last_cache_device_time"), 20000);
        // is_can_cache is read as 1 after the switch, with 0 as the default when the key is
        // missing.
        assertEquals(1, TestSupport.prefs().getInt("is_can_cache", 0));
    }
}
