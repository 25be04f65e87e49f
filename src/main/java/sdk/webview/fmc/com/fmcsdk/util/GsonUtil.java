/*
 * Shares one Gson with default settings among all callers; Gson instances are thread-safe.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson getGsonInstance() {
        return GSON;
    }
}
