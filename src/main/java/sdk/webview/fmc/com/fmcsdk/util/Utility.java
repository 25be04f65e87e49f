/*
 * Static helpers shared by the SDK's screens: they read manifest meta-data and the device id,
 * extract an asset code from scanned text, launch the login, H5, scan and camera screens, and
 * delete offline H5 images. Several helpers read the default SharedPreferences keys fmc_islogin,
 * IS_SDK and base_address_url, so their behavior depends on values written elsewhere. Ending a
 * session clears stored user data before deciding whether to navigate.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;

import sdk.webview.fmc.com.fmcsdk.activity.CaptureActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.xhwl.IFMH5Activity;

public class Utility {

    /**
     * 清单 application 节点下的 meta-data，没有时返回 null
     */
    public static Object getMetaData(Context context, String key) {
        // The value keeps the type the manifest gives it, for example Integer or Boolean. Null
        // covers an absent meta-data block, an absent key and a failed package lookup.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            return info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 设备号，取不到时返回 ""
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            // A null id becomes "". So does any exception, for example one thrown when the
            // phone-state permission is missing.
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 从扫码结果中取资产编码：形如 ...?id=<code>&ver=... 时取 id 的值并解码，否则原样返回
     */
    public static String getScanCode(String scanResult) {
        if (scanResult == null) {
            return "";
        }
        String result = scanResult;
        if (result.contains("id=") && result.contains("ver=")) {
            int start = result.indexOf("id=") + 3;
            int end = result.lastIndexOf("&ver=");
            // end is below start when "&ver=" is absent (lastIndexOf gives -1) or comes before the
            // id. For example, "ver=1&id=5" is returned as is.
            if (end >= start) {
                result = URLEncodeUtils.decoder(result.substring(start, end));
            }
        }
        return result;
    }

    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // A non-Activity context has no task to join, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 结束会话：清除保存的用户信息；独立 App 时回到登录页（SDK 嵌入时只清数据）
     */
    public static void startLoginActivityOrClearData(Context context) {
        // User info and the login flag are cleared before the IS_SDK check, so an embedding host
        // also sees the session as ended even though no screen opens.
        UserHelper.clearUserInfo();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fmc_islogin", false).apply();
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_SDK", false)) {
            Intent intent = new Intent(context, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the current task, so back navigation
            // cannot return to screens of the ended session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 打开 H5 首页
     */
    public static void startLoginActivityForH5Home(Activity activity) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString("base_address_url", "");
        Intent intent = new Intent(activity, H5Activity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an H5Activity already on the back stack and finishes
        // the screens above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("h5_url", baseUrl + "/h5/index.html?statusBarHeight=0");
        intent.putExtra("h5_title", "");
        intent.putExtra("hideH5Header", false);
        activity.startActivity(intent);
    }

    public static void startForgetPasswordActivityForH5(Activity activity, String url) {
        Intent intent = new Intent(activity, IFMH5Activity.class);
        intent.putExtra("h5_url", url);
        activity.startActivity(intent);
    }

    /**
     * 扫码，结果 extra "scan_result"
     */
    public static void startScanActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("bletooth", "0");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 系统相机拍照，照片写到 ImageUtils.getImagePath(imageName)
     */
    public static void startPhotoActivity(Activity activity, int requestCode, String imageName) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size photo to this file URI, so callers read the result from
        // that path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtils.getImagePath(imageName, activity))));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 删除一条 H5 离线图片：图片文件、缩略图和 h5_image 记录
     */
    public static void deleteH5Image(Context context, Record record) {
        // imageUrl must not be null here, since isEmpty is called on it. An empty name skips the
        // file deletion, but the h5_image rows with this record's timeStamp are still deleted.
        String imageName = record.getString("imageUrl");
        if (!imageName.isEmpty()) {
            deleteH5ImageNotUpload(imageName, context);
        }
        DBManager.getDBManager(context).delete("h5_image", "timeStamp=?", new String[]{record.getString("timeStamp")});
    }

    /**
     * 删除不需要离线上传的 H5 图片及其缩略图
     */
    public static void deleteH5ImageNotUpload(String imageName, Context context) {
        // The full image and its thumbnail are both located from the same image name.
        FileUtil.deleteOneFile(ImageUtils.getH5ImagePath(imageName, context));
        FileUtil.deleteOneFile(ImageUtils.getH5ImageThumPath(imageName, context));
    }
}
