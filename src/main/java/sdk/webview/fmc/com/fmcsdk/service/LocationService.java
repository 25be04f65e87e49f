/*
 * Runs location updates on its own HandlerThread and turns each fix into a stored JSON string plus
 * bus events. onCreate prepares the LocationManager, a main-thread Handler, the thread and a
 * logout subscription. onStartCommand parses the period, creates the floating GetGps if none
 * exists, and registers the listener again. Each fix is reverse-geocoded and stored off the main
 * thread, and then onLocated runs on the main thread to update GetGps the first time and send two
 * events. The volatile destroyed flag stops both paths once onDestroy starts.
 */
package sdk.webview.fmc.com.fmcsdk.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.List;

import rx.Subscription;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.bean.GPSBean;
import sdk.webview.fmc.com.fmcsdk.bean.H5UploadImage;
import sdk.webview.fmc.com.fmcsdk.util.GsonUtil;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.fmcsdk.view.GetGps;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsSuccEvent;
import sdk.webview.fmc.com.fmcsdk.view.GetLongAndLatEvent;

/**
 * 定位服务（H5Activity 在 IS_GPS=="1" 时启动，extra "gpsTime" = 轨迹周期，单位秒）。
 * 每次定位把 GPSBean{sLon, sLat, Position} 的 JSON 存到 "LON_LAT_DESC"，并发 GetGpsSuccEvent、GetLongAndLatEvent；
 * 悬浮的 GetGps 显示“定位中”，第一次定位成功后显示“已定位”并自动隐藏。
 * 退出登录（RxBus H5UploadImage "LOGOUT_CLOSE_GPS"）时停止。
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";
    /**
     * Period in seconds, used when gpsTime is missing, unparsable, zero or negative.
     */
    private static final int DEFAULT_GPS_TIME = 30;

    /**
     * BaseActivity 在前后台切换时暂停/恢复它的计时器
     */
    public static GetGps getGps;

    private LocationManager locationManager;
    private HandlerThread locationThread;
    private Handler mainHandler;
    private Subscription logoutSubscription;
    /**
     * volatile because the location thread reads it while onDestroy, which runs on the main
     * thread, sets it.
     */
    private volatile boolean destroyed;
    /**
     * Read and written only in onLocated on the main thread, so the first-fix text change happens
     * once per service instance.
     */
    private boolean located;

    /**
     * Callbacks arrive on locationThread's looper, which requestUpdates passes in, and the
     * provider status callbacks do nothing.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // 在定位线程：反地理编码可能要联网，不放在主线程
            saveLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        locationThread = new HandlerThread("LocationService");
        locationThread.start();
        // The subscription lasts until onDestroy. A logout event with that type string calls
        // stopSelf, which leads to onDestroy.
        logoutSubscription = RxBus.getDefault()
                .toObservable(H5UploadImage.class)
                .subscribe(new RxBusSubscriber<H5UploadImage>() {
                    @Override
                    public void receive(H5UploadImage data) {
                        if ("LOGOUT_CLOSE_GPS".equals(data.getUploadImageType())) {
                            stopSelf();
                        }
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated the same as a missing extra.
        int gpsTime = parseGpsTime(intent == null ? null : intent.getStringExtra("gpsTime"));
        XLog.d(TAG, "onStartCommand: gpsTime " + gpsTime);
        showGetGps();
        // Seconds become milliseconds for minTime, so "15" gives 15000. A later start replaces the
        // earlier registration.
        requestLocation(gpsTime * 1000L);
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again.
        return START_NOT_STICKY;
    }

    private static int parseGpsTime(String gpsTime) {
        if (TextUtils.isEmpty(gpsTime)) {
            return DEFAULT_GPS_TIME;
        }
        try {
            // For example, " 45 " gives 45, "0" or "-5" give 30, and "abc" gives 30 through the
            // catch.
            int seconds = Integer.parseInt(gpsTime.trim());
            return seconds > 0 ? seconds : DEFAULT_GPS_TIME;
        } catch (NumberFormatException e) {
            return DEFAULT_GPS_TIME;
        }
    }

    /**
     * 悬浮窗（TYPE_SYSTEM_ALERT）需要悬浮窗权限，没有权限时 addView 抛异常，就不显示
     */
    private void showGetGps() {
        // An existing floating view is kept, so repeated start commands share one.
        if (getGps != null) {
            return;
        }
        try {
            getGps = new GetGps(getApplicationContext());
        } catch (Exception e) {
            XLog.d(TAG, "showGetGps: " + e.getMessage());
            // Left null on failure, so onLocated skips the first-fix update and the next start
            // command tries again.
            getGps = null;
        }
    }

    private void requestLocation(long minTime) {
        if (locationManager == null) {
            return;
        }
        // Removing the listener first prevents a double registration when onStartCommand runs
        // again with a new period.
        locationManager.removeUpdates(locationListener);
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // GPS needs the fine permission, while the network provider accepts either. With only
        // coarse granted, only network updates are requested, and with neither, none are.
        if (fine) {
            requestUpdates(LocationManager.GPS_PROVIDER, minTime);
        }
        if (fine || coarse) {
            requestUpdates(LocationManager.NETWORK_PROVIDER, minTime);
        }
    }

    private void requestUpdates(String provider, long minTime) {
        try {
            // minDistance 0 limits updates by time only, and passing the thread's looper makes
            // onLocationChanged run there instead of on the main thread.
            locationManager.requestLocationUpdates(provider, minTime, 0, locationListener, locationThread.getLooper());
        } catch (SecurityException e) {
            // A permission revoked between the check and this call ends up here and is only
            // logged.
            XLog.d(TAG, "requestUpdates " + provider + ": " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // 设备没有这个定位源
            XLog.d(TAG, "requestUpdates " + provider + ": " + e.getMessage());
        }
    }

    private void saveLocation(Location location) {
        // Guards fixes that were already queued on the location thread when the service stopped.
        if (destroyed || location == null) {
            return;
        }
        GPSBean gpsBean = new GPSBean();
        gpsBean.sLon = String.valueOf(location.getLongitude());
        gpsBean.sLat = String.valueOf(location.getLatitude());
        String position = getAddressLine(location);
        // Without an address, Position falls back to longitude then latitude joined by a comma,
        // for example 10.5,20.25.
        gpsBean.Position = TextUtils.isEmpty(position) ? gpsBean.sLon + "," + gpsBean.sLat : position;
        String json = GsonUtil.getGsonInstance().toJson(gpsBean);
        XLog.d(TAG, "LON_LAT_DESC: " + json);
        // Each fix overwrites the same key, so only the latest location is kept.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LON_LAT_DESC", json).apply();
        // removeCallbacksAndMessages in onDestroy drops posts that have not run yet, and destroyed
        // covers the rest.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onLocated();
            }
        });
    }

    private String getAddressLine(Location location) {
        // With no geocoder backend, an empty result or any exception, the method returns null and
        // saveLocation uses the coordinates.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Asks for at most one address and uses its first line.
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            XLog.d(TAG, "getAddressLine: " + e.getMessage());
        }
        return null;
    }

    /**
     * 主线程：RxBus 同步投递，H5Activity 的接收方直接改界面
     */
    private void onLocated() {
        if (destroyed) {
            return;
        }
        // located flips only once, so the floating text changes on the first fix while both events
        // are sent on every fix.
        if (!located && getGps != null) {
            located = true;
            getGps.setPcText(R.string.gps_getting_result);
            getGps.setTextAndHide(R.string.icon_check);
        }
        RxBus.getDefault().send(new GetGpsSuccEvent());
        RxBus.getDefault().send(new GetLongAndLatEvent());
    }

    @Override
    public void onDestroy() {
        // Set first so any queued saveLocation or onLocated that still runs returns early.
        destroyed = true;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // The listener is removed just before, so no new fixes are queued on the thread that quit
        // stops.
        locationThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
        // Clearing the static field lets a later service instance create a new floating view.
        if (getGps != null) {
            getGps.setDestroy();
            getGps = null;
        }
        if (logoutSubscription != null) {
            // Ends the bus subscription made in onCreate, so the stopped service no longer reacts
            // to logout events.
            logoutSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
