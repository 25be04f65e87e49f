/*
 * A thin wrapper over android.util.Log. i writes under the tag FMC, and d writes under a
 * caller-given tag. Overloads taking a Context also append the line to a file through FMCLog.
 * H5Log maps a free-form level string from web pages to a logcat priority.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.util.Log;

/**
 * 静态日志：带 Context 的方法同时写入日志文件（见 FMCLog）
 */
public class XLog {

    private static final String TAG = "FMC";

    public static void i(String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String msg, Context context) {
        Log.i(TAG, String.valueOf(msg));
        FMCLog.writeLine(context, "", "I", TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * H5 页面的调试日志，写入 <yyyyMMdd>_h5.log
     */
    public static void H5Log(String level, String logs, Context context) {
        String lv = level == null ? "" : level.trim().toUpperCase();
        if (lv.isEmpty()) {
            lv = "I";
        }
        int priority;
        // Only the first letter of the trimmed, upper-cased level counts: "warning" maps to WARN
        // and "err" to ERROR, and anything unmatched maps to INFO. The file line keeps the full
        // normalized text, such as "WARNING".
        if (lv.startsWith("E")) {
            priority = Log.ERROR;
        } else if (lv.startsWith("W")) {
            priority = Log.WARN;
        } else if (lv.startsWith("D")) {
            priority = Log.DEBUG;
        } else {
            priority = Log.INFO;
        }
        Log.println(priority, "H5", String.valueOf(logs));
        FMCLog.writeLine(context, "_h5", lv, "H5", logs);
    }
}
