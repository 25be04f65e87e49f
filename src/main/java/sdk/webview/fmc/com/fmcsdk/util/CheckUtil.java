/*
 * Null-tolerant emptiness check for any Collection, where null counts as empty.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import java.util.Collection;

public class CheckUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
