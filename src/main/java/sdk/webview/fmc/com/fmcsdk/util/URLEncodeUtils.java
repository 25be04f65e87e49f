/*
 * Decodes URL-encoded text as UTF-8, where "+" becomes a space. On failure, such as a malformed
 * escape like "%zz", it logs and returns the input unchanged.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLEncodeUtils {

    /**
     * URL 解码（UTF-8）；无法解码时原样返回
     */
    public static String decoder(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            XLog.i("URL decode failed: " + e.getMessage());
            return text;
        }
    }
}
