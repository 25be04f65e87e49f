/*
 * Converts between compact timestamps and dates with fixed patterns in the US locale. Each call
 * builds a new SimpleDateFormat, so calls from different threads share no formatter.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 版本时间 yyyyMMddHHmmss 转毫秒时间戳；为空或格式不对时返回 0
     */
    public static long dateToStamp(String time) {
        if (time == null) {
            return 0;
        }
        // Parsed in the device's default time zone. SimpleDateFormat is lenient by default, so
        // out-of-range fields roll over instead of returning 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return format.parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * 今天的日期 yyyy-MM-dd
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
