/*
 * Robolectric tests that sign in against a StubServer with IS_GPS on, then drive LocationService
 * with simulated fixes and a shadowed Geocoder. They check what each fix leaves behind: the
 * LON_LAT_DESC preference, the RxBus events, the floating status window, the H5 GPS widget, the
 * exception dialog and a watermarked photo. setUp grants both location permissions, enables the
 * GPS provider, clears the shared address list and the static gpsGetFlag, and then records every
 * RxBus event by simple class name. Tests run the service through startGps and block in fix until
 * a description is stored. tearDown unsubscribes, destroys any service still held in gps and stops
 * the server.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.ImageEditActivity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.bean.H5UploadImage;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.h5.X5WebView;
import sdk.webview.fmc.com.fmcsdk.service.LocationService;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsExcDialog;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsView;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.app;
import static sdk.webview.fmc.com.fmcsdk.TestSupport.prefs;

/** GPS: LocationService, the floating status, the H5 GPS widget, the GPS-exception dialog, the photo watermark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = GpsTest.AddressGeocoder.class)
public class GpsTest {
    /** The geocoder answers the addresses set here. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * The list is static and shared by every test, so setUp clears it. When it is empty, each
         * lookup returns an empty list.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();

        /**
         * Reporting a geocoder as present lets any code that checks Geocoder.isPresent go on to
         * the address lookup.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the limit and returns the live list. An address added after
         * the service has started still shows up in its next lookup.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return ADDRESSES;
        }
    }

    private StubServer server;
    private ServiceController<LocationService> gps;
    /**
     * Holds the simple class name of every object sent on the default RxBus, in arrival order, so
     * tests can check for and count events such as GetGpsEvent.
     */
    private final List<String> events = new ArrayList<>();
    private Subscription subscription;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "demo");
        server.settings().addProperty("IS_GPS", "1");
        TestSupport.saveSettings(server);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddressGeocoder.ADDRESSES.clear();
        H5Activity.gpsGetFlag = false; // static: a fix in an earlier test would hide the time-out
        // Subscribing to Object.class makes the subscriber see every event type sent on the
        // default bus.
        subscription = RxBus.getDefault().toObservable(Object.class).subscribe(new RxBusSubscriber<Object>() {
            @Override
            public void receive(Object data) {
                events.add(data.getClass().getSimpleName());
            }
        });
    }

    @After
    public void tearDown() {
        subscription.unsubscribe();
        if (gps != null) {
            // A test that destroys the service itself sets gps to null, so the service is not
            // destroyed a second time here.
            gps.destroy();
        }
        server.stop();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /**
     * Replaces the shadowed process list with this app alone at the given importance, which makes
     * the app look like it is in the background or the foreground.
     */
    private static void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = importance;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The H5 home as sign-in opens it. */
    private static ActivityController<H5Activity> openHome() {
        // Going through loginSuccess yields the exact start intent for the home, so the home is
        // built with whatever extras sign-in put on it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.loginSuccess();
        return Robolectric.buildActivity(H5Activity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Runs LocationService for the intent sent (Robolectric only records startService). */
    private LocationService startGps(Intent sent) {
        // create runs before startCommand, as the system would do it; the arguments are flags 0
        // and start id 1.
        gps = Robolectric.buildService(LocationService.class, sent).create().startCommand(0, 1);
        return gps.get();
    }

    private static void address(String line) {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, line);
        AddressGeocoder.ADDRESSES.add(address);
    }

    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(locationManager()).simulateLocation(location);
        // Blocks for up to 20 s until the service has written a description, so callers can read
        // the preference at once. Any address meant to appear in it must be added before this
        // call.
        TestSupport.waitFor(() -> !prefs().getString("LON_LAT_DESC", "").isEmpty(), 20000);
    }

    private static long interval(String provider) {
        // Reads the interval of the first legacy request for the provider, and throws if no
        // request was registered for it.
        return shadowOf(locationManager()).getLegacyLocationRequests(provider).get(0).getIntervalMillis();
    }

    /** The floating status window (TYPE_SYSTEM_ALERT), or null. */
    private static View overlay() {
        // Searches every window view by window type, because the status window is added outside
        // any activity's view tree.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                return v;
            }
        }
        return null;
    }

    /** Whether the view shows all these strings. */
    private static boolean shows(View view, int... ids) {
        // Returns false at the first missing string; called with no ids, it returns true.
        List<String> texts = TestSupport.visibleTexts(view);
        for (int id : ids) {
            if (!texts.contains(app().getString(id))) {
                return false;
            }
        }
        return true;
    }

    private static WebView web(H5Activity home) {
        // The frame's first child is the X5WebView, and its getView gives the platform WebView
        // that Robolectric shadows.
        return (WebView) ((X5WebView) ((FrameLayout) home.findViewById(R.id.web_framlayout)).getChildAt(0)).getView();
    }

    /** The object H5Activity registers as "android" for the page. */
    private static JsInterface bridge(H5Activity home) {
        return (JsInterface) shadowOf(web(home)).getJavascriptInterface("android");
    }

    @Test
    public void locationServiceStoresEachFixAndShowsTheFloatingStatus() {
        ActivityController<H5Activity> home = openHome();
        // Robolectric only records the home's start request without running the service, so the
        // test checks the target class and then runs the service itself.
        Intent sent = shadowOf(home.get()).getNextStartedService();
        assertEquals(LocationService.class.getName(), sent.getComponent().getClassName());
        startGps(sent);
        // Both the GPS and the network provider must be polled every 30 s.
        assertEquals(30000, interval(LocationManager.GPS_PROVIDER));
        assertEquals(30000, interval(LocationManager.NETWORK_PROVIDER));
        assertTrue(shows(overlay(), R.string.lb_locating));

        address("上海市黄浦区中山东一路1号");
        fix(31.2304, 121.4737);
        // The stored description is JSON holding the longitude and latitude as strings and the
        // first address line as Position.
        assertEquals("{\"sLon\":\"121.4737\",\"sLat\":\"31.2304\",\"Position\":\"上海市黄浦区中山东一路1号\"}",
                prefs().getString("LON_LAT_DESC", ""));
        // The answer event can arrive after the preference is written, so the test waits for it
        // separately.
        TestSupport.waitFor(() -> events.contains("GetLongAndLatEvent"), 20000);
        assertTrue(events.contains("GetGpsSuccEvent"));
        assertTrue(shows(overlay(), R.string.gps_getting_result, R.string.icon_check));

        // in the background the status's timers stand still; back in front it hides 5 s later
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        home.pause().stop();
        // Ten idle seconds in the background must not remove the status window.
        idleMainLooper(10, TimeUnit.SECONDS);
        assertNotNull(overlay());
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        home.restart().resume();
        idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(overlay());
    }

    @Test
    public void withoutAddressThePositionIsTheCoordinatesAndLogoutOrDestroyStopsIt() {
        // Here the service is started directly, without the home, and gpsTime is passed as the
        // string "10".
        LocationService service = startGps(new Intent(app(), LocationService.class).putExtra("gpsTime", "10"));
        fix(39.9, 116.4);
        // With the geocoder list empty, Position falls back to longitude and latitude joined by a
        // comma.
        assertTrue(prefs().getString("LON_LAT_DESC", "").endsWith("\"Position\":\"116.4,39.9\"}"));

        H5UploadImage logout = new H5UploadImage(); // as PresionInfoActivity sends it on logout
        logout.setUploadImageType("LOGOUT_CLOSE_GPS");
        // Logout is signalled by an H5UploadImage of type LOGOUT_CLOSE_GPS, and the service is
        // expected to stop itself when it sees one.
        RxBus.getDefault().send(logout);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Robolectric only records stopSelf, so the test destroys the service itself and clears
        // gps to keep tearDown from destroying it twice.
        gps.destroy();
        gps = null;
        assertNull(overlay());
        // Destroying the service must remove the status window and unregister every location
        // listener.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void h5HomeShowsTheGpsWidgetUntilTheFix() {
        H5Activity home = openHome().get();
        // The widget is the frame's second child, placed after the web view.
        GetGpsView widget = (GetGpsView) ((FrameLayout) home.findViewById(R.id.web_framlayout)).getChildAt(1);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) widget.getLayoutParams()).gravity);
        assertEquals(Color.parseColor("#3F7FBF"),
                ((GradientDrawable) widget.findViewById(R.id.linear).getBackground()).getColor().getDefaultColor());
        assertTrue(shows(widget, R.string.lb_locating));
        idleMainLooper(5, TimeUnit.SECONDS); // collapsed: a drag keeps it so, a tap brings it back
        float collapsed = widget.getTranslationX();
        assertTrue(collapsed > 0);
        for (int dy : new int[]{200, 0}) {
            // Each pass sends a down at y 99 and an up dy pixels lower. A 200 px move counts as a
            // drag and keeps the collapsed offset, while a zero move is a tap that sets
            // translationX back to 0.
            widget.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 99, 0));
            widget.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 99 + dy, 0));
            assertEquals(dy > 0 ? collapsed : 0, widget.getTranslationX(), 0);
        }

        // The start request the home recorded is run here, so the widget reacts to a real fix.
        startGps(shadowOf(home).getNextStartedService());
        fix(31.2304, 121.4737);
        TestSupport.waitFor(() -> shows(widget, R.string.gps_getting_result, R.string.icon_check), 20000);
        idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds after showing success, the widget has removed itself from the frame.
        assertNull(widget.getParent());

        bridge(home).getLongAndLat("onGps");
        TestSupport.idle();
        // The answer is a javascript: URL that passes the stored description, unchanged, inside
        // single quotes.
        assertEquals("javascript:onGps('" + prefs().getString("LON_LAT_DESC", "") + "')", shadowOf(web(home)).getLastLoadedUrl());
    }

    @Test
    public void noFixIn30SecondsShowsTheGpsExceptionDialog() {
        server.settings().addProperty("TRAJECTORY_CYCLE", ""); // no cycle: the service's default
        TestSupport.saveSettings(server);
        H5Activity home = openHome().get();
        assertEquals(LocationService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // After 30 s with no fix, the home must have sent exactly one GetGpsEvent and shown the
        // exception dialog.
        idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, Collections.frequency(events, "GetGpsEvent"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GetGpsExcDialog);
        // The dialog's context wraps the home activity.
        assertEquals(home, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // The back key cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(shows(dialog.getWindow().getDecorView(), R.string.gps_exc_message, R.string.gps_exc_go_setting));
        // Confirm opens the system location settings and closes the dialog.
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageGpsAlertAnswersTheFlagAndTheEventIsSentOnce() {
        H5Activity home = openHome().get();
        // Before the time-out, the page's alert call is answered with false, and the dialog still
        // opens.
        bridge(home).gpsAnomalyAlert("onGpsExc");
        TestSupport.idle();
        assertEquals("javascript:onGpsExc(false)", shadowOf(web(home)).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GetGpsExcDialog && dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        // After 30 s the same call is answered with true, and the event count stays at one, so
        // this second alert sends no further GetGpsEvent.
        idleMainLooper(30, TimeUnit.SECONDS);
        bridge(home).gpsAnomalyAlert("onGpsExc");
        TestSupport.idle();
        assertEquals("javascript:onGpsExc(true)", shadowOf(web(home)).getLastLoadedUrl());
        assertEquals(1, Collections.frequency(events, "GetGpsEvent"));
    }

    /** The separate bands of rows holding watermark-orange pixels. */
    private static int orangeLines(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        int lines = 0;
        boolean before = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean orange = false;
            for (int x = 0; x < b.getWidth() && !orange; x++) {
                int p = b.getPixel(x, y);
                // A pixel counts as orange when red is above 200, green is within 50 of 128 and
                // blue is below 80. The grey background, with red at 136, never qualifies.
                orange = Color.red(p) > 200 && Math.abs(Color.green(p) - 128) < 50 && Color.blue(p) < 80;
            }
            // Only a row where orange starts after a plain row adds to the count, so a text line
            // several pixels tall counts once; rows orange, orange, plain, orange give 2.
            lines += orange && !before ? 1 : 0;
            before = orange;
        }
        return lines;
    }

    @Test
    public void editedPhotoCarriesThePositionAndTheTime() throws Exception {
        address("88 Bund Road");
        // The service runs on its own here, so its description is already in the preference before
        // the editor opens.
        startGps(new Intent(app(), LocationService.class));
        fix(31.2304, 121.4737);
        String path = ImageUtils.getH5ImagePath("edit.jpg", app());
        // A plain grey photo has no orange in it, so any orange found after editing comes from the
        // stamp.
        Bitmap photo = Bitmap.createBitmap(1440, 2400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(path);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        assertEquals(0, orangeLines(path));
        // as H5Activity opens the editor after a photo
        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class,
                new Intent(app(), ImageEditActivity.class).putExtra("imageName", "edit.jpg")).setup().get();
        TestSupport.screenshot(edit, "watermark"); // draws the screen: the PaintView stamps the photo
        // OK is expected to write the stamped image back over the same file.
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(2, orangeLines(path)); // the Position line over the time line
    }
}
