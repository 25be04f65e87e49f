/*
 * Sets up preferences at process start: it gives PreferencesHelper the application context, then
 * writes defaults and manifest meta-data values into the default SharedPreferences through one
 * editor, saved by a single asynchronous apply.
 */
package sdk.webview.fmc.com.fmcsdk.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;

/**
 * 独立 App 的启动：给 PreferencesHelper 应用上下文，并用清单 meta-data 写入代码读取的默认配置
 */
public class FMCApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesHelper.init(this);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // 本构建是独立 App，不是嵌入宿主的 SDK（IS_SDK 只由宿主设置）
        editor.putBoolean("standard", true);
        Object appName = Utility.getMetaData(this, "APP_NAME");
        if (appName != null) {
            // String.valueOf handles any object the meta-data lookup returns, including numbers,
            // so the pref is always stored as a String.
            editor.putString("APP_NAME", String.valueOf(appName));
        }
        // meta-data 形如 fmc_20191021165201，pref 只存 "_" 之后的 yyyyMMddHHmmss（与 AboutActivity 显示一致）
        Object versionTime = Utility.getMetaData(this, "FMC_VERSION_TIME");
        if (versionTime != null) {
            // Example: "abc_123" stores "123", and "a_b_c" stores only "b". A value without "_"
            // gives one part, so the pref is left as it was.
            String[] parts = String.valueOf(versionTime).split("_");
            if (parts.length > 1) {
                editor.putString("FMC_VERSION_TIME", parts[1]);
            }
        }
        editor.apply();
    }
}
