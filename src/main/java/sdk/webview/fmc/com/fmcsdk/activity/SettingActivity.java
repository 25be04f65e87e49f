/*
 * Settings screen that loads saved switch states, sound names and the language label from
 * `sharedPrefs`, and writes each toggle straight back. Row taps open other screens, the language
 * dialog or the clear-cache confirmation. Language entries come from a cached `DDTypeBean` list
 * that the presenter refreshes. A successful language change stores the index and code, then
 * restarts through the login/home flow. Cache clearing and offline-package caching both report to
 * one `handler`: codes 0 and 1 come from the clear thread, 135 and 136 from RxBus events.
 * `onDestroy` ends the subscriptions and nulls that handler.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.dot.DotOnclickListener;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.bean.CacheDeviceResult;
import sdk.webview.fmc.com.fmcsdk.bean.CacheDeviceResultShowDialog;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.interfaces.SettingView;
import sdk.webview.fmc.com.fmcsdk.presenter.SettingPresenter;
import sdk.webview.fmc.com.fmcsdk.service.CacheDeviceService;
import sdk.webview.fmc.com.fmcsdk.util.CacheDataManager;
import sdk.webview.fmc.com.fmcsdk.util.Language;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBusSubscriber;
import sdk.webview.fmc.com.fmcsdk.view.GPSCustomDialog;
import sdk.webview.fmc.com.fmcsdk.view.LangDialog;
import sdk.webview.fmc.com.fmcsdk.view.SwitchView;

/**
 * Serves as both the view (`SettingView` callbacks) and the click listener for its rows, with
 * `createPresenter` supplying the `SettingPresenter` it talks to.
 */
public class SettingActivity extends BaseActivity<SettingView, SettingPresenter> implements View.OnClickListener, SettingView {

    RelativeLayout rlFeedback;
    RelativeLayout rlNfc;
    RelativeLayout rlAbout;
    RelativeLayout rlClear;
    RelativeLayout notifySetting;
    TitleBar titlebar;
    RelativeLayout uploadLog;
    RelativeLayout settingSwitchLanguageLl;
    RelativeLayout rlDownloadOffline;
    TextView tvLangHint;
    SwitchView sound_cb;
    SwitchView vibrate_cb;
    SwitchView wifi_up_cb;
    SwitchView openUploadLog;
    TextView svDownloadOffline;
    RelativeLayout rlNewTaskSound;
    RelativeLayout rlGrabTaskSound;
    RelativeLayout rlMessageNoticeSound;
    TextView tvNewSound;
    TextView tvGrabSound;
    TextView tvMessageSound;
    TextView tvData;

