/*
 * Base activity that pairs each screen with a presenter. onCreate sets the subclass layout,
 * registers the activity with AppManager and applies the stored language. It then builds and
 * attaches the presenter, calls the subclass init hook and subscribes to GPS events. The start,
 * resume, pause and stop callbacks run the platform call first and then the matching presenter
 * hook; onDestroy detaches and drops the presenter and unsubscribes. A static isActive flag,
 * shared by every subclass, tracks whether the app is in the foreground: onResume sets it and
 * restarts the location service's screen savers, and onStop clears it and stops them once the
 * process is no longer foreground.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.List;

import rx.Observable;
import rx.Subscription;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.service.LocationService;
import sdk.webview.fmc.com.fmcsdk.util.FMCLog;
import sdk.webview.fmc.com.fmcsdk.util.Language;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.fmcsdk.view.FMCProgressDialog;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsEvent;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsExcDialog;

/**
 * V is the view interface for the presenter; onCreate casts this activity to V when attaching, so
 * a subclass must implement V as well as BaseView.
 */
@SuppressWarnings("ALL")
public abstract class BaseActivity<V extends BaseView, T extends BasePresenter<V>> extends RxAppCompatActivity implements BaseView {

    /**
     * Set to this in onCreate and used by the toast helpers, so it is null until onCreate runs.
     */
    public Context context;
    protected T presenter;
    /**
     * Created in onCreate after the presenter and before init, so showLoading and hideLoading need
     * onCreate to have reached that point.
     */
    public FMCProgressDialog loadingDialog;
    public FMCLog logger;
    public SharedPreferences sharedPrefs;
    /**
     * Read from the preferences key "standard" (false when absent); it gates the background toast
     * and the isBackground calls.
     */
    public  boolean standard;
    /**
     * Keeps only the most recent dialog shown by the GPS subscription, so onDestroy can dismiss
     * it.
     */
    private GetGpsExcDialog getGpsExcDialog;
    /**
     * Assigned in notifyGpsExe at the end of onCreate and unsubscribed in onDestroy.
     */
    private Subscription gpsSubscription;
    /**
     * @return layout id
     */
    protected abstract int getLayoutId();

    /**
     * Called near the end of onCreate, after the layout is set, the presenter is attached and the
     * loading dialog exists, and before the GPS subscription is made.
     */
    protected abstract void init(Bundle savedInstanceState);

    /**
     * @return presenter
     */
    protected abstract T createPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so subclasses can look up views in init.
        setContentView(getLayoutId());
        AppManager.getAppManager().addActivity(this);//添加该Activity
        Log.d("BaseActivity", "onCreate:currentA " + AppManager.getAppManager().currentActivity());

        // 获取上下文
        context = this;


        // A non-null bundle means the activity is being recreated; recoveryData runs before
        // preferences, presenter and dialog exist, so an override can rely only on context and the
        // bundle.
        if (savedInstanceState != null) {
            Log.d("BaseActivity", "onCreate:ff ");//被系统回收,重新启动
            recoveryData(this, savedInstanceState);
        }


        // Enter animation; finish plays the reverse pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        //获取共享存储
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        standard = sharedPrefs.getBoolean("standard", false);

        // 初始化Log管理类
        logger = FMCLog.getInstance(this);
        // Stored language index, 0 when absent, which Language.getLocal maps to a locale before
        // switching.
        int language = sharedPrefs.getInt("lang",0);
        XLog.d("bingbing","onCreate:language "+language);
        Language.switchLanguage(context, Language.getLocal(language));

