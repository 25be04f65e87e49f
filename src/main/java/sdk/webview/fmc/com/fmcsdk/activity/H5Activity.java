/*
 * Hosts a web page in an X5 web view and acts as the native side of its JavaScript bridge.
 * JsInterface calls the HtmlInterface methods here, which store the page's callback function name
 * in a field and post a message to the main-thread handler. The handler's switch then calls that
 * function through a javascript: URL with the result. Camera, album, scan, NFC and video flows
 * leave through startActivityForResult or RxBus and come back through onActivityResult or RxBus
 * subscribers before they reach the same handler. Failed or offline photo and video results are
 * kept in the local h5_image and h5_videos tables. Network, Wi-Fi and signal listeners, registered
 * when the UI is built and undone in onNewIntent and onDestroy, tell the page about online and
 * offline changes.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.WebView;
import com.tendcloud.dot.DotOnclickListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.bean.DeviceBean;
import sdk.webview.fmc.com.fmcsdk.bean.NFCResult;
import sdk.webview.fmc.com.fmcsdk.bean.PhotoUploadBean;
import sdk.webview.fmc.com.fmcsdk.bean.RecordError;
import sdk.webview.fmc.com.fmcsdk.bean.ReportSelectLocBean;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.UploadVideDataBean;
import sdk.webview.fmc.com.fmcsdk.camera.BitmapUtils;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.h5.H5Presenter;
import sdk.webview.fmc.com.fmcsdk.h5.H5View;
import sdk.webview.fmc.com.fmcsdk.h5.H5WebViewClient;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.h5.X5WebView;
import sdk.webview.fmc.com.fmcsdk.service.LocationService;
import sdk.webview.fmc.com.fmcsdk.service.UploadImageService;
import sdk.webview.fmc.com.fmcsdk.util.CheckUtil;
import sdk.webview.fmc.com.fmcsdk.util.DateUtil;
import sdk.webview.fmc.com.fmcsdk.util.DownloadFileManager;
import sdk.webview.fmc.com.fmcsdk.util.FileUtil;
import sdk.webview.fmc.com.fmcsdk.util.GsonUtil;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.JpushUtils;
import sdk.webview.fmc.com.fmcsdk.util.NetworkUtils;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.fmcsdk.view.AvatarSelectDialog;
import sdk.webview.fmc.com.fmcsdk.view.ChangePasswordDialog;
import sdk.webview.fmc.com.fmcsdk.view.GPSCustomDialog;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsEvent;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsSuccEvent;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsView;
import sdk.webview.fmc.com.fmcsdk.view.GetLongAndLatEvent;
import sdk.webview.fmc.com.fmcsdk.view.ScreenSaver;
import sdk.webview.fmc.com.fmcsdk.view.ShowMediaDialog;

/**
 * H5活动
 */
public class H5Activity extends BaseActivity<H5View, H5Presenter> implements H5WebViewClient.OnReceivedErrorListener, JsInterface.HtmlInterface, H5View {
    /**
     * Created in initWebViewSetting, not taken from the layout. Handler cases that call it without
     * a null check rely on MSG_INIT_UI having been handled first.
     */
    private X5WebView webView;
    Button btSave;
    Button btSearch;
    FrameLayout webFramlayout;
    TitleBar titlebar;
    LinearLayout llSearch;
    EditText edittextSearch;
    /**
     * Each *Callback field holds the name of a page-side JavaScript function. The bridge method
     * stores it, and a handler case later builds javascript:name('result') from it. A second call
     * of the same kind before the handler runs replaces the pending name.
     */
    private String scanCallback;
    private String takePicCallback;
    private String takePhotoOkCallback;
    private String getAccessTokenCallback;
    private String networkMode = "0";//正常模式0,单机模式1

    private String h5Url;
    private String takePhotoType = "1";//拍照状态 1:base64返回,2:上传
    private String imageName = "";
    private int gprsDbm;//2g3g信号强度
    private int asu;
    private int wifiStrength;//wifi信号强度
    private int wifilevel;
    private boolean isGPSOpen;
    private SQLiteDatabase db;
    private String saveH5DataToLocalCallBack;
    private String getH5DataForLocalCallback;
    private String gpsCallback;
    private String nfcCallback;
    private String isH5Home;
    private String title = "";
    private String ownerObject;
    private String ownerId;
    private String ownerType;
    private String offlineIsUploadImage = "true";
    private String isMeterPhoto = "false";//默认不是水表拍照--true:水表拍照
    private TelephonyManager telephonyManager;
    private PhoneStateListener myPhoneListener;
    private ChangePasswordDialog changePasswordDialog;
    /**
     * Starts true and is set false by mConnectivityChanged on a disconnect. That receiver sends
     * NETWORK_ONLINE for a newly connected type only while this is false.
     */
    private boolean isConnect = true;
    private String isHaveOfflineCallback;
    private String offlineDevicesCallback;
    private String offlineLocationsCallback;
    private Intent uploadImageIntent;
    private Intent gpsIntent;
    private Intent foregroundIntent;
    private String offlineDevicesDescription;
    private String offlineDevicesProjId;
    private String offlineDevicesLocationId;
    private String offlineLocationsDescription;
    private String offlineLocationsProjId;
    private String offlineLocationsParentId;
    private String recordVideoCallback;
    private GetGpsView getGpsView;
    private String wifiCallback;
    private String connectType = "MOBILE";//默认为移动网络
    private boolean mobileSignalStrongFlag = false;
    private boolean mobileSignalWeakFlag = true;
    private boolean wifiSignalStrongFlag = false;
    private boolean wifiSignalWeakFlag = true;
    private String currentLanguageCallback;
    /**
     * Set by the page through initCallback. INIT_CALLBACK_HTMLT_RESULT shows the reload dialog
     * only while this still equals "false", which is its value until the page reports something
     * else.
     */
    private String initHtmleCallbackResult = "false";
    private boolean signalRecovery;
    /**
     * Filled by the phone listener through a reflected getLevel call. It stays at 4 until the
     * first call succeeds.
     */
    private int signalLevel = 4;
    private ScreenSaver screenSaver;
    /**
     * Static and volatile, so every instance of this activity shares it and it is seen across
     * threads. notifyGps sets it on a GetGpsSuccEvent, and the ScreenSaver timeout reads it so
     * that no GPS exception is raised after a success.
     */
    public static volatile boolean gpsGetFlag = false;
    private String gpsExcCallback;
    /**
     * Static, so it is shared by every instance. It is set true when a location request had to
     * wait for GetLongAndLatEvent because the stored location text was empty.
     */
    public static boolean getLongAndLatFlag = false;
    private final CompositeSubscription subscriptions = new CompositeSubscription();//RxBus订阅,onDestroy时取消

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before init, because init reads h5_url, h5_title and hideH5Header
        // from getIntent(). Without it the previous page's extras would be used again.
        setIntent(intent);
        XLog.i("onNewIntent", this);
        //init按新intent再建页面前,先放掉上一次建的web view、广播、信号监听和订阅
        webFramlayout.removeAllViews();
        unregisterReceiver(mConnectivityChanged);
        unregisterReceiver(wifiConnectivityChanged);
        telephonyManager.listen(myPhoneListener, PhoneStateListener.LISTEN_NONE);
        // clear() unsubscribes the current RxBus subscriptions but keeps the composite usable, so
        // the ones init adds again are accepted. onDestroy calls unsubscribe() instead, after
        // which anything added is unsubscribed at once.
        subscriptions.clear();
        // Passing null skips the imageName restore, so the name of a photo already in progress is
        // kept as it is.
        init(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_h5;
    }