    /**
     * Index into `R.array.multi_language`; `showLangDialog` produces only 0 for zh-CN, 1 for EN-US
     * or 2 for zh-CHT, stored under "lang".
     */
    int selectLang;
    int _talking_data_codeless_plugin_modified;
    private final int LANG_DIALOG = 6;
    /**
     * Request codes tell `onActivityResult` which sound row launched `SoundSettingAcitivity`, so
     * the returned name lands in the matching `TextView`.
     */
    private final int NEW_CODE = 1;
    private final int GRAB_CODE = 2;
    private final int MESSAGE_CODE = 3;
    /**
     * Entries shown by `LangDialog`; seeded from the cached `DDTypeBean` in `findView` and
     * replaced in place by `getLangSuccess`.
     */
    private List<DDTypeBean.RecordsBean> langArrayList = new ArrayList<>();
    /**
     * Handler message codes chosen apart from 0 and 1, which `ClearCache` uses for success and
     * failure.
     */
    private static final int CACHE_DEVICE_RESULT = 135;
    private static final int SHOW_DIALOG_CACHE = 136;
    /**
     * Kept so `onDestroy` can end both RxBus subscriptions; they are only assigned in `init`.
     */
    private Subscription cacheResultSubscription;
    private Subscription showDialogSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        // Must run first: every field used below is still null until `findView` binds it, and it
        // also starts the language refresh.
        findView();
        // A failure computing the cache size is only logged, leaving `tvData` with its layout
        // text.
        try {
            tvData.setText(CacheDataManager.getTotalCacheSize(SettingActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        titlebar.setTitle(getString(R.string.system_setting));
        sound_cb.setState(sharedPrefs.getBoolean("sound", false));
        vibrate_cb.setState(sharedPrefs.getBoolean("vibrate", false));
        wifi_up_cb.setState(sharedPrefs.getBoolean("wifi_up", false));
        openUploadLog.setState(sharedPrefs.getBoolean("open_start_mode", false));
        rlFeedback.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlAbout.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlNfc.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlNewTaskSound.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlGrabTaskSound.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlMessageNoticeSound.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlClear.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        notifySetting.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        uploadLog.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        onSwitchListener();
        settingSwitchLanguageLl.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        // The stored index is used unchecked as an array position, so it must stay within the
        // `multi_language` array; values written by `setLangListSuccess` are 0 to 2.
        selectLang = sharedPrefs.getInt("lang", 0);
        tvLangHint.setText(getResources().getStringArray(R.array.multi_language)[selectLang]);
        tvGrabSound.setText(sharedPrefs.getString("sound_grab_name", getString(R.string.default_text)));
        tvNewSound.setText(sharedPrefs.getString("sound_new_name", getString(R.string.default_text)));
        tvMessageSound.setText(sharedPrefs.getString("sound_message_name", getString(R.string.default_text)));
        // Subscribing here means service events published while this screen is alive reach the
        // handler; the cache-device flow is started from `rlDownloadOffline` later.
        receiveCacheDeviceShowDialog();
        receiveCacheDeviceResult();
        // The reply reaches `getPermissionsListSuccess`, which shows or hides the offline-package
        // row.
        presenter.getPermissionsList();
    }

    @Override
    protected void onResume() {
        // Re-reads the three sound names on every resume so returning from other screens shows
        // current values. A name saved as any of the three literal default labels is redrawn in
        // the current locale's `default_text`. For example, "Default" stored while in English
        // shows the Chinese default label after switching language.
        super.onResume();
        String grabname = sharedPrefs.getString("sound_grab_name", getString(R.string.default_text));
        if (grabname.equals("默认") || grabname.equals("Default") || grabname.equals("默認")) {
            tvGrabSound.setText(getString(R.string.default_text));
        } else {
            tvGrabSound.setText(grabname);
        }
        String newname = sharedPrefs.getString("sound_new_name", getString(R.string.default_text));
        if (newname.equals("默认") || newname.equals("Default") || newname.equals("默認")) {
            tvNewSound.setText(getString(R.string.default_text));
        } else {
            tvNewSound.setText(newname);
        }
        String messagename = sharedPrefs.getString("sound_message_name", getString(R.string.default_text));
        if (messagename.equals("默认") || messagename.equals("Default") || messagename.equals("默認")) {
            tvMessageSound.setText(getString(R.string.default_text));
        } else {
            tvMessageSound.setText(messagename);
        }

        //设置主题
        SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
        // Only a non-empty `MOBILE_FONT_COLOR` is applied, so a saved setting without a colour
        // keeps the layout colour; for example "#FF0000" turns the language hint red.
        if (systemSetting!=null){
            String mobile_font_color = systemSetting.getRecord().getMOBILE_FONT_COLOR();
            if (!TextUtils.isEmpty(mobile_font_color)) {
                tvLangHint.setTextColor( Color.parseColor(mobile_font_color));
            }
        }
    }

    /**
     * Binds every view field, then fills the language list from cache so the dialog has entries
     * before the presenter's `getLang` reply arrives.
     */
    private void findView() {
        notifySetting = (RelativeLayout) findViewById(R.id.notify_setting);
        uploadLog = (RelativeLayout) findViewById(R.id.upload_log);
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        rlFeedback = (RelativeLayout) findViewById(R.id.rl_feedback);
        rlClear = (RelativeLayout) findViewById(R.id.rl_clear);
        rlAbout = (RelativeLayout) findViewById(R.id.rl_about);
        settingSwitchLanguageLl = (RelativeLayout) findViewById(R.id.setting_switch_language_ll);
        rlDownloadOffline = (RelativeLayout) findViewById(R.id.rl_download_offline);
        tvLangHint = (TextView) findViewById(R.id.tv_lang_hint);
        sound_cb = (SwitchView) findViewById(R.id.more_sound);
        vibrate_cb = (SwitchView) findViewById(R.id.more_vibrate);
        wifi_up_cb = (SwitchView) findViewById(R.id.more_wifi_up);
        openUploadLog = (SwitchView) findViewById(R.id.open_uplaod_log);
        svDownloadOffline = (TextView) findViewById(R.id.tv_download_offline);
        rlNfc = (RelativeLayout) findViewById(R.id.rl_nfc);
        rlNewTaskSound = (RelativeLayout) findViewById(R.id.rl_new_task_sound);
        rlGrabTaskSound = (RelativeLayout) findViewById(R.id.rl_grab_task_sound);
        rlMessageNoticeSound = (RelativeLayout) findViewById(R.id.rl_message_notice_sound);
        tvNewSound = (TextView) findViewById(R.id.tv_new_sound);
        tvGrabSound = (TextView) findViewById(R.id.tv_grab_sound);
        tvMessageSound = (TextView) findViewById(R.id.tv_message_sound);
        tvData = (TextView) findViewById(R.id.tv_data);
        DDTypeBean recordsBean = PreferencesHelper.getData(DDTypeBean.class);
        // With no cached `DDTypeBean` the list stays empty until `getLangSuccess` fills it.
        if (recordsBean != null) {
            langArrayList.addAll(recordsBean.getRecords());
        }
        presenter.getLang();
    }

    private void onSwitchListener() {
        // Each switch echoes its new state to the view and persists it at once with `apply`, under
        // the same keys `init` reads back ("sound", "vibrate", "wifi_up", "open_start_mode").
        sound_cb.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                sound_cb.setState(true);
                sharedPrefs.edit().putBoolean("sound", true).apply();
            }

            @Override
            public void toggleToOff() {
                sound_cb.setState(false);
                sharedPrefs.edit().putBoolean("sound", false).apply();
            }
        });
        vibrate_cb.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                vibrate_cb.setState(true);
                sharedPrefs.edit().putBoolean("vibrate", true).apply();
            }

            @Override
            public void toggleToOff() {
                vibrate_cb.setState(false);
                sharedPrefs.edit().putBoolean("vibrate", false).apply();
            }
        });
        wifi_up_cb.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                wifi_up_cb.setState(true);
                sharedPrefs.edit().putBoolean("wifi_up", true).apply();
            }

            @Override
            public void toggleToOff() {
                wifi_up_cb.setState(false);
                sharedPrefs.edit().putBoolean("wifi_up", false).apply();
            }
        });
        openUploadLog.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn() {
                openUploadLog.setState(true);
                sharedPrefs.edit().putBoolean("open_start_mode", true).apply();
            }

            @Override
            public void toggleToOff() {
                openUploadLog.setState(false);
                sharedPrefs.edit().putBoolean("open_start_mode", false).apply();
            }
        });

        // The offline row is wired here rather than through `onClick`; it records an analytics
        // event, then wipes and restarts device caching.
        rlDownloadOffline.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkingDataSDK.onEvent(SettingActivity.this,"系统设置-离线作业包",null);
                deleteAndCacheDevice();
            }
        }));
    }

    @Override
    protected SettingPresenter createPresenter() {
        return new SettingPresenter();
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id; every row reaching here was registered in `init` through the
        // `DotOnclickListener` wrapper.
        if (v.getId() == R.id.rl_feedback) {
            TalkingDataSDK.onEvent(this,"系统设置-意见反馈",null);
            startActivity(new Intent(getViewContext(), FeedBackActivity.class));
        } else if (v.getId() == R.id.rl_nfc) {
            startActivity(new Intent(getViewContext(), NFCActivity.class));
        } else if (v.getId() == R.id.rl_about) {
            startActivity(new Intent(getViewContext(), AboutActivity.class));
        } else if (v.getId() == R.id.setting_switch_language_ll) {
            showLangDialog();
        } else if (v.getId() == R.id.rl_new_task_sound) {
            // The three sound rows differ only in the "type" extra and request code, which
            // `onActivityResult` uses to route the picked name back.
            Intent intent = new Intent(this, SoundSettingAcitivity.class);
            intent.putExtra("type", "new");
            startActivityForResult(intent, NEW_CODE);
        } else if (v.getId() == R.id.rl_grab_task_sound) {
            Intent intent1 = new Intent(this, SoundSettingAcitivity.class);
            intent1.putExtra("type", "grab");
            startActivityForResult(intent1, GRAB_CODE);
        } else if (v.getId() == R.id.rl_message_notice_sound) {
            Intent intent2 = new Intent(this, SoundSettingAcitivity.class);
            intent2.putExtra("type", "message");
            startActivityForResult(intent2, MESSAGE_CODE);
        } else if (v.getId() == R.id.rl_clear) {
            //清空缓存
            final GPSCustomDialog customDialog = new GPSCustomDialog(this, getString(R.string.confirm_clear_cache), getString(R.string.confirm_clear_cache_content));
            customDialog.show();
            customDialog.setClicklistener(new GPSCustomDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    customDialog.dismiss();
                    showLoading();
                    new Thread(new ClearCache()).start();
                }

                @Override
                public void doCancel() {
                    customDialog.dismiss();
                }
            });
        } else if (v.getId() == R.id.notify_setting) {
            startActivity(new Intent(this, NotifySettingActivity.class));
        } else if (v.getId() == R.id.upload_log) {
            startActivity(new Intent(this, UploadLogActivity.class));
        }
    }

    /**
     * Runs off the UI thread, so it never touches views; results go to `handler` as what 0 on
     * success or 1 if any step throws.
     */
    class ClearCache implements Runnable {
        @Override
        public void run() {
            try {
                // Both flags are written before clearing, so they are set even when
                // `clearAllCache` then throws.
                sharedPrefs.edit().putBoolean("clearLocalStorage", true).apply();
                sharedPrefs.edit().putString("uploadedOfflineData", "0").apply();
                CacheDataManager.clearAllCache(SettingActivity.this);
                // The one-second pause keeps the loading indicator up at least that long before
                // the result message.
                Thread.sleep(1000);
                // onDestroy 可能已把 handler 置空：页面已关闭就不再通知
                Handler h = handler;
                if (h != null) h.sendEmptyMessage(0);
            } catch (Exception e) {
                Handler h = handler;
                if (h != null) h.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Maps the tapped entry's code case-insensitively to a language index. For example, "en-us"
     * gives which 1 with code "en-us". A code matching none of the three leaves which 0 and an
     * empty code. Both are passed to `presenter.setLangList`; `setLangListSuccess` below takes the
     * same pair.
     */
    private void showLangDialog() {
        final LangDialog langDialog = new LangDialog(SettingActivity.this, langArrayList);
        langDialog.show();
        langDialog.setOnItemClicklistener(new LangDialog.ClickListenerInterface() {
            @Override
            public void onItemClick(int postion) {
                int which = 0;
                String code = "";
                if (langArrayList.get(postion).getCode().equalsIgnoreCase("zh-CN")) {
                    which = 0;
                    code = langArrayList.get(postion).getCode();
                } else if (langArrayList.get(postion).getCode().equalsIgnoreCase("EN-US")) {
                    which = 1;
                    code = langArrayList.get(postion).getCode();
                } else if (langArrayList.get(postion).getCode().equalsIgnoreCase("zh-CHT")) {
                    which = 2;
                    code = langArrayList.get(postion).getCode();
                }
                presenter.setLangList(which, code);
                langDialog.dismiss();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only `RESULT_OK` results update a label, and other request codes are ignored; the "name"
        // extra is read from `data` without a null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case NEW_CODE:
                    tvNewSound.setText(data.getStringExtra("name"));
                    break;
                case GRAB_CODE:
                    tvGrabSound.setText(data.getStringExtra("name"));
                    break;
                case MESSAGE_CODE:
                    tvMessageSound.setText(data.getStringExtra("name"));
                    break;
            }
        }
    }

    @Override
    public void setLangListSuccess(int which, String code) {
        // Switches the app locale, stores the index that `init` uses for the hint and the raw
        // code, then restarts through `startHome` so screens rebuild in the new language.
        Language.switchLanguage(context, Language.getLocal(which));
        sharedPrefs.edit().putInt("lang", which).apply();
        sharedPrefs.edit().putString("lang_code", code).apply();
        startHome();
    }

    @Override
    public void setLangListError() {
        // Nothing is stored on failure, so the saved language and hint stay as they were.
        ToastMessage(R.string.network_error);
    }

    @Override
    public void getLangSuccess(DDTypeBean baseData) {
        // Caches the list for the next visit's `findView`, then replaces the entries in the same
        // list object the dialog was built from.
        PreferencesHelper.saveData(baseData);
        langArrayList.clear();
        langArrayList.addAll(baseData.getRecords());
    }

    @Override
    public void getPermissionsListSuccess(boolean isCache) {
        // `isCache` alone decides whether the offline-package row is reachable.
        if (isCache) {
            rlDownloadOffline.setVisibility(View.VISIBLE);
        } else {
            rlDownloadOffline.setVisibility(View.GONE);
        }
    }

    private void startHome() {
        Utility.startLoginActivityForH5Home(this);
    }


    private DialogInterface dialogs;

    /**
     * Created during construction on the main thread, so `handleMessage` runs there and may update
     * views and dialogs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After a successful clear the size is recomputed and the app restarts via
                // `startHome`; if recomputing throws, loading is hidden and the restart is
                // skipped.
                case 0:
                    hideLoading();
                    Toast.makeText(SettingActivity.this, getString(R.string.clean_success), Toast.LENGTH_SHORT).show();
                    try {
                        tvData.setText(CacheDataManager.getTotalCacheSize(SettingActivity.this));
                        startHome();
                    } catch (Exception e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    hideLoading();
                    Toast.makeText(SettingActivity.this, getString(R.string.clean_failure), Toast.LENGTH_SHORT).show();
                    break;
                case CACHE_DEVICE_RESULT:
                    // The completion toast appears only while the loading dialog from a prior
                    // `SHOW_DIALOG_CACHE` is still up; loading is hidden either way.
                    if (context != null && loadingDialog.isShowing())
                        Toast.makeText(context, context.getResources().getString(R.string.cache_device_complete), Toast.LENGTH_SHORT).show();
                    SettingActivity.this.hideLoading();
                    break;
                case SHOW_DIALOG_CACHE:
                    if (context != null) {
                        SettingActivity.this.showLoading(context.getResources().getString(R.string.cache_device));
                    }
                    break;
            }
        }
    };

    /**
     * Stops a running `CacheDeviceService` and clears its static flag. It deletes all rows of the
     * device and location tables (null selection), logging any database error and continuing. It
     * then removes `last_cache_device_time`, sets `is_can_cache` to 1 and starts the service
     * again, so the service starts with those prefs in place.
     */
    private void deleteAndCacheDevice() {//点击删除设备表里数据并重启设备定位
        //主动去删除设备表里数据并重启设备定位
        Log.d("bingbing", "deleteAndCacheDevice:entry ");
        if (CacheDeviceService.isStart) {
            stopService(new Intent(SettingActivity.this, CacheDeviceService.class));
            CacheDeviceService.isStart = false;
        }
        try {
            System.currentTimeMillis();
            DBManager.getDBManager(context).delete("device", null, null);
            DBManager.getDBManager(context).delete("location", null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        sharedPrefs.edit().remove("last_cache_device_time").apply();
        sharedPrefs.edit().putInt("is_can_cache", 1).apply();
        startService(new Intent(SettingActivity.this, CacheDeviceService.class));
    }

    private void receiveCacheDeviceResult() {
        // The RxBus event is not handled here; it is turned into a `CACHE_DEVICE_RESULT` message
        // so the handler does the UI work on its own thread.
        cacheResultSubscription = RxBus.getDefault().toObservable(CacheDeviceResult.class)
                .subscribe(new RxBusSubscriber<CacheDeviceResult>() {
                    @Override
                    public void receive(CacheDeviceResult data) {
                        Message msg = handler.obtainMessage(CACHE_DEVICE_RESULT);
                        msg.sendToTarget();
                    }
                });
    }


    private void receiveCacheDeviceShowDialog() {
        // Same forwarding as above, producing `SHOW_DIALOG_CACHE`, which opens the loading dialog
        // that the result message later closes.
        showDialogSubscription = RxBus.getDefault().toObservable(CacheDeviceResultShowDialog.class)
                .subscribe(new RxBusSubscriber<CacheDeviceResultShowDialog>() {
                    @Override
                    public void receive(CacheDeviceResultShowDialog data) {
                        Message msg = handler.obtainMessage(SHOW_DIALOG_CACHE);
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * Reads from the default `SharedPreferences` via `PreferenceManager`, returning an empty
     * string when "base_address_url" is unset.
     */
    private String getDefaultAddress() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String baseUrl = sharedPreferences.getString("base_address_url", "");
        return baseUrl;
    }

    /**
     * The RxBus subscriptions end, and pending cache-device messages are removed before the
     * handler is dropped, so queued 135/136 messages are not delivered after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cacheResultSubscription.unsubscribe();
        showDialogSubscription.unsubscribe();
        handler.removeMessages(CACHE_DEVICE_RESULT);
        handler.removeMessages(SHOW_DIALOG_CACHE);
        // `ClearCache` checks for this null and skips sending its result once the screen is
        // destroyed.
        handler = null;
    }

}
