/*
 * File helpers for readable sizes, single-file delete, H5 photo thumbnails and HTTP downloads.
 * encodeBase64FileToThum reads a photo from the h5image directory and downsamples and scales it to
 * at most THUM_MAX_SIDE on the long side. It then applies the EXIF rotation, writes the JPEG to
 * the thumbnail directory and returns it as Base64. download streams into a .tmp sibling and
 * renames it only after the body has been fully read.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class FileUtil {

    // 缩略图最长边
    private static final int THUM_MAX_SIDE = 200;

    /**
     * 可读的文件大小，如 512B、1.50KB、2.00MB
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            // Examples: 512 → "512B"; 1536 → "1.50KB"; 1048576 → "1.00MB".
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        } else {
            return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
        }
    }

    public static boolean deleteOneFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a directory; only plain files are deleted.
        return file.isFile() && file.delete();
    }

    /**
     * 生成 H5 照片的缩略图（写到 getH5ImageThumPath），返回缩略图的 base64（NO_WRAP）
     */
    public static String encodeBase64FileToThum(String imageName, Context context) throws IOException {
        String path = ImageUtils.getH5ImagePath(imageName, context);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        int sample = 1;
        // Picks the largest power of two that keeps the long side at least THUM_MAX_SIDE. For a
        // 4000 px side: 2000, 1000, 500 and 250 all pass, 125 stops the loop, so sample is 16 and
        // decoding yields about 250 px.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= THUM_MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new IOException("cannot decode: " + path);
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact scale-down to 200 px on the long side. Example: 250x150 gives scale 0.8 and
        // 200x120. The max(1, ...) keeps each side at least 1 px.
        if (longSide > THUM_MAX_SIDE) {
            float scale = (float) THUM_MAX_SIDE / longSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        // Rotates after scaling, so the thumbnail matches the EXIF orientation that the JPEG
        // re-encode does not carry.
        int degree = ImageUtils.readPictureDegree(path);
        if (degree != 0) {
            bitmap = ImageUtils.rotaingImageView(degree, bitmap);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 70. The same bytes are written to disk and returned, so the file and the
        // Base64 string match.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        byte[] bytes = out.toByteArray();
        ImageUtils.writeBytes(bytes, ImageUtils.getH5ImageThumPath(imageName, context));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static long getFileSize(String path) {
        // Returns 0 when the file does not exist.
        return new File(path).length();
    }

    /**
     * GET url into target (via a .tmp file, renamed when complete); true on success. Runs on the caller's thread.
     */
    public static boolean download(String url, File target, Context context) {
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            // Creates the target directory when needed.
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            // Does nothing for plain http URLs.
            HttpsManager.setHttpsConnection(conn, context);
            // Any status other than 200 returns false before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                XLog.i("download " + url + " HTTP " + conn.getResponseCode());
                return false;
            }
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, and the > 0 test also stops on a 0-byte read.
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
                is.close();
            }
            // The old target is removed first, because renameTo may fail when the destination
            // exists.
            if (target.exists()) {
                target.delete();
            }
            return tmp.renameTo(target);
        } catch (Exception e) {
            XLog.i("download failed: " + url + " " + e, context);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename tmp no longer exists; on the other paths a partial .tmp
            // file is removed.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }
}
