/*
 * Retries uploading H5 photos saved in the h5_image table, on a self-repeating Handler loop that
 * runs while the service is alive. On each tick, uploadImages checks canUpload, reads every record
 * and passes each one to uploadImage. uploadImage reserves the image name in the shared uploading
 * set, posts the file and the record's owner fields on an IO thread, and releases the name when
 * the request ends. Only a response with code "200" leads to Utility.deleteH5Image. Any other
 * outcome leaves the record for a later tick.
 */
package sdk.webview.fmc.com.fmcsdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Observer;
import rx.schedulers.Schedulers;

import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.NetworkUtils;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ApiFactory;

/**
 * 离线图片补传：H5 拍照时没网（或只允许 Wi-Fi 上传而不在 Wi-Fi 下）存进 h5_image 表的照片，
 * 网络允许时（规则同 H5Activity.handleTakePic）连同 ownerId/ownerObject/ownerType 上传，
 * 成功（code "200"）后删除记录和文件，失败的留到下一轮。服务运行期间每 60 秒一轮。
 */
public class UploadImageService extends Service {
    private static final String TAG = "UploadImageService";
    /**
     * 60 * 1000 ms = 60 s, counted from the end of one uploadImages call to the start of the next.
     */
    private static final long UPLOAD_PERIOD = 60 * 1000;

    private Handler handler;
    /**
     * Guards onStartCommand, so repeated startService calls do not post a second self-repeating
     * chain.
     */
    private boolean started;
    /**
     * 正在上传的图片名，避免上一轮没结束时重复上传
     */
    private final Set<String> uploading = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Reposts itself after each pass, so one posted instance keeps the loop going until onDestroy
     * removes it. The delay starts when uploadImages returns, not when the network calls finish.
     */
    private final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            uploadImages();
            handler.postDelayed(this, UPLOAD_PERIOD);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread that runs onCreate, which for a Service is the main thread, so
        // uploadRunnable and uploadImages run there.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            handler.post(uploadRunnable);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // the loop resumes only on the next startService.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(uploadRunnable);
        super.onDestroy();
    }

    /**
     * A network is required, and Wi-Fi is also required when pref wifi_up is true. Example:
     * wifi_up=true on mobile data gives false; wifi_up=false on mobile data gives true.
     */
    private boolean canUpload() {
        if (!NetworkUtils.isAvailable(this)) {
            return false;
        }
        boolean wifiUp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wifi_up", false);
        return !wifiUp || NetworkUtils.isWifi(this);
    }

    private void uploadImages() {
        if (!canUpload()) {
            return;
        }
        List<Record> records = DBManager.getDBManager(this).getRecords("h5_image", null);
        // A null list ends this tick; the next one is still scheduled by uploadRunnable.
        if (records == null) {
            return;
        }
        XLog.d(TAG, "uploadImages: " + records.size());
        for (Record record : records) {
            uploadImage(record);
        }
    }

    private void uploadImage(final Record record) {
        final String imageName = record.getString("imageUrl");
        // add returns false when the name is still in flight from an earlier tick, so the same
        // record is not sent twice at once.
        if (TextUtils.isEmpty(imageName) || !uploading.add(imageName)) {
            return;
        }
        File file = new File(ImageUtils.getH5ImagePath(imageName, this));
        if (!file.exists()) {
            XLog.d(TAG, "uploadImage: no file " + file.getAbsolutePath());
            // The name is released so a later tick can check again; the record stays in the table.
            uploading.remove(imageName);
            return;
        }
        // The whole file is the request body; the owner fields are passed as separate arguments to
        // uploadImgWithOwner.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Runs on the RxJava io scheduler with no observeOn, so the callbacks below run off the
        // main thread while uploadImages adds names on it, which is why uploading is a
        // synchronized set.
        ApiFactory.getFactory()
                .create(UserApi.class)
                .uploadImgWithOwner(getDefaultAddress() + "/file/upload/uploadArray", "XMLHttpRequest", UserHelper.getToken(),
                        record.getString("ownerId"), record.getString("ownerObject"), record.getString("ownerType"), requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<UploadImage>() {
                    @Override
                    public void onCompleted() {
                        // Every request ends in onCompleted or onError, so the name is released
                        // after onNext either way.
                        uploading.remove(imageName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.d(TAG, "uploadImage " + imageName + ": " + e.getMessage());
                        uploading.remove(imageName);
                    }

                    @Override
                    public void onNext(UploadImage uploadImage) {
                        // Only code "200" deletes the record and file; other codes and a null body
                        // are logged, and the record is retried next tick.
                        if (uploadImage != null && "200".equals(uploadImage.getCode())) {
                            Utility.deleteH5Image(UploadImageService.this, record);
                        } else {
                            XLog.d(TAG, "uploadImage " + imageName + " refused: "
                                    + (uploadImage == null ? "" : uploadImage.getCode() + " " + uploadImage.getMsg()));
                        }
                    }
                });
    }

    private String getDefaultAddress() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty string when base_address_url has never been saved.
        return sharedPrefs.getString("base_address_url", "");
    }
}
