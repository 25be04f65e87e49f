/*
 * Writes a bitmap as a JPEG file into the page image directory and reports the outcome as a
 * boolean instead of throwing.
 */
package sdk.webview.fmc.com.fmcsdk.camera;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

public class BitmapUtils {

    /**
     * 以 JPEG 保存到 H5 图片目录（ImageUtils.getH5ImagePath(imageName)）
     */
    public static boolean saveJPGE_After(Context context, Bitmap bitmap, String imageName, int quality) {
        // A null bitmap returns false before any file is created or truncated.
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // Opening the stream creates or truncates the target file. An IOException here is
            // logged and returned as false, and finally closes the stream whichever way the try
            // ends.
            out = new FileOutputStream(ImageUtils.getH5ImagePath(imageName, context));
            // Bitmap.compress expects quality in 0 to 100 and returns false if encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            XLog.i("saveJPGE_After failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
