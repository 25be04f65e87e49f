/*
 * Uploads one log file as a multipart form part and tells the view which file and row finished.
 * The path is built from external storage, the fmc folder, the APP_NAME preference and the log
 * folder, so it points where the log list reads.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import android.os.Environment;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.interfaces.UploadLogView;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

/**
 * 上传本地日志文件
 */
public class UploadLogPresenter extends BasePresenter<UploadLogView> {

    /**
     * 上传 <外部存储>/fmc/<APP_NAME>/log/<fileName>，index 为列表中的行
     */
    public void uploadLog(final String fileName, final int index) {
        // 与 UploadLogActivity 列出日志的目录一致
        String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmc/"
                + getSharedPrefs().getString("APP_NAME", "fmsdk");
        // For example, with APP_NAME unset and fileName a.log, the path is
        // <storage>/fmc/fmsdk/log/a.log.
        final File file = new File(rootpath + "/log/" + fileName);
        // A missing file is only logged: there is no loading indicator and no view callback.
        if (!file.exists()) {
            XLog.d("UploadLogPresenter", "uploadLog: no file " + file.getPath());
            return;
        }
        view.showLoading();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), file);
        // The form part is named file, keeps the original file name and is sent as text/plain.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        getApi(UserApi.class)
                .uploadLog(getDefaultAddress() + "/file/upload/uploadLog", "XMLHttpRequest", UserHelper.getToken(), part)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        // file is final so the callback can hand the same File object back.
                        view.uploadLogSuccess(file, index);
                    }

                    @Override
                    public void onRequestAgain() {
                        // A retry rebuilds the path, reading APP_NAME again.
                        uploadLog(fileName, index);
                    }
                });
    }
}
