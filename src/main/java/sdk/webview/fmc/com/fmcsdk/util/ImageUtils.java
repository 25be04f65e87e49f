/*
 * Resolves image directories under the app's external files dir, or the internal one when external
 * is unavailable, and hands out unique image names. It also decodes, rotates, compresses and
 * downloads images. getImagePath, getH5ImagePath and getH5ImageThumPath all go through getDir,
 * which creates the folder on demand, so callers can write straight to the returned path.
 * compressIamge reads EXIF with readPictureDegree and rotates with rotaingImageView before
 * re-encoding. lastImageName is shared static state, guarded by the class lock in getImageName.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片目录与图片处理
 */
public class ImageUtils {

    private static final int DEFAULT_IMAGE_SIZE_KB = 200;
    /**
     * Holds the last name handed out by getImageName, which keeps names strictly increasing within
     * one process.
     */
    private static long lastImageName = 0;

    private static String getDir(Context context, String folder) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Ends with a slash, so callers can append a bare file name.
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 通用图片目录（头像、下载的关于/启动页背景）
     */
    public static String getImagePath(String fileName, Context context) {
        return getDir(context, "image") + fileName;
    }

    /**
     * H5 拍照图片
     */
    public static String getH5ImagePath(String fileName, Context context) {
        return getDir(context, "h5image") + fileName;
    }

    /**
     * H5 拍照图片的缩略图
     */
    public static String getH5ImageThumPath(String fileName, Context context) {
        return getDir(context, "h5image/thum") + fileName;
    }

    /**
     * 新的唯一图片名（毫秒时间戳，不含扩展名）
     */
    public static synchronized String getImageName(Context context) {
        long now = System.currentTimeMillis();
        // Two calls in the same millisecond, or a clock set back, get lastImageName + 1. Example:
        // now = 1000 on two calls gives "1000" and then "1001".
        if (now <= lastImageName) {
            now = lastImageName + 1;
        }
        lastImageName = now;
        return String.valueOf(now);
    }

    private static byte[] decodeBase64(String base64) {
        String data = base64;
        // Strips a data-URI prefix, so only the text after "base64," is decoded; input without the
        // prefix is decoded whole.
        int comma = data.indexOf("base64,");
        if (comma >= 0) {
            data = data.substring(comma + "base64,".length());
        }
        // Base64.decode throws IllegalArgumentException on bad input, and both public callers
        // catch it.
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * base64（可带 data:image/...;base64, 前缀）解码后写入文件
     */
    public static void base64ToImage(String base64, String filePath) {
        if (TextUtils.isEmpty(base64)) {
            return;
        }
        try {
            // The decoded bytes are written as they are, whatever their image format.
            writeBytes(decodeBase64(base64), filePath);
        } catch (IllegalArgumentException | IOException e) {
            XLog.i("base64ToImage failed: " + e.getMessage());
        }
    }

    /**
     * base64 图片解码为位图后以 JPEG 写入文件；不是图片时不写
     */
    public static void base64ToBitmap(String base64, String filePath) {
        if (TextUtils.isEmpty(base64)) {
            return;
        }
        try {
            byte[] bytes = decodeBase64(base64);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that are not a decodable image leave the file untouched.
            if (bitmap == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 re-encodes any source format to JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            writeBytes(out.toByteArray(), filePath);
        } catch (IllegalArgumentException | IOException e) {
            XLog.i("base64ToBitmap failed: " + e.getMessage());
        }
    }

    static void writeBytes(byte[] bytes, String filePath) throws IOException {
        // Overwrites any existing file, and the stream is closed even if write fails.
        OutputStream out = new FileOutputStream(filePath);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * 读取图片 EXIF 旋转角度：0/90/180/270
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag defaults to normal, which maps to 0; flipped and transposed
            // orientations also give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file or unreadable EXIF data also gives 0.
            return 0;
        }
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        // Returns the same instance for null or a whole-turn angle. Otherwise it returns a new
        // bitmap, and the input is not recycled.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 压缩 H5 照片（原地覆盖），大小不超过 pref "image_size"（KB，系统设置 COMPRESSION_SIZE）
     */
    public static void compressIamge(Context context, String imageName) {
        String path = getH5ImagePath(imageName, context);
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        int maxKb = DEFAULT_IMAGE_SIZE_KB;
        String size = PreferenceManager.getDefaultSharedPreferences(context).getString("image_size", "");
        if (!TextUtils.isEmpty(size)) {
            try {
                // Fractional settings are truncated, for example "150.7" → 150 KB.
                maxKb = (int) Double.parseDouble(size.trim());
            } catch (NumberFormatException e) {
                maxKb = DEFAULT_IMAGE_SIZE_KB;
            }
        }
        // Zero or negative settings fall back to 200 KB.
        if (maxKb <= 0) {
            maxKb = DEFAULT_IMAGE_SIZE_KB;
        }
        long maxBytes = maxKb * 1024L;
        // Files already within the limit are not re-encoded. Example: a 200 KB limit is 204800
        // bytes.
        if (file.length() <= maxBytes) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // 重新编码会丢掉 EXIF 方向，先按其旋转
        int degree = readPictureDegree(path);
        if (degree != 0) {
            bitmap = rotaingImageView(degree, bitmap);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps down 90, 80, … to 10 and stops at the first setting that fits.
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // 质量降到最低仍过大时按比例缩小
        while (out.size() > maxBytes && bitmap.getWidth() > 16 && bitmap.getHeight() > 16) {
            // Shrinks to 3/4 per step while both sides stay above 16 px, keeping the last quality.
            // Example: 4000x3000 → 3000x2250 → 2250x1687.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
            // createScaledBitmap can return the same instance when the size does not change, and
            // that instance must not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        try {
            // Overwrites the original photo in place.
            writeBytes(out.toByteArray(), path);
        } catch (IOException e) {
            XLog.i("compressIamge failed: " + e.getMessage());
        }
    }

    /**
     * 后台下载图片到通用图片目录，成功后以 name 中最后一个 "_" 之后的部分为键记录文件名
     * （如 xxx_AboutBG -> pref "AboutBG" = "xxx_AboutBG"）
     */
    public static void downloadImage(final Context context, final String url, final String name, final SharedPreferences sharedPrefs) {
        // Uses the application context, so the thread does not keep an Activity alive.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FileUtil.download(url, new File(getImagePath(name, appContext)), appContext)) {
                    // The key is the text after the last "_". A name without "_" uses the whole
                    // name, because lastIndexOf returns −1 and −1 + 1 = 0.
                    String key = name.substring(name.lastIndexOf("_") + 1);
                    // Written only after a successful download, so the pref is set only once the
                    // file is complete and renamed into place.
                    sharedPrefs.edit().putString(key, name).apply();
                }
            }
        }).start();
    }
}