        //创建presenter、attchView
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView((V) this, logger);
            presenter.setSharedPrefs(sharedPrefs);
        }

        loadingDialog = new FMCProgressDialog(this);

        // init runs before notifyGpsExe, so a subclass cannot receive GPS events during init.
        init(savedInstanceState);

        notifyGpsExe();



    }

    /**
     * Each activity instance subscribes to GetGpsEvent in onCreate and unsubscribes in onDestroy.
     * The dialog cannot be cancelled, and it appears only when the stored IS_GPS value is "1".
     * Missing settings, a missing record or any other value shows nothing.
     */
    private void notifyGpsExe() {
        gpsSubscription = RxBus.getDefault().toObservable(GetGpsEvent.class).subscribe(new RxBusSubscriber<GetGpsEvent>() {
            @Override
            public void receive(GetGpsEvent data) {
                XLog.d("bingbing", "notifyGps:ff ");

                // Settings are reread on every event, so a change to IS_GPS applies from the next
                // event.
                SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
                if (systemSetting != null){
                    SystemSetting.RecordBean record = systemSetting.getRecord();
                    if (record != null){
                        String isGps = record.getIS_GPS();
                        if(!TextUtils.isEmpty(isGps) && isGps.equals("1")){
                            // Each event creates a new dialog, and the field keeps only the latest
                            // one.
                            getGpsExcDialog = new GetGpsExcDialog(BaseActivity.this);
                            getGpsExcDialog.setCancelable(false);
                            getGpsExcDialog.setCanceledOnTouchOutside(false);
                            getGpsExcDialog.show();
                        }
                    }
                }




            }
        });
    }


    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * Returns the text trimmed at both ends, for example "  ab " gives "ab".
     */
    public String getText(TextView editText) {
        return editText.getText().toString().trim();
    }


    @Override
    public void showLoading() {
        // Shows the dialog with an empty message.
        showLoading("");
    }

    /**
     * @param msg 指定msg
     */
    public void showLoading(String msg) {
        loadingDialog.setText(msg);
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        loadingDialog.dismiss();
    }

    @Override
    public void hideEmptyHint() {

    }

    @Override
    public void showEmptyHint() {

    }

    @Override
    public void ToastMessage(String message) {

        // The toast is made with no text and then filled by setText; each call builds a new Toast.
        Toast mToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        mToast.setText(message);
        mToast.show();

    }

    @Override
    public void ToastMessage(int message) {
        Toast mToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        // The int overload passes a string resource id to setText.
        mToast.setText(message);
        mToast.show();


    }

    public void toast(String s) {
        Toast mToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        mToast.setText(s);
        mToast.show();
    }

    /**
     * Empty hook that onCreate calls only when a saved-state bundle exists.
     */
    public void recoveryData(Context context, Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Registers this activity in AppManager's cache each time state is saved.
        AppManager.getAppManager().addCacheActivity(this);//添加该Activity

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onViewStart();
        }
    }

    /**
     * Static, so every activity shares it: moving between screens keeps it true, and it becomes
     * false only in onStop when the process has left the foreground.
     */
    public static boolean isActive = false;//应用是否处于前台
    @Override
    protected void onResume() {
        // Only the first resume after going to the background runs this block; later resumes of
        // other screens find isActive true and skip it.
        if (!isActive) {
            isActive = true;
            if (standard) {
                // 0 signals a return to the foreground; onStop passes 1.
                isBackground(0);
            }
            if(LocationService.getGps!=null) {//避免被回收后运行问题
                if (LocationService.getGps.getScreenSaver() != null) {
                    LocationService.getGps.getScreenSaver().start();
                }
                if (LocationService.getGps.getInnerScreenSaver() != null) {
                    LocationService.getGps.getInnerScreenSaver().start();
                }
            }
        }
        super.onResume();
        if (presenter != null) {
            presenter.onViewResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onViewPause();
        }

    }

    @Override
    protected void onStop() {
        // Checked before super.onStop; while another activity of the app is in front, the process
        // still counts as foreground and nothing changes.
        if (!isAppOnForeground()) {
            isActive = false;
            if (standard) {
                String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                ToastMessage(appName + "正在后台运行");
                isBackground(1);
            }
           XLog.d("bingbing", "BaseActivity:onStop: "+LocationService.getGps);
            if(LocationService.getGps!=null) {
                if (LocationService.getGps.getScreenSaver() != null) {
                    LocationService.getGps.getScreenSaver().stop();
                }
                if (LocationService.getGps.getInnerScreenSaver() != null) {
                    LocationService.getGps.getInnerScreenSaver().stop();
                }
            }
        }
        super.onStop();
        if (presenter != null) {
            presenter.onViewStop();
        }
    }

    /**
     * 判断当前应用程序处于前台还是后台
     */
    public boolean isAppOnForeground() {
        ActivityManager  activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A missing process list is treated as background.
        if (appProcesses == null)
            return false;

        // Only this package's process counts, and only at IMPORTANCE_FOREGROUND; any lower
        // importance returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty hook that receives 0 on returning to the foreground and 1 on going to the background,
     * called only when standard is true.
     */
    public void isBackground(int backgroundType) {

    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation, the reverse of the one played in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Clears the presenter's view reference before the presenter field itself is dropped.
            presenter.detachView();
        }
        presenter = null;
        AppManager.getAppManager().finishActivity(this);//结束该Activity
        XLog.d("bingbing","onDestroy: "+this.getClass().getSimpleName());
        // Stops the bus from delivering GPS events to this destroyed activity; it relies on
        // onCreate having made the subscription.
        gpsSubscription.unsubscribe();
        // Dismissing here keeps the dialog from outliving this activity's window.
        if (getGpsExcDialog != null && getGpsExcDialog.isShowing()){
            getGpsExcDialog.dismiss();
        }
    }

    @Override
    public <T> Observable.Transformer<T, T> bind() {
        // Presenters reach this through BasePresenter.bindToLifeCycle to tie their observables to
        // this activity's lifecycle.
        return bindToLifecycle();
    }

}
