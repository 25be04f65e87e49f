/*
 * Writes log lines to logcat and to a per-day file on external storage. getInstance keeps one
 * instance per application context, and info and warn both go through writeLine. writeLine is
 * static and synchronized on the class, so concurrent writers append whole lines. The directory
 * comes from pref APP_NAME on every write, so changing that pref redirects later lines.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：输出到 logcat，并追加到 <外部存储>/fmc/<APP_NAME>/log/<yyyyMMdd>.log（上传日志页面列出这些文件）
 */
public class FMCLog {

    private static FMCLog instance;
    private final Context context;

    private FMCLog(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FMCLog getInstance(Context context) {
        // A new instance is built when the caller's application context differs from the stored
        // one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FMCLog(context);
        }
        return instance;
    }

    public void info(String tag, String msg) {
        // String.valueOf keeps a null msg from failing in Log.i.
        Log.i(tag, String.valueOf(msg));
        writeLine(context, "", "I", tag, msg);
    }

    public void warn(String tag, Throwable e) {
        Log.w(tag, e);
        StringWriter stack = new StringWriter();
        // The full stack trace text goes to the file, spread over several lines under one
        // timestamp.
        e.printStackTrace(new PrintWriter(stack));
        writeLine(context, "", "W", tag, stack.toString());
    }

    /**
     * 写一行日志到当天的日志文件，suffix 为 "" 或 "_h5"；写入失败时忽略
     */
    static synchronized void writeLine(Context context, String suffix, String level, String tag, String msg) {
        if (context == null) {
            return;
        }
        Writer writer = null;
        try {
            String appName = PreferenceManager.getDefaultSharedPreferences(context).getString("APP_NAME", "fmsdk");
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmc/" + appName + "/log");
            // The line is dropped silently if the directory cannot be created.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            Date now = new Date();
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            // Opened in append mode as <yyyyMMdd><suffix>.log, so all lines from one day with the
            // same suffix share a file.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, day + suffix + ".log"), true), "UTF-8");
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            Log.w("FMCLog", "write log failed: " + e.getMessage());
        } finally {
            // Closing flushes the writer; close errors are ignored, so logging never throws to the
            // caller.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
