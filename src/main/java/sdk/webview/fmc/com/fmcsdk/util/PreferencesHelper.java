/*
 * Stores one object per class as JSON in a private SharedPreferences file, keyed by the class's
 * fully qualified name, so saving another instance of the same class overwrites the earlier one.
 * init must run before any other call, because getPrefs throws otherwise. Reads and writes go
 * through GsonUtil's shared Gson instance.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

/**
 * 以类名为键、JSON 为值的对象存储（User、SystemSetting 等），跨进程重启保留
 */
public class PreferencesHelper {

    private static final String PREFS_NAME = "fmc_object_store";
    private static Context appContext;

    /**
     * 由 Application 启动时传入应用上下文
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences getPrefs() {
        if (appContext == null) {
            throw new IllegalStateException("PreferencesHelper.init(Context) has not been called");
        }
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when nothing is stored for clazz and when the stored JSON no longer parses
     * into it.
     */
    public static <T> T getData(Class<T> clazz) {
        String json = getPrefs().getString(clazz.getName(), null);
        if (json == null) {
            return null;
        }
        try {
            return GsonUtil.getGsonInstance().fromJson(json, clazz);
        } catch (JsonParseException e) {
            XLog.i("PreferencesHelper: bad data for " + clazz.getName() + " " + e.getMessage());
            return null;
        }
    }

    public static void saveData(Object data) {
        if (data == null) {
            return;
        }
        // The key is the runtime class, so an instance of a subclass is read back only through
        // that subclass's Class. apply commits in memory at once and writes to disk
        // asynchronously.
        getPrefs().edit().putString(data.getClass().getName(), GsonUtil.getGsonInstance().toJson(data)).apply();
    }

    public static void remove(Class<?> clazz) {
        getPrefs().edit().remove(clazz.getName()).apply();
    }
}
