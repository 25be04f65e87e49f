/*
 * Maps a stored language index to a Locale and applies a Locale to a context's resources. Callers
 * pass getLocal's result to switchLanguage.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 多语言：下标与 pref "lang" 一致，0 简体中文，1 英文，2 繁体中文
 */
public class Language {

    public static Locale getLocal(int index) {
        switch (index) {
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.TRADITIONAL_CHINESE;
            // Any index other than 1 or 2, including negatives, falls back to simplified Chinese.
            default:
                return Locale.SIMPLIFIED_CHINESE;
        }
    }

    public static void switchLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // This updates the context's Resources object in place, so strings loaded through it after
        // this call use the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