    /**
     * Builds the screen in two stages. This method does the synchronous set-up (standard-mode
     * services, intent extras, window flags) and then posts MSG_INIT_UI. The handler case for that
     * message creates the web view and registers the network listeners once the current call has
     * returned.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        findview();
        //标准模式(非SDK)
        if (standard) {
            //是否打开GPS
            SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
            if (systemSetting != null) {
                SystemSetting.RecordBean record = systemSetting.getRecord();
                if (record != null) {
                    String is_gps = record.getIS_GPS();
                    if (!TextUtils.isEmpty(is_gps)) {
                        if (is_gps.equals("1")) {
                            // The location service starts only when the saved system setting has
                            // IS_GPS "1". TRAJECTORY_CYCLE, when present, is passed on as gpsTime.
                            // isGPSOpen tells onDestroy whether to stop the service.
                            gpsIntent = new Intent(getApplicationContext(), LocationService.class);
                            if (!TextUtils.isEmpty(record.getTRAJECTORY_CYCLE())) {
                                gpsIntent.putExtra("gpsTime", record.getTRAJECTORY_CYCLE());
                            }
                            startService(gpsIntent);
                            isGPSOpen = true;

                        }
                    }
                }
            }

            // Started on every standard-mode init. onDestroy stops it through this same intent
            // object.
            uploadImageIntent = new Intent(getApplicationContext(), UploadImageService.class);
            startService(uploadImageIntent);

            new JpushUtils().startPush(this);
            //版本检测
            presenter.checkAppVersion(this);
            //每日登录
            String dailyLoginTime = sharedPrefs.getString("login_time", "");
            XLog.i("当前时间1：" + dailyLoginTime);
            // dailyLoginTime is reported when no date is stored or the stored one differs from
            // DateUtil.getCurrentDate(). A second start on a day whose date is already stored
            // skips the call.
            if (TextUtils.isEmpty(dailyLoginTime)) {
                presenter.dailyLoginTime();
            } else {
                if (!dailyLoginTime.equals(DateUtil.getCurrentDate())) {
                    presenter.dailyLoginTime();
                }
            }
            //同意或拒绝保护条款
            sharedPrefs.edit().putBoolean("LOOK_AGREEMENT", false).apply();
            //修改密码
            String psdModifiy = sharedPrefs.getString("PSD_MODIFIY", "0");
            //修改密码
            if (psdModifiy.equals("1")) {
                // PSD_MODIFIY "1" opens the forced password dialog. modifyPasswordSuccess writes
                // "0" back, so the next init does not open it again.
                modifiyPassword();
            }

        }
        // imageName is restored here so that a camera or editor result arriving after the activity
        // was recreated still refers to the file named in nativeTakePhoto. onSaveInstanceState
        // writes it.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("imageName");
        }

        boolean hideH5Header = getIntent().getBooleanExtra("hideH5Header", false);
        title = getIntent().getStringExtra("h5_title");
        h5Url = getIntent().getStringExtra("h5_url");
        // The title bar is shown with h5_title when hideH5Header is true and hidden when it is
        // false or absent.
        if (hideH5Header) {
            titlebar.setVisibility(View.VISIBLE);
            titlebar.setTitle(title);
        } else {
            titlebar.setVisibility(View.GONE);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {
            // Build.VERSION.SDK is a string. If parsing it throws, the exception is only printed
            // and the hardware-acceleration flag is not set.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 10 ms delay lets init return before the web view is created. Everything that needs
        // webView waits for the MSG_INIT_UI case.
        handler.sendEmptyMessageDelayed(MSG_INIT_UI, 10);

        // Adds the NFC and record-error subscriptions. Because onNewIntent clears the composite
        // before calling init, they are added again for each new intent.
        receiveNfcResult();
        // SDK mode starts none of the services above; it only asks for runtime permissions.
        if (!standard) {
            applyPermissionsForSdk();
        }
    }

    /**
     * Order matters: applyPermissionsForSdk checks entries 0 to 3 by index.
     */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    //判断权限
    private void applyPermissionsForSdk() {
        // Before API 23, permissions are granted at install time, so nothing is checked. When any
        // of the first four entries is missing, all five are requested with code 321, and
        // onRequestPermissionsResult takes no action for that code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storageCheck = ContextCompat.checkSelfPermission(getApplicationContext(), permissions[0]);
            int phoneStateCheck = ContextCompat.checkSelfPermission(getApplicationContext(), permissions[1]);
            int cameraCheck = ContextCompat.checkSelfPermission(getApplicationContext(), permissions[2]);
            int coarseLocationCheck = ContextCompat.checkSelfPermission(getApplicationContext(), permissions[3]);

            if (storageCheck != PackageManager.PERMISSION_GRANTED || phoneStateCheck != PackageManager.PERMISSION_GRANTED
                    || cameraCheck != PackageManager.PERMISSION_GRANTED || coarseLocationCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 321);
            }
        }
    }

    /**
     * 修改密码
     */
    private void modifiyPassword() {
        // forcePasswordChange(true) is applied after show(). Confirm passes the three texts to the
        // presenter. Cancel hands off to Utility.startLoginActivityOrClearData instead of
        // returning to the page.
        changePasswordDialog = new ChangePasswordDialog(this);
        changePasswordDialog.show();
        changePasswordDialog.forcePasswordChange(true);
        changePasswordDialog.setClicklistener(new ChangePasswordDialog.ClickListenerInterface() {
            @Override
            public void doConfirm(String initialPassword, String newPassword, String againPassword) {
                presenter.modifyPassword(initialPassword, newPassword, againPassword);
            }

            @Override
            public void doCancel() {
                Utility.startLoginActivityOrClearData(H5Activity.this);
            }
        });
    }

    @Override
    public void modifyPasswordSuccess() {
        // Clearing the flag is what stops init from forcing the dialog on the next start. The
        // dialog is dismissed only if it was created in this instance.
        sharedPrefs.edit().putString("PSD_MODIFIY", "0").apply();
        if (changePasswordDialog != null) {
            changePasswordDialog.dismiss();
        }
    }


    //动态权限申请
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 and 2 are handled. A single denied permission shows the toast and stops,
        // and an empty grantResults (an interrupted request) does nothing. Code 2 comes from
        // applyPermissions and the album dialog's camera choice, so the photo is taken after the
        // grant. Code 1 comes from the media overload of takePhoto and does not reopen the media
        // dialog.
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "权限被拒绝将无法调用相机", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                //拍照请求(2)得到授权后接着拍照
                if (requestCode == 2) {
                    nativeTakePhoto();
                }
            }
        }
    }


    /**
     * GetGpsSuccEvent事件的处理
     **/
    private void notifyGps() {
        // Acts only while the GPS view exists. It sets the static gpsGetFlag and shows the success
        // text. It then sets gpsExcFlag before stopping the 30 s ScreenSaver, so neither the
        // timeout nor GET_LOCATION_EXC raises a GetGpsEvent afterwards.
        subscriptions.add(RxBus.getDefault()
                .toObservable(GetGpsSuccEvent.class)
                .subscribe(new RxBusSubscriber<GetGpsSuccEvent>() {
                    @Override
                    public void receive(GetGpsSuccEvent data) {
                        if (getGpsView != null) {
                            gpsGetFlag = true;
                            getGpsView.setPcText(R.string.gps_getting_result);
                            getGpsView.setTextAndHide(R.string.icon_check);

                            if (!gpsExcFlag) {
                                gpsExcFlag = true;
                                if (screenSaver != null) {
                                    screenSaver.stop();
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * Runs from MSG_INIT_UI. The web view is added to the frame before the GPS view, so the GPS
     * view is drawn on top of it. The client, the chrome client and the "android" bridge object
     * are all set before any loadUrl, so the first page already has the bridge.
     */
    private void initWebViewSetting() {
        //初始化X5内核
        webView = new X5WebView(this, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webFramlayout.addView(webView, params);
        addGpsViewByOption();
        webView.setWebViewClient(new H5WebViewClient(webView, this, context));
        //加载完成后显示网络图片
        webView.setWebChromeClient(new WebChromeClient());
        //Android中JavaScript交互的桥梁
        webView.addJavascriptInterface(new JsInterface(this, this), "android");

        //html5环境检测地址
        if (title.equals("输入测试地址")) {
            // Test-address mode is chosen by a fixed page title. The search button loads whatever
            // text is typed, and the save button stores non-empty text under h5_test.
            llSearch.setVisibility(View.VISIBLE);
            btSearch.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl(getText(edittextSearch));
                }
            }));

            btSave.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(getText(edittextSearch))) {
                        sharedPrefs.edit().putString("h5_test", getText(edittextSearch)).apply();
                    }
                }
            }));
        } else {

            XLog.i(h5Url);
            // With open_start_mode on, &isdebug=true is appended as plain text, which assumes
            // h5Url already has a query part. For example, ?a=1 becomes ?a=1&isdebug=true.
            if (sharedPrefs.getBoolean("open_start_mode", false)) {
                XLog.d("bingbing", "initWebViewSetting:h5Url " + h5Url);
                webView.loadUrl(h5Url + "&isdebug=true");
            } else {
                XLog.d("bingbing", "initWebViewSetting:h5Url11 " + h5Url);
                webView.loadUrl(h5Url);
            }
            // Resets networkMode to "0" and queues NETWORK_ONLINE, which the handler delivers to
            // the page after this method returns.
            setNetworkMode("0");
        }

        // Subscribed after the GPS view is added. notifyGps ignores events while getGpsView is
        // null, for example when a stored position skipped the view.
        notifyGps();

    }

    /**
     * 设置是否显示GPS定位view
     */
    private void addGpsViewByOption() {
        // Uses the same IS_GPS "1" test as init, but runs in both standard and SDK mode because it
        // is called from initWebViewSetting.
        SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
        if (systemSetting != null) {
            SystemSetting.RecordBean record = systemSetting.getRecord();
            if (record != null) {
                String is_gps = record.getIS_GPS();
                if (!TextUtils.isEmpty(is_gps)) {
                    if (is_gps.equals("1")) {
                        addGpsView();
                    }
                }
            }
        }
    }

    private void addGpsView() {
        // A non-empty LON_LAT_DESC means a position is already stored. In that case neither the
        // progress view nor the timeout is created, and getGpsView and screenSaver stay null.
        String gpsStr = sharedPrefs.getString("LON_LAT_DESC", "");
        if (!TextUtils.isEmpty(gpsStr)) {
            return;
        }
        getGpsView = new GetGpsView(this);
        // The view removes itself through this listener. Clearing getGpsView afterwards makes
        // notifyGps ignore later success events.
        getGpsView.setRemoveListener(new GetGpsView.RemoveListener() {
            @Override
            public void remove() {
                if (webFramlayout != null && getGpsView != null) {
                    webFramlayout.removeView(getGpsView);
                    getGpsView = null;
                }
            }
        });

        SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
        if (systemSetting != null) {
            SystemSetting.RecordBean record = systemSetting.getRecord();
            if (record != null) {
                String mobile_font_color = record.getMOBILE_FONT_COLOR();
                if (!TextUtils.isEmpty(mobile_font_color)) {
                    getGpsView.setDialogBackgroud(Color.parseColor(mobile_font_color));
                }
            }
        }
        // The view sits at the bottom right, 50 dp above the bottom edge, a quarter of the screen
        // wide and a sixteenth high. On a 1080×1920 screen that is 270×120 px. The MATCH_PARENT
        // size given to the constructor is overwritten by these values.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.bottomMargin = GetGpsView.dp2px(50, displayMetrics);
        params.width = displayMetrics.widthPixels / 4;
        params.height = displayMetrics.heightPixels / 16;
        webFramlayout.addView(getGpsView, params);

        // After 30 000 ms with neither a success nor an earlier exception, the timeout sets
        // gpsExcFlag and broadcasts GetGpsEvent once. The timer stops itself either way.
        screenSaver = new ScreenSaver(30 * 1000);
        screenSaver.setOnTimeOutListener(new ScreenSaver.OnTimeOutListener() {
            @Override
            public void onTimeOut(ScreenSaver screensaver) {
                if (!gpsGetFlag && !gpsExcFlag) {
                    gpsExcFlag = true;
                    RxBus.getDefault().send(new GetGpsEvent());
                }
                screensaver.stop();
            }
        });
        screenSaver.start();
    }

    /**
     * Counts the NETWORK_ONLINE messages handled; it is used only in the log line.
     */
    int onlineNotifyCount = 0;

    @Override
    public void onreceivedSuccess(String url) {
        // clearLocalStorage works as a one-shot flag: the CLEAR_STORAGE case calls the page's
        // clearCacheForApp and then writes the flag back to false.
        boolean isClear = sharedPrefs.getBoolean("clearLocalStorage", false);
        if (isClear) {
            handler.sendEmptyMessage(CLEAR_STORAGE);
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Every reported load error goes to INIT_CALLBACK_HTMLT_RESULT. The reload dialog appears
        // only if the page never called initCallback with a value other than "false".
        handler.sendEmptyMessage(INIT_CALLBACK_HTMLT_RESULT);
    }

    // 调用相机拍照
    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, final String takePicCallback) {
        // Every takePhoto overload first copies its arguments into fields, because the result
        // arrives later in onActivityResult and the handler reads takePhotoType, takePicCallback
        // and the owner fields from there. On API 23+ applyPermissions either asks with code 2 or
        // goes straight to the camera.
        XLog.d("bingbingH5", "takePhoto:1 ");
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyPermissions();
        } else {
            nativeTakePhoto();
        }
    }

    /**
     * Also sets offlineIsUploadImage. In uploadImgForClientOnError, that value decides whether a
     * failed upload is kept in h5_image for later or handed to Utility.deleteH5ImageNotUpload.
     */
    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, final String takePicCallback, String offlineIsUploadImage) {
        XLog.d("bingbingH5", "takePhoto:2 ");
        this.offlineIsUploadImage = offlineIsUploadImage;
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyPermissions();
        } else {
            nativeTakePhoto();
        }
    }

    /**
     * Adds takePhotoOkCallback. Once the user saves in the editor, it is called with the thumbnail
     * before handleTakePic reports through takePicCallback.
     */
    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback) {
        XLog.d("bingbingH5", "takePhoto:3 ");
        this.offlineIsUploadImage = offlineIsUploadImage;
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.takePhotoOkCallback = takePhotoOkCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applyPermissions();
        } else {
            nativeTakePhoto();
        }
    }


    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum) {
        this.offlineIsUploadImage = offlineIsUploadImage;
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.takePhotoOkCallback = takePhotoOkCallback;
        XLog.d("bingbingH5", "takePhoto:4 " + offlineIsUploadImage);
        XLog.d("bingbingH5", "takePhoto:4 " + type);
        XLog.d("bingbingH5", "takePhoto:4 " + takePicCallback);
        XLog.d("bingbingH5", "takePhoto:4 " + ownerObject);
        XLog.d("bingbingH5", "takePhoto:4 " + ownerId);
        XLog.d("bingbingH5", "takePhoto:4 " + ownerType);
        XLog.d("bingbingH5", "takePhoto:4 " + takePhotoOkCallback);
        // openAlbum "1" first offers camera or album; any other value goes straight to the camera
        // path. openAlbum must not be null here, since equals is called on it.
        if (openAlbum.equals("1")) {
            showAlbumDialog();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                applyPermissions();
            } else {
                nativeTakePhoto();
            }
        }
    }

    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String isMeterPhoto) {
        this.offlineIsUploadImage = offlineIsUploadImage;
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.takePhotoOkCallback = takePhotoOkCallback;
        // isMeterPhoto "true" makes nativeTakePhoto pass 1 to the camera and sends the camera
        // result to ImageSureActivity instead of the editor.
        this.isMeterPhoto = isMeterPhoto;
        if (openAlbum.equals("1")) {
            showAlbumDialog();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                applyPermissions();
            } else {
                nativeTakePhoto();
            }
        }
    }

    /**
     * Opens ShowMediaDialog for both photos and videos. Its permission list includes RECORD_AUDIO
     * and is requested with code 1. When nothing is missing, or below API 23, the dialog opens at
     * once.
     */
    @Override
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String recordVideoCallback, String openRecordVideo, String openVideoAlbum) {
        XLog.d("bingbingH5", "takePhoto:5 ");
        this.offlineIsUploadImage = offlineIsUploadImage;
        takePhotoType = type;
        this.takePicCallback = takePicCallback;
        this.ownerObject = ownerObject;
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.takePhotoOkCallback = takePhotoOkCallback;
        this.recordVideoCallback = recordVideoCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissionLists = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionLists.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissionLists.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionLists.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissionLists.add(Manifest.permission.RECORD_AUDIO);
                }
                if (!permissionLists.isEmpty()) {
                    ActivityCompat.requestPermissions(this, permissionLists.toArray(new String[permissionLists.size()]), 1);
                } else {
                    selectMedia(openAlbum, openRecordVideo, openVideoAlbum);
                }
            }

        } else {
            selectMedia(openAlbum, openRecordVideo, openVideoAlbum);
        }

    }

    /**
     * Each choice starts its target and then dismisses the dialog. Photo results return under
     * TAKEPIC_H5 or OPEN_ABLUM, and video results under RECORDVIDEO_H5 or ABLUM_VIDEO, all in
     * onActivityResult. The three flags are passed to the dialog unchanged.
     */
    private void selectMedia(String openAlbum, String openRecordVideo, String openVideoAlbum) {
        ShowMediaDialog showMediaDialog = new ShowMediaDialog(H5Activity.this, openAlbum, openRecordVideo, openVideoAlbum);
        showMediaDialog.setClicklistener(new ShowMediaDialog.ClickListenerInterface() {
            @Override
            public void takePhoto() {
                nativeTakePhoto();
                showMediaDialog.dismiss();
            }

            @Override
            public void selectAlubm() {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, OPEN_ABLUM);
                showMediaDialog.dismiss();

            }

            @Override
            public void recordVideo() {
                Intent intent = new Intent();
                intent.setClass(H5Activity.this, RecordVideoActivity.class);
                startActivityForResult(intent, RECORDVIDEO_H5);
                showMediaDialog.dismiss();
            }

            @Override
            public void selectVideo() {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, ABLUM_VIDEO);
                showMediaDialog.dismiss();
            }
        });
        showMediaDialog.show();
    }

    /**
     * 是否选择相册
     */
    private void showAlbumDialog() {
        // The camera choice repeats the permission check with request code 2, so after a grant
        // onRequestPermissionsResult calls nativeTakePhoto. The album choice does no check here
        // and returns under OPEN_ABLUM.
        final AvatarSelectDialog avatarSelectDialog = new AvatarSelectDialog(this);
        avatarSelectDialog.show();
        avatarSelectDialog.setClicklistener(new AvatarSelectDialog.ClickListenerInterface() {
            @Override
            public void takePhoto() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissionLists = new ArrayList<>();
                    if (ContextCompat.checkSelfPermission(H5Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionLists.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(H5Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissionLists.add(Manifest.permission.CAMERA);
                    }
                    if (ContextCompat.checkSelfPermission(H5Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionLists.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(H5Activity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionLists.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (!permissionLists.isEmpty()) {
                        ActivityCompat.requestPermissions(H5Activity.this, permissionLists.toArray(new String[permissionLists.size()]), 2);
                    } else {
                        nativeTakePhoto();
                    }
                } else {
                    nativeTakePhoto();
                }
                avatarSelectDialog.dismiss();
            }

            @Override
            public void selectAlubm() {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, OPEN_ABLUM);
                avatarSelectDialog.dismiss();
            }
        });
    }


    @Override
    public void openScan(String scanCallback) {
        // The callback name is stored before the scanner starts. onActivityResult turns the scan
        // into SCAN_SUCCESS, which looks up device data before calling the callback.
        this.scanCallback = scanCallback;
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("bletooth", "1");
        startActivityForResult(intent, SCAN_CODE);
    }

    @Override
    public void back() {
        finish();
    }

    @Override
    public void gotoLogin() {
        // Only standard mode opens the login screen; in SDK mode this call does nothing.
        if (standard) {
            startLogin();
        }
    }

    @Override
    public void gotoIndex() {
        reloadWebview();
    }


    @Override
    public void getAccessToken(String getAccessTokenCallback) {
        // The token from UserHelper goes through the handler, so the JavaScript call is made on
        // the main thread that owns the handler.
        Message msg = handler.obtainMessage(GET_ACCESSTOKEN_SUCCESS);
        msg.obj = UserHelper.getToken();
        msg.sendToTarget();
        this.getAccessTokenCallback = getAccessTokenCallback;
    }

    @Override
    public void callPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in. No call is placed, and no
        // call permission is involved.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        startActivity(dialIntent);
    }

    @Override
    public void downloadFile(String downloadName, String downloadUrl, String downloadByte) {
        // A URL that does not start with "http" (a test that also covers "https") is treated as
        // relative and prefixed with base_address_url. For example, "/f/a.pdf" becomes that base
        // followed by "/f/a.pdf".
        if (!downloadUrl.startsWith("http")) {
            String backurl = sharedPrefs.getString("base_address_url", "");
            downloadUrl = backurl + downloadUrl;
        }
        new DownloadFileManager().showDownloadDialog(context, downloadName, downloadUrl, downloadByte);
    }

    @Override
    public void delPhoto(String id) {
        //删除图片
        List<Record> recordList = DBManager.getDBManager(this).getRecords("h5_image", null);
        // The page's id is compared with each h5_image row's timeStamp as text, so it has to be
        // the millisecond value written by saveImageDataToDB. Every matching row is deleted, not
        // only the first.
        for (Record record : recordList) {
            String timeStamp = record.getString("timeStamp");
            if (timeStamp.equals(id)) {
                Utility.deleteH5Image(context, record);
            }
        }

    }


    @Override
    public void getBasePicture(String ownerObject, String ownerId, String ownerType, String base64) {
        // The page's base64 image is written to a new file under the H5 image path. It is then
        // recorded in h5_image with the current time, so delPhoto can remove it later by that
        // timestamp.
        String base64ImageName = ImageUtils.getImageName(this) + ".jpg";
        String filePath = ImageUtils.getH5ImagePath(base64ImageName, this);
        ImageUtils.base64ToImage(base64, filePath);
        //插入数据库,方便删除图片
        long timeStamp = System.currentTimeMillis();
        saveImageDataToDB(ownerId, ownerObject, ownerType, base64ImageName, timeStamp);
    }

    @Override
    public void uploadedOfflineData(String judge) {
        XLog.i(judge + ":uploadedOfflineData");
        // judge is stored exactly as given; nothing here checks its value.
        sharedPrefs.edit().putString("uploadedOfflineData", judge).apply();
    }

    @Override
    public void saveH5DebugLog(String level, String logs) {
        XLog.H5Log(level, logs, context);
    }

    @Override
    public void getNativeCurrentLanguage(String currentLanguageCallback) {
        // Only records the callback. The SET_CURRENT_LANGUAGE case reads lang_code, defaulting to
        // zh-CN, when the message is handled.
        this.currentLanguageCallback = currentLanguageCallback;
        handler.sendEmptyMessage(SET_CURRENT_LANGUAGE);
    }

    @Override
    public void saveH5DataToLocal(String dataName, String dataValue, String saveH5DataToLocalCallBack) {
        this.saveH5DataToLocalCallBack = saveH5DataToLocalCallBack;
        //存于应用自己的SharedPreferences
        boolean saved = getSharedPreferences("h5_data", MODE_PRIVATE).edit().putString(dataName, dataValue).commit();
        // commit() writes synchronously and returns whether it succeeded. That boolean reaches the
        // page as the string "true" or "false". The data lives in a separate preferences file
        // named h5_data, apart from sharedPrefs.
        Message msg = handler.obtainMessage(SAVE_H5DATA_TO_LOCAL);
        msg.obj = String.valueOf(saved);
        msg.sendToTarget();
    }

    @Override
    public void deleteH5DataForLocal(String dataName) {
        // apply() writes in the background, and nothing is reported back to the page.
        getSharedPreferences("h5_data", MODE_PRIVATE).edit().remove(dataName).apply();
    }

    @Override
    public void getH5DataForLocal(String dataName, String uuid, String getH5DataForLocalCallback) {
        this.getH5DataForLocalCallback = getH5DataForLocalCallback;
        Message msg = handler.obtainMessage(GET_H5DATA_FOR_LOCAL);
        Bundle bundle = new Bundle();
        // A missing key yields an empty string. The uuid is passed back unchanged, so the page can
        // match the answer to its request.
        bundle.putString("json", getSharedPreferences("h5_data", MODE_PRIVATE).getString(dataName, ""));
        bundle.putString("uuid", uuid);
        msg.obj = bundle;
        msg.sendToTarget();
    }

    @Override
    public void getWorkStatus() {
        // Reports offline when there is no network or when standalone mode ("1") is set; otherwise
        // it reports online. Only the online branch goes on to getNetworkState.
        if (NetworkUtils.isAvailable(this)) {
            if (networkMode.equals("1")) {
                handler.sendEmptyMessage(NETWORK_OFFLINE);
            } else {
                handler.sendEmptyMessage(NETWORK_ONLINE);
                getNetworkState();
            }
        } else {
            handler.sendEmptyMessage(NETWORK_OFFLINE);
        }
    }

    @Override
    public void reloadWebview() {
        // RELOAD_URL clears the view and loads the original h5Url again, not the page's current
        // address.
        handler.sendEmptyMessage(RELOAD_URL);
    }

    @Override
    public void openPresionInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PresionInfoActivity.class);
        startActivity(intent);
    }

    /**
     * 定位成功通知
     */

    private void getLongAndLatNotify() {
        // Each call adds another subscription, and they all stay until onNewIntent clears them or
        // onDestroy unsubscribes them. On each GetLongAndLatEvent, the stored LON_LAT_DESC is
        // passed to the current gpsCallback, or the placeholder JSON when the key is absent.
        subscriptions.add(RxBus.getDefault()
                .toObservable(GetLongAndLatEvent.class)
                .subscribe(new RxBusSubscriber<GetLongAndLatEvent>() {
                    @Override
                    public void receive(GetLongAndLatEvent data) {
                        String de = "{\"sLon\":\"000.00\", \"sLat\":\"00.00\", \"Position\":\"暂未定位成功\"}";
                        String gpsStr = sharedPrefs.getString("LON_LAT_DESC", de);
                        if (webView != null) {
                            webView.loadUrl("javascript:" + gpsCallback + "('" + gpsStr + "')");
                        }
                    }
                }));
    }

    /**
     * H5获取经纬度
     *
     * @param gpsCallback
     */

    @Override
    public void getLongAndLat(String gpsCallback) {
        Log.d("bingbing", "getLongAndLat: ");
        // The handler answers at once from LON_LAT_DESC when it holds text, or waits for
        // GetLongAndLatEvent when the stored text is empty.
        this.gpsCallback = gpsCallback;
        handler.sendEmptyMessage(GET_LOCATION_SUCCESS);
    }

    /**
     * H5gps异常提示
     *
     * @param gpsExcCallback
     */
    @Override
    public void gpsAnomalyAlert(String gpsExcCallback) {
        Log.d("bingbing", "gpsAnomalyAlert: ");
        // The GET_LOCATION_EXC case reports the current gpsExcFlag to the page before it may raise
        // the flag.
        this.gpsExcCallback = gpsExcCallback;
        handler.sendEmptyMessage(GET_LOCATION_EXC);
    }

    /**
     * Set true the first time a GPS problem is raised or a success stops the timer, and never set
     * back to false in this class. As a result, GetGpsEvent is sent at most once per activity
     * instance, whether from the timeout or from GET_LOCATION_EXC.
     */
    private volatile boolean gpsExcFlag = false;

    //设置网络模式 1:单机模式  0:正常模式
    @Override
    public void setNetworkMode(String networkMode) {
        // Any value other than "1" counts as normal mode. A stored "1" also makes
        // mConnectivityChanged and getNetworkState return early.
        this.networkMode = networkMode;
        if (networkMode.equals("1")) {
            handler.sendEmptyMessage(NETWORK_OFFLINE);
        } else {
            handler.sendEmptyMessage(NETWORK_ONLINE);
        }
    }

    @Override
    public void initCallback(String result) {
        // Only the exact text "false" keeps the load-error dialog enabled. Any other value,
        // including "False" with a capital letter, turns it off.
        initHtmleCallbackResult = result;
    }

    @Override
    public void openNfc(String nfcCallback) {
        // The NFC screen is started without a request code. Its reading comes back as an NFCResult
        // on RxBus, handled in receiveNfcResult, not through onActivityResult.
        this.nfcCallback = nfcCallback;
        Intent intent = new Intent(context, H5ForNfcActivity.class);
        intent.putExtra("scanToOpenNfc", false);
        startActivity(intent);
    }

    @Override
    public void getWifiStatus(String wifiCallbacks) {
        wifiCallback = wifiCallbacks;
        Message msg = handler.obtainMessage(WIFI_STATUS);
        // The page receives "0" on Wi-Fi and "1" on any other connection or with none.
        if (NetworkUtils.isWifi(context)) {
            msg.obj = "0";
        } else {
            msg.obj = "1";
        }
        msg.sendToTarget();
    }

    @Override
    public void openRtmpVideoActivity(String rtmpId, String rtmpName, String rtmpType, String rtmpAddress, String rtmpStatus, String rtmpUrl) {
        Intent intent = new Intent();
        intent.putExtra("rtmpId", rtmpId);
        intent.putExtra("rtmpName", rtmpName);
        intent.putExtra("rtmpType", rtmpType);
        intent.putExtra("rtmpAddress", rtmpAddress);
        intent.putExtra("rtmpStatus", rtmpStatus);
        intent.putExtra("rtmpUrl", rtmpUrl);
        intent.setClass(this, RtmpVideoActivity.class);
        startActivity(intent);

    }

    @Override
    public void isHaveOfflineApi(String backFunc) {
        // No lookup is made; the handler always tells the page that offline support exists.
        isHaveOfflineCallback = backFunc;
        handler.sendEmptyMessage(IS_HAVE_OFFLINE_API);
    }

    @Override
    public void getOfflineLocations(String projId, String parentId, String description, String backFunc) {
        // The arguments are kept in fields because GET_OFFLINE_LOCATIONS runs getOffLocations
        // later on the main thread. A second call before then replaces them.
        offlineLocationsCallback = backFunc;
        offlineLocationsProjId = projId;
        offlineLocationsParentId = parentId;
        offlineLocationsDescription = description;
        handler.sendEmptyMessage(GET_OFFLINE_LOCATIONS);
    }

    /**
     * Builds the WHERE clause for the local location table. With no description, projId and
     * parentId are both required: P1 and L2 give projId = 'P1' AND parentId = 'L2'. With a
     * description, projId plus a LIKE match is used: ab"c gives projId = 'P1' AND description like
     * "%ab""c%". sqlEscapeString adds quotes and escapes single quotes, while doubling the double
     * quote keeps the description inside its double-quoted literal.
     */
    private void getOffLocations(String projId, String parentId, String description) {
        StringBuilder stringBuilder = new StringBuilder();
        if (TextUtils.isEmpty(description) && !TextUtils.isEmpty(projId) && !TextUtils.isEmpty(parentId)) {
            stringBuilder.append("projId = ").append(DatabaseUtils.sqlEscapeString(projId))
                    .append(" AND ")
                    .append("parentId = ").append(DatabaseUtils.sqlEscapeString(parentId));
        } else if (!TextUtils.isEmpty(description)) {
            stringBuilder.append("projId = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(projId)))
                    .append(" AND ")
                    .append("description like ")
                    .append("\"")
                    .append("%").append(description.replace("\"", "\"\"")).append("%")
                    .append("\"");
        }
        // With no usable criteria the builder is empty, nothing is queried and no callback is
        // made. No rows sends "[]". Rows with empty json are skipped, and if none has json, no
        // callback is made.
        if (!TextUtils.isEmpty(stringBuilder)) {
            List<Record> records = DBManager.getDBManager(H5Activity.this).getRecords("location", stringBuilder.toString());
            if (!CheckUtil.isEmpty(records)) {
                List<ReportSelectLocBean.RecordsBean> jsons = new ArrayList<>();
                for (Record record : records) {
                    if (record != null) {
                        String json = record.getString("json");
                        if (!TextUtils.isEmpty(json)) {
                            ReportSelectLocBean.RecordsBean recordsBean = GsonUtil.getGsonInstance().fromJson(json, ReportSelectLocBean.RecordsBean.class);
                            jsons.add(recordsBean);
                        }
                    }
                }
                if (!CheckUtil.isEmpty(jsons)) {
                    String toJson = GsonUtil.getGsonInstance().toJson(jsons);
                    webView.loadUrl("javascript:" + offlineLocationsCallback + "('" + toJson + "')");
                }
            } else {
                String toJson = "[]";
                webView.loadUrl("javascript:" + offlineLocationsCallback + "('" + toJson + "')");
            }

        }
    }

    /**
     * Same deferred pattern as getOfflineLocations, using GET_OFFLINE_DEVICES and its own fields.
     */
    @Override
    public void getOfflineDevices(String projId, String locationId, String description, String backFunc) {
        offlineDevicesCallback = backFunc;
        offlineDevicesProjId = projId;
        offlineDevicesLocationId = locationId;
        offlineDevicesDescription = description;
        handler.sendEmptyMessage(GET_OFFLINE_DEVICES);
    }

    /**
     * A non-empty locationId alone selects the devices. Otherwise projId plus a LIKE on
     * deviceDescription is used, quoted the same way as in getOffLocations. With neither, nothing
     * is queried and the page gets no answer. With criteria but no rows, it gets "[]".
     */
    private void getOfflineDevices(String projId, String locationId, String description) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(locationId)) {
            stringBuilder.append("locationId = ").append(DatabaseUtils.sqlEscapeString(locationId));
        } else if (!TextUtils.isEmpty(description)) {
            stringBuilder.append("projId = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(projId)))
                    .append(" AND ")
                    .append("deviceDescription like ")
                    .append("\"")
                    .append("%").append(description.replace("\"", "\"\"")).append("%")
                    .append("\"");
        }
        if (!TextUtils.isEmpty(stringBuilder)) {
            List<Record> records = DBManager.getDBManager(H5Activity.this).getRecords("device", stringBuilder.toString());
            if (!CheckUtil.isEmpty(records)) {
                List<DeviceBean.RecordsBean> jsons = new ArrayList<>();
                for (Record record : records) {
                    if (record != null) {
                        String json = record.getString("json");
                        if (!TextUtils.isEmpty(json)) {
                            DeviceBean.RecordsBean recordsBean = GsonUtil.getGsonInstance().fromJson(json, DeviceBean.RecordsBean.class);
                            jsons.add(recordsBean);
                        }
                    }
                }
                if (!CheckUtil.isEmpty(jsons)) {
                    String toJson = GsonUtil.getGsonInstance().toJson(jsons);
                    webView.loadUrl("javascript:" + offlineDevicesCallback + "('" + toJson + "')");
                }
            } else {
                String toJson = "[]";
                webView.loadUrl("javascript:" + offlineDevicesCallback + "('" + toJson + "')");
            }

        }
    }


    //上传成功
    @Override
    public void uploadImgForClientSuccess(UploadImage baseData, String thumburl) {
        //上传成功将本地图片删除
        FileUtil.deleteOneFile(ImageUtils.getH5ImagePath(imageName, this));
        // The presenter turns the upload response into the bean that TAKEPIC_FOR_URL_SUCCESS
        // passes to takePicCallback. By this point the local original has already been deleted.
        sendJsonToH5(presenter.getUploadImageSuccessList(baseData));
    }

    //上传失败存储于数据库
    @Override
    public void uploadImgForClientOnError(int code) {
        // Called by the presenter when an upload fails, and by handleTakePic with code 2 (on its
        // worker thread) when a photo is kept offline. The page still gets the thumbnail through
        // takePicCallback, along with the code and the timeStamp also used for the h5_image row.
        // If encoding throws, the page gets nothing and no row is written.
        try {
            String result = FileUtil.encodeBase64FileToThum(imageName, this);
            long fileSize = FileUtil.getFileSize(ImageUtils.getH5ImageThumPath(imageName, this));
            Message msg = handler.obtainMessage(TAKEPIC_SUCCESS);
            long timeStamp = System.currentTimeMillis();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            bundle.putLong("fileSize", fileSize);
            bundle.putInt("code", code);
            bundle.putLong("timeStamp", timeStamp);
            msg.obj = bundle;
            msg.sendToTarget();

            // offlineIsUploadImage "true", in any letter case, keeps the image in h5_image for
            // later. Any other value hands it to Utility.deleteH5ImageNotUpload instead.
            if (offlineIsUploadImage.equalsIgnoreCase("true")) {
                saveImageDataToDB(ownerId, ownerObject, ownerType, imageName, timeStamp);
            } else {
                Utility.deleteH5ImageNotUpload(imageName, this);
            }
        } catch (Exception e) {
            //编码失败
        }

    }

    /**
     * Inserts one h5_image row inside a transaction. setTransactionSuccessful runs only after the
     * insert, so when an exception is swallowed, endTransaction rolls the insert back. imageUrl
     * holds the file name, not a full path.
     */
    public void saveImageDataToDB(String ownerId, String ownerObject, String ownerType, String imageName, long timeStamp) {
        try {
            DBManager dbManager = DBManager.getDBManager(context);
            db = dbManager.getDB();
            db.beginTransaction();
            Record record = new Record("h5_image");
            record.setValue("ownerId", ownerId);
            record.setValue("ownerObject", ownerObject);
            record.setValue("ownerType", ownerType);
            record.setValue("imageUrl", imageName);
            record.setValue("timeStamp", timeStamp);
            dbManager.insert(record);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    @Override
    public void getAccessTokenSuccess(String cookieToken) {

    }

    @Override
    public void getAccessTokenOnError() {
    }

    @Override
    public void openSmallVideo(String networkUrl) {
        Intent intent = new Intent();
        intent.putExtra("url", networkUrl);
        intent.setClass(this, MediaSurfaceActivity.class);
        startActivity(intent);
    }
    @Override
    public void setAvatarAuth(String isShowAvatar) {
        sharedPrefs.edit().putString("ISSHOWAVATAR", isShowAvatar).apply();

    }

    @Override
    public void uploadVideoSuccess(String url, String localUrl, String id) {
        // The presenter builds the bean from the remote and local paths. The bean goes to
        // recordVideoCallback through RECORD_VIDEO_FOR_URL_SUCCESS, so the JavaScript call runs on
        // the main thread.
        UploadVideDataBean videDataBean = presenter.getUploadVideoSuccessList("视频上传成功", url, localUrl, id);
        Gson gson = new Gson();
        String s = gson.toJson(videDataBean);
        Message msg = handler.obtainMessage(RECORD_VIDEO_FOR_URL_SUCCESS);
        Bundle bundle = new Bundle();
        bundle.putString("json", s);
        msg.obj = bundle;
        msg.sendToTarget();
        ToastMessage(getResources().getString(R.string.upload_success));
    }

    //上传视频失败存储于数据库
    @Override
    public void uploadVideoError(String localUrl) {
        // Failure reuses the success message with id "-1" and an empty remote URL, so the page
        // tells the two cases apart by the bean's content. The local path is then saved in
        // h5_videos with the owner fields from the most recent takePhoto call, using the same
        // transaction pattern as saveImageDataToDB.
        UploadVideDataBean videDataBean = presenter.getUploadVideoSuccessList("视频上传失败", "", localUrl, "-1");
        Gson gson = new Gson();
        String s = gson.toJson(videDataBean);
        Message msg = handler.obtainMessage(RECORD_VIDEO_FOR_URL_SUCCESS);
        Bundle bundle = new Bundle();
        bundle.putString("json", s);
        msg.obj = bundle;
        msg.sendToTarget();
        ToastMessage(getResources().getString(R.string.upload_failure));
        try {
            DBManager dbManager = DBManager.getDBManager(context);
            db = dbManager.getDB();
            db.beginTransaction();
            Record record = new Record("h5_videos");
            record.setValue("ownerId", ownerId);
            record.setValue("ownerObject", ownerObject);
            record.setValue("ownerType", ownerType);
            record.setValue("videoUrl", "");
            record.setValue("videoLocalUrl", localUrl);
            record.setValue("timeStamp", System.currentTimeMillis());
            dbManager.insert(record);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            XLog.i(e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

    }


    private void startLogin() {
        Utility.startLoginActivity(context);
    }

    /**
     * 上传成功后发送json给H5相机
     *
     * @param photoUploadBean
     */
    private void sendJsonToH5(PhotoUploadBean photoUploadBean) {
        // Serialises the upload bean and hands it to the handler, so the page callback runs on the
        // main thread.
        Gson gson = new Gson();
        String s = gson.toJson(photoUploadBean);
        Message msg = handler.obtainMessage(TAKEPIC_FOR_URL_SUCCESS);
        Bundle bundle = new Bundle();
        bundle.putString("json", s);
        msg.obj = bundle;
        msg.sendToTarget();
    }


    /**
     * Each shot gets a fresh file name. Every later step (editor, encoding, upload, deletion) uses
     * that name through the imageName field, so starting a new shot before the previous one
     * finishes replaces it.
     */
    public void nativeTakePhoto() {
        imageName = ImageUtils.getImageName(this) + ".jpg";
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("imagename", imageName);
        intent.putExtra("isMeterPhoto", isMeterPhoto.equals("true") ? 1 : 0);
        startActivityForResult(intent, TAKEPIC_H5);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that init can restore it if the activity is recreated while the camera or
        // editor is in front.
        outState.putString("imageName", imageName);
        XLog.i("onSaveInstanceState---" + imageName, context);
        super.onSaveInstanceState(outState);
    }

    /**
     * Drives the photo pipeline. Camera results (TAKEPIC_H5) go to the editor (IMAGEEDIT_OK), or
     * for meter photos to the confirm screen (IMAGESURE_OK). Their accept codes 10 and 11 send the
     * result on, while other result codes delete the file. Scan, album and video results are
     * handled in the remaining branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKEPIC_H5) {
            if (resultCode == RESULT_OK) {
                //图片编辑
                Intent intent = null;
                int imageEdit = IMAGEEDIT_OK;
                // Meter photos use ImageSureActivity and expect 11 (accept) or 12 (retake). All
                // other photos use ImageEditActivity and expect 10.
                if (isMeterPhoto.equals("true")) {
                    intent = new Intent(this, ImageSureActivity.class);
                    imageEdit = IMAGESURE_OK;
                } else {
                    intent = new Intent(this, ImageEditActivity.class);
                    imageEdit = IMAGEEDIT_OK;
                }
                intent.putExtra("imageName", imageName);
                startActivityForResult(intent, imageEdit);
            }
        } else if (requestCode == SCAN_CODE) {
            if (data != null) {
                String result = data.getStringExtra("scan_result");
                String assetno = "";
                // isscan true means the scanner already returned the code to use. Otherwise
                // Utility.getScanCode extracts it from the raw text.
                if (data.getBooleanExtra("isscan", false)) {
                    assetno = result;
                } else {
                    assetno = Utility.getScanCode(result);
                }
                Message msg = handler.obtainMessage(SCAN_SUCCESS);
                msg.obj = assetno;
                msg.sendToTarget();
            }
        } else if (requestCode == IMAGEEDIT_OK) {
            if (resultCode == 10) {

                XLog.d("bingbingH : takePhotoOkCallback", takePhotoOkCallback);
                // takePhotoOkCallback runs first with the thumbnail, using code 2. handleTakePic
                // then reports through takePicCallback. An empty callback name skips the first
                // step.
                if (!TextUtils.isEmpty(takePhotoOkCallback)) {
                    takePhotoEditImageOkCallBack();
                }
                handleTakePic();
            } else {
                FileUtil.deleteOneFile(ImageUtils.getH5ImagePath(imageName, this));
            }
        } else if (requestCode == IMAGESURE_OK) {
            if (resultCode == 11) {

                XLog.d("bingbingH : takePhotoOkCallback", takePhotoOkCallback);
                if (!TextUtils.isEmpty(takePhotoOkCallback)) {
                    takePhotoEditImageOkCallBack();
                }
                handleTakePic();
            } else if (resultCode == 12) {
                FileUtil.deleteOneFile(ImageUtils.getH5ImagePath(imageName, this));
                nativeTakePhoto();
            } else {
                FileUtil.deleteOneFile(ImageUtils.getH5ImagePath(imageName, this));
            }
        } else if (requestCode == OPEN_ABLUM) {
            if (data == null) {
                return;
            }
            // The picked image is decoded and saved through BitmapUtils.saveJPGE_After under a new
            // imageName at quality 100, so later steps work on that copy. Album photos always go
            // to the editor, even when isMeterPhoto is "true".
            imageName = ImageUtils.getImageName(this) + ".jpg";
            XLog.d("bingbingH:imageName", imageName);
            Uri selectedImage = data.getData();
            // The file path is read from the DATA column of the first row returned for the picked
            // URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String path = cursor.getString(columnIndex);
            cursor.close();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            BitmapUtils.saveJPGE_After(context, bitmap, imageName, 100);
            Intent intent = new Intent(this, ImageEditActivity.class);
            intent.putExtra("imageName", imageName);
            startActivityForResult(intent, IMAGEEDIT_OK);
        } else if (requestCode == RECORDVIDEO_H5) {
            if (data != null) {
                // The recorder returns its file path in RECORD_VIDEO_OK. The presenter uploads it
                // and answers through uploadVideoSuccess or uploadVideoError.
                String url = data.getStringExtra("RECORD_VIDEO_OK");
                presenter.uploadVideo(url);
            }
        } else if (requestCode == ABLUM_VIDEO) {
            if (data == null) {
                return;
            }
            Uri selectedVideo = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedVideo,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String VIDEOPATH = cursor.getString(columnIndex);
            cursor.close();
            // The path read from the picked video's DATA column is passed to the presenter as it
            // is.
            presenter.uploadVideo(VIDEOPATH);
        }

    }

    /**
     * Runs inside onActivityResult on the main thread, so the thumbnail is encoded there. The code
     * is fixed at 2, and the result goes to takePhotoOkCallback. Any exception is printed, and the
     * page gets nothing.
     */
    private void takePhotoEditImageOkCallBack() {
        try {
            String result = FileUtil.encodeBase64FileToThum(imageName, this);
            long fileSize = FileUtil.getFileSize(ImageUtils.getH5ImageThumPath(imageName, this));
            Message msg = handler.obtainMessage(TAKEPHOTO_EDITIMAGE_SUCCESS);
            long timeStamp = System.currentTimeMillis();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            bundle.putLong("fileSize", fileSize);
            bundle.putInt("code", 2);
            bundle.putLong("timeStamp", timeStamp);
            msg.obj = bundle;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照回来后做处理
     */
    public void handleTakePic() {
        // Encoding and file sizing run on a new thread, and results reach the page only through
        // handler messages. takePhotoType "1" returns the base64 thumbnail with code 2. Otherwise,
        // with a network and either wifi_up off or a Wi-Fi connection, the file is uploaded. With
        // wifi_up on but no Wi-Fi, or with no network, it goes to uploadImgForClientOnError(2) and
        // is kept offline.
        handler.sendEmptyMessage(SHOW_DIALOG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (takePhotoType.equals("1")) {
                        //编码后返回base64
                        String result = FileUtil.encodeBase64FileToThum(imageName, H5Activity.this);
                        long fileSize = FileUtil.getFileSize(ImageUtils.getH5ImageThumPath(imageName, H5Activity.this));
                        Message msg = handler.obtainMessage(TAKEPIC_SUCCESS);
                        Bundle bundle = new Bundle();
                        bundle.putString("result", result);
                        bundle.putLong("fileSize", fileSize);
                        bundle.putInt("code", 2);
                        msg.obj = bundle;
                        msg.sendToTarget();
                    } else {
                        //直接上传数据到服务器
                        if (NetworkUtils.isAvailable(context)) {
                            boolean wifi_up = sharedPrefs.getBoolean("wifi_up", false);
                            XLog.d("bingbing : wifi_up", String.valueOf(wifi_up));
                            if (wifi_up) {

                                if (!NetworkUtils.isWifi(context)) {
                                    uploadImgForClientOnError(2);

                                } else {
                                    XLog.d("bingbing", "wuwang");
                                    sendUploadToHandler();
                                }
                            } else {
                                sendUploadToHandler();
                            }
                        } else {
                            //网络不通直接保存数据库中
                            uploadImgForClientOnError(2);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(HIDE_DIALOG);
                }
            }
        }).start();
    }

    /**
     * Passes the full image path to TAKEPIC_UPLOAD, so presenter.uploadImgForClient is started
     * from the main thread and not from handleTakePic's worker.
     */
    private void sendUploadToHandler() {
        try {
            String imagePath = ImageUtils.getH5ImagePath(imageName, H5Activity.this);
            Message msg = handler.obtainMessage(TAKEPIC_UPLOAD);
            msg.obj = imagePath;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Every webView.loadUrl below therefore runs there, whatever thread posted the
     * message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The two receivers registered in this case are the ones onNewIntent and onDestroy
                // unregister. getPhoneState creates the phone listener that those methods stop.
                case MSG_INIT_UI:
                    initWebViewSetting();
                    //注册监听连接状态的广播
                    registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    //监听wifi变化
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.RSSI_CHANGED_ACTION);//信号强度变化
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//wifi开关变化
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//网络状态变化
                    context.registerReceiver(wifiConnectivityChanged, filter);
                    //初始化手机信号强度
                    getPhoneState(context);
                    break;
                // The bundle comes from handleTakePic or uploadImgForClientOnError. The presenter
                // turns it, together with takePhotoType, into the object serialised for
                // takePicCallback.
                case TAKEPIC_SUCCESS:
                    Bundle bundle = (Bundle) msg.obj;
                    Gson gson = new Gson();
                    String s = gson.toJson(presenter.getBase64SuccessList(bundle,takePhotoType));
                    webView.loadUrl("javascript:" + takePicCallback + "('" + s + "')");
                    break;
                //图片编辑ok----用户点击了保存
                case TAKEPHOTO_EDITIMAGE_SUCCESS:
                    Bundle takeOkBundle = (Bundle) msg.obj;
                    Gson takeOkgson = new Gson();
                    String ss = takeOkgson.toJson(presenter.getBase64SuccessList(takeOkBundle ,takePhotoType));
                    webView.loadUrl("javascript:" + takePhotoOkCallback + "('" + ss + "')");
                    break;
                case SCAN_SUCCESS:
                    String assetno = (String) msg.obj;
                    XLog.i("NFC通过扫码返回的内容:" + assetno);
                    // The page always gets the code followed by ?assetInfo=, plus the device row's
                    // json when a row with that id exists. Code A1 with a stored row gives
                    // A1?assetInfo={...}; without a row it gives A1?assetInfo=. jsText keeps
                    // quotes and line breaks from ending the JavaScript string.
                    String param = assetno + "?assetInfo=";
                    if (!TextUtils.isEmpty(assetno)) {
                        Record record = DBManager.getDBManager(H5Activity.this).getRecord("device", "id = " + DatabaseUtils.sqlEscapeString(assetno));
                        if (record != null) {
                            String json = record.getString("json");
                            if (!TextUtils.isEmpty(json)) {
                                param = param + json;
                            }
                        }
                    }
                    webView.loadUrl("javascript:" + scanCallback + "('" + jsText(param) + "')");
                    break;
                case TAKEPIC_UPLOAD:
                    String imagePath = (String) msg.obj;
                    XLog.d("bingbing:TAKEPIC_UPLOAD ", imagePath);
                    presenter.uploadImgForClient(imagePath);
                    break;
                case TAKEPIC_FOR_URL_SUCCESS:
                    Bundle urlBundle = (Bundle) msg.obj;
                    String json = urlBundle.getString("json");
                    webView.loadUrl("javascript:" + takePicCallback + "('" + json + "')");
                    break;
                case GET_ACCESSTOKEN_SUCCESS:
                    String accessToken = (String) msg.obj;
                    webView.loadUrl("javascript:" + getAccessTokenCallback + "('" + accessToken + "')");
                    break;
                case ONKEYDOWN_SUCCESS:
                    webView.loadUrl("javascript:onNativeGoBack()");
                    break;
                case NETWORK_ONLINE:
                    onlineNotifyCount++;
                    XLog.i("从断网到有网通知H5" + onlineNotifyCount);
                    webView.loadUrl("javascript:onNetworkOnline()");
                    break;
                // Re-posted as ONKEYDOWN_SUCCESS. onKeyDown delays ONE_CLICK by 310 ms and removes
                // it when a second quick press turns the pair into DOUBLE_CLICK.
                case ONE_CLICK:
                    handler.sendEmptyMessage(ONKEYDOWN_SUCCESS);
                    break;
                case DOUBLE_CLICK:
                    exit();
                    break;
                case CLEAR_STORAGE:
                    webView.loadUrl("javascript:clearCacheForApp()");
                    sharedPrefs.edit().putBoolean("clearLocalStorage", false).apply();
                    break;
                case SET_CURRENT_LANGUAGE:
                    String langCode = sharedPrefs.getString("lang_code", "zh-CN");
                    XLog.i("langCode---" + langCode);
                    webView.loadUrl("javascript:" + currentLanguageCallback + "('" + langCode + "')");
                    break;
                case GET_H5DATA_FOR_LOCAL:
                    Bundle localDataBundle = (Bundle) msg.obj;
                    String result = localDataBundle.getString("json");
                    String uuid = localDataBundle.getString("uuid");
                    XLog.i("回调了:" + getH5DataForLocalCallback + uuid + "--" + result);
                    webView.loadUrl("javascript:" + getH5DataForLocalCallback + "('" + uuid + "','" + result + "')");
                    break;
                case SAVE_H5DATA_TO_LOCAL:
                    String saveResult = (String) msg.obj;
                    webView.loadUrl("javascript:" + saveH5DataToLocalCallBack + "('" + saveResult + "')");
                    break;
                case NETWORK_OFFLINE:
                    XLog.i("从有网到断网通知H5");
                    webView.loadUrl("javascript:onNetworkOffline()");
                    break;
                case RELOAD_URL:
                    webView.clearView();
                    webView.loadUrl(h5Url);
                    break;

                case GET_LOCATION_SUCCESS:
                    // The placeholder JSON is used only when LON_LAT_DESC is absent, so that
                    // branch always has text. An empty stored value instead subscribes to
                    // GetLongAndLatEvent and answers when the event arrives.
                    String de = "{\"sLon\":\"000.00\", \"sLat\":\"00.00\", \"Position\":\"暂未定位成功\"}";
                    String gpsStr = sharedPrefs.getString("LON_LAT_DESC", de);
                    XLog.d("bingbing", "GET_LOCATION_SUCCESS handleMessage:gpsStr " + gpsStr);
                    if (!TextUtils.isEmpty(gpsStr)) {
                        if (webView != null) {
                            webView.loadUrl("javascript:" + gpsCallback + "('" + gpsStr + "')");
                        }
                    } else {
                        getLongAndLatNotify();
                        getLongAndLatFlag = true;
                    }
                    break;

                case INIT_CALLBACK_HTMLT_RESULT:
                    // Offered on each load error until the page confirms start-up through
                    // initCallback. "Reload" goes through RELOAD_URL, and cancel only closes the
                    // dialog.
                    if (initHtmleCallbackResult.equals("false")) {
                        final GPSCustomDialog dialog = new GPSCustomDialog(H5Activity.this, "当前无网络或网络异常,系统未加载成功,请在有网络时重试");
                        dialog.show();
                        dialog.setConfirmText("重新加载");
                        dialog.setClicklistener(new GPSCustomDialog.ClickListenerInterface() {

                            @Override
                            public void doConfirm() {
                                reloadWebview();
                                dialog.dismiss();
                            }

                            @Override
                            public void doCancel() {
                                dialog.dismiss();
                            }

                        });
                    }
                    break;
                case NFC_SUCCESS:
                    String nfcStr = (String) msg.obj;
                    XLog.i("NFC直接返回的内容:" + nfcStr);
                    webView.loadUrl("javascript:" + nfcCallback + "('" + jsText(nfcStr) + "')");
                    break;
                case IS_BACKGROUND:
                    // The function name appScreenStatus is fixed here, not supplied by the page.
                    // The type reaches the page as a quoted number.
                    int backgroundType = (Integer) msg.obj;
                    String backgroundTCallBack = "appScreenStatus";
                    if (webView != null) {
                        webView.loadUrl("javascript:" + backgroundTCallBack + "('" + backgroundType + "')");
                    }
                    break;
                case RECORD_VIDEO_FOR_URL_SUCCESS:
                    Bundle bundleVideo = (Bundle) msg.obj;
                    String jsonVideo = bundleVideo.getString("json");
                    webView.loadUrl("javascript:" + recordVideoCallback + "('" + jsonVideo + "')");
                    break;
                case WIFI_STATUS:
                    String status = (String) msg.obj;
                    webView.loadUrl("javascript:" + wifiCallback + "('" + status + "')");
                    break;
                case GET_LOCATION_EXC:
                    Log.d("bingbing", "GET_LOCATION_EXC handleMessage:LocationService.gpsExcFlag " + gpsExcFlag);
                    if (webView != null) {
                        // gpsExcFlag is written unquoted, so the page receives a JavaScript
                        // boolean: false on the first report, true afterwards. GetGpsEvent is
                        // broadcast only on that first report.
                        webView.loadUrl("javascript:" + gpsExcCallback + "(" + gpsExcFlag + ")");
                    }
                    if (!gpsExcFlag) {
                        gpsExcFlag = true;
                        RxBus.getDefault().send(new GetGpsEvent());
                    }

                    break;
                case GET_OFFLINE_LOCATIONS:
                    getOffLocations(offlineLocationsProjId, offlineLocationsParentId, offlineLocationsDescription);
                    break;
                case GET_OFFLINE_DEVICES:
                    getOfflineDevices(offlineDevicesProjId, offlineDevicesLocationId, offlineDevicesDescription);
                    break;
                case IS_HAVE_OFFLINE_API:
                    webView.loadUrl("javascript:" + isHaveOfflineCallback + "(true)");
                    break;
            }
        }
    };


    //放进js的'...'里的文字:转义反斜杠、单引号和换行,页面收到原文
    private static String jsText(String text) {
        // Backslashes are doubled first. If quotes were escaped first, the backslash added for
        // each quote would then be doubled too. Example: it's\ becomes it\'s\\.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The connection type is recorded even in standalone mode, but notifications are skipped
     * there. A disconnect sends NETWORK_OFFLINE and resets lastType to -1 and isConnect to false.
     * A later connection of a different type then sends NETWORK_ONLINE: if Wi-Fi drops, the page
     * goes offline with lastType -1, and when mobile data connects its type differs from -1, so
     * the page goes online. A repeated event for the same connected type is ignored, and any
     * exception is swallowed.
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean hasConnectivity = info != null && info.isConnected() ? true : false;
                int netType = info.getType();
                String typeName = info.getTypeName();
                if (typeName.equals("WIFI")) {
                    connectType = "WIFI";
                } else {
                    connectType = "MOBILE";
                }
                if (networkMode.equals("1")) {
                    return;
                }
                if (hasConnectivity) {
                    if (lastType == netType) {
                        return;
                    } else {
                        lastType = netType;
                        if (!isConnect) {
                            handler.sendEmptyMessage(NETWORK_ONLINE);
                            XLog.i("NETWORK_ONLINE网络" + isConnect);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(NETWORK_OFFLINE);
                    XLog.i("NETWORK_OFFLINE网络" + isConnect);
                    lastType = -1;
                    isConnect = false;
                }
            } catch (Exception e) {

            }
        }
    };


    /**
     * Keeps the raw RSSI in wifilevel and a 0 to 3 bucket from calculateSignalLevel(rssi, 4) in
     * wifiStrength. Both are updated only while the connection info has a BSSID.
     */
    private BroadcastReceiver wifiConnectivityChanged = new BroadcastReceiver() {
        private Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            getWifiInfo();

        }

        private void getWifiInfo() {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getBSSID() != null) {
                wifilevel = wifiInfo.getRssi();
                wifiStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
                getNetworkState();
            }
        }

    };

    /**
     * Static, so the last connected type is shared by every instance and kept across onNewIntent
     * and recreation. -1 means no connection has been seen since the last disconnect.
     */
    private static int lastType = -1;


    @Override
    protected H5Presenter createPresenter() {
        return new H5Presenter();
    }


    /**
     * Back is always consumed, so the system never closes this screen directly. With IS_SDK set,
     * each press goes straight to the page. Otherwise, two presses less than 300 ms apart open the
     * exit dialog. A press at 1000 ms schedules ONE_CLICK for 1310 ms, and a second press at 1200
     * ms cancels it and sends DOUBLE_CLICK. With a 400 ms gap, the page receives both presses
     * instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (sharedPrefs.getBoolean("IS_SDK", false)) {
                    handler.sendEmptyMessage(ONE_CLICK);
                } else {
                    mLastTime = mCurTime;
                    mCurTime = System.currentTimeMillis();

                    if (mCurTime - mLastTime < 300) {
                        mCurTime = 0;
                        mLastTime = 0;
                        handler.removeMessages(ONE_CLICK);
                        handler.sendEmptyMessage(DOUBLE_CLICK);
                    } else {
                        handler.sendEmptyMessageDelayed(ONE_CLICK, 310);
                    }
                }

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Message codes for the handler. Each needs a distinct value so the switch can tell them
     * apart.
     */
    private static final int DOUBLE_CLICK = 122;
    private static final int ONE_CLICK = 121;


    private static final int GET_ACCESSTOKEN_SUCCESS = 118;
    private static final int ONKEYDOWN_SUCCESS = 119;
    private static final int NETWORK_ONLINE = 120;
    private static final int MSG_INIT_UI = 110;
    private static final int SHOW_DIALOG = 111;
    private static final int HIDE_DIALOG = 112;
    private static final int TAKEPIC_SUCCESS = 113;
    private static final int TAKEPHOTO_EDITIMAGE_SUCCESS = 114;
    private static final int SCAN_SUCCESS = 115;
    private static final int TAKEPIC_UPLOAD = 116;
    private static final int TAKEPIC_FOR_URL_SUCCESS = 117;
    private static final int CLEAR_STORAGE = 123;
    private static final int SET_CURRENT_LANGUAGE = 124;
    private static final int SAVE_H5DATA_TO_LOCAL = 125;
    private static final int GET_H5DATA_FOR_LOCAL = 126;
    private static final int NETWORK_OFFLINE = 127;
    private static final int RELOAD_URL = 128;
    private static final int GET_LOCATION_SUCCESS = 129;
    private static final int INIT_CALLBACK_HTMLT_RESULT = 130;
    private static final int NFC_SUCCESS = 131;
    private static final int IS_BACKGROUND = 132;
    private static final int RECORD_VIDEO_FOR_URL_SUCCESS = 133;
    private static final int WIFI_STATUS = 134;
    private static final int GET_LOCATION_EXC = 135;
    private static final int GET_OFFLINE_LOCATIONS = 136;
    private static final int GET_OFFLINE_DEVICES = 137;
    private static final int IS_HAVE_OFFLINE_API = 138;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They are compared
     * only with each other, not with the handler's message codes, so they must differ only within
     * this group.
     */
    public static final int TAKEPIC_H5 = 14;
    private static final int IMAGEEDIT_OK = 19;
    private static final int IMAGESURE_OK = 20;
    private static final int SCAN_CODE = 9;
    private static final int OPEN_ABLUM = 24;
    public static final int ABLUM_VIDEO = 16;
    public static final int RECORDVIDEO_H5 = 15;

    /**
     * OK tells the page through ONKEYDOWN_SUCCESS and then finishes the activity. Cancel just
     * closes the dialog.
     */
    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remind);
        builder.setMessage(R.string.dialog_suretoexit);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(ONKEYDOWN_SUCCESS);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    long mCurTime; //当前毫秒
    long mLastTime; //上次点击时间毫秒

    /**
     * Undoes what init and MSG_INIT_UI set up: the RxBus subscriptions, both receivers, the phone
     * listener and the services. unsubscribe() here is final, unlike the clear() in onNewIntent.
     * The location service is stopped only if init started it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XLog.i("H5onDestory");
        subscriptions.unsubscribe();
        unregisterReceiver(mConnectivityChanged);
        unregisterReceiver(wifiConnectivityChanged);
        if (myPhoneListener != null && telephonyManager != null) {
            telephonyManager.listen(myPhoneListener, PhoneStateListener.LISTEN_NONE);
            myPhoneListener = null;
            telephonyManager = null;
        }


        if (uploadImageIntent != null) {
            stopService(uploadImageIntent);
        }
        if (isGPSOpen) {
            if (gpsIntent != null) {
                stopService(gpsIntent);
            }
        }
    }

    /**
     * Lifts any network-image block in the web view's settings once a page reports 100% progress.
     * Earlier progress values leave the settings untouched.
     */
    public class WebChromeClient extends com.tencent.smtt.sdk.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                webView.getSettings().setBlockNetworkImage(false);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    int _talking_data_codeless_plugin_modified;

    /**
     * Registers for signal-strength changes only. getLevel is looked up by reflection; if that
     * fails, the error is printed and signalLevel keeps its last value. The GSM value asu is
     * turned into dBm as 2 × asu − 113, so asu 31 gives −51 dBm and asu 0 gives −113 dBm.
     */
    public void getPhoneState(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                try {
                    Method method = SignalStrength.class.getDeclaredMethod("getLevel");
                    signalLevel = (Integer) method.invoke(signalStrength);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                asu = signalStrength.getGsmSignalStrength();
                gprsDbm = (2 * asu - 113);
                getNetworkState();
                super.onSignalStrengthsChanged(signalStrength);

            }
        };
        telephonyManager.listen(myPhoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void getNetworkState() {
        if (networkMode.equals("1")) {
            return;
        }
    }


    /**
     * An NFCResult with scanToOpenNfc set is treated like a scanned code and goes through
     * SCAN_SUCCESS with its device lookup. Any other NFCResult sends its raw code to nfcCallback
     * through NFC_SUCCESS. A RecordError shows a toast and closes RecordVideoActivity through
     * AppManager.
     */
    private void receiveNfcResult() {
        subscriptions.add(RxBus.getDefault()
                .toObservable(NFCResult.class)
                .subscribe(new RxBusSubscriber<NFCResult>() {
                    @Override
                    public void receive(NFCResult data) {
                        if (data.isScanToOpenNfc()) {
                            Message msg = handler.obtainMessage(SCAN_SUCCESS);
                            msg.obj = data.getCode();
                            msg.sendToTarget();
                        } else {
                            Message msg = handler.obtainMessage(NFC_SUCCESS);
                            msg.obj = data.getCode();
                            msg.sendToTarget();
                        }
                    }
                }));
        subscriptions.add(RxBus.getDefault()
                .toObservable(RecordError.class)
                .subscribe(new RxBusSubscriber<RecordError>() {
                    @Override
                    public void receive(RecordError data) {
                        Toast.makeText(context, context.getResources().getString(R.string.record_error), Toast.LENGTH_SHORT).show();
                        AppManager.getAppManager().finishActivity(RecordVideoActivity.class);
                    }
                }));
    }

    /**
     * Asks only for the permissions that are missing, with request code 2, so that
     * onRequestPermissionsResult continues to the camera. When everything is already granted, it
     * starts the camera at once. Below API 23 it does nothing, which is why callers take the
     * camera path themselves there.
     */
    private void applyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionLists = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLists.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionLists.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLists.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionLists.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionLists.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionLists.toArray(new String[permissionLists.size()]), 2);
            } else {
                nativeTakePhoto();
            }

        }
    }

    public void findview() {
        webFramlayout = (FrameLayout) findViewById(R.id.web_framlayout);
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        edittextSearch = (EditText) findViewById(R.id.edittext_search);
        btSearch = (Button) findViewById(R.id.bt_search);
        btSave = (Button) findViewById(R.id.bt_save);
    }

    @Override
    public void isBackground(int backgroundType) {
        // The int is boxed into msg.obj, and the IS_BACKGROUND case casts it back to Integer
        // before passing it to the page.
        Message msg = handler.obtainMessage(IS_BACKGROUND);
        msg.obj = backgroundType;
        msg.sendToTarget();
    }
}
