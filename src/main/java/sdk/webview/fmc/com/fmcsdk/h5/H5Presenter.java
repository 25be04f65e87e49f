/*
 * Turns actions requested by the hosted web page into server calls and into the beans sent back to
 * it. These actions are uploading a photo or short video file, checking for a newer app build,
 * recording the daily login and changing the password. Each request joins getDefaultAddress() with
 * a fixed path, carries the "XMLHttpRequest" string and the token from UserHelper, and passes
 * through a ResponseTransformer bound to the view's lifecycle. A ResponseSubscriber then reports
 * back through the H5View. Four of the five subscribers retry from onRequestAgain by calling their
 * own method again with the same arguments. The get...SuccessList helpers only build response
 * beans and make no network call.
 */
package sdk.webview.fmc.com.fmcsdk.h5;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.DailyLoginTime;
import sdk.webview.fmc.com.fmcsdk.bean.NewVervion;
import sdk.webview.fmc.com.fmcsdk.bean.PhotoBase64Bean;
import sdk.webview.fmc.com.fmcsdk.bean.PhotoUploadBean;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.UploadVideDataBean;
import sdk.webview.fmc.com.fmcsdk.bean.UploadVideoBean;
import sdk.webview.fmc.com.fmcsdk.util.DateUtil;
import sdk.webview.fmc.com.fmcsdk.util.UpdateApkManager;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

/**
 * view, inherited from BasePresenter, is the only path back to the page. dailyLoginTime,
 * uploadVideo and modifyPassword read it before any request is sent, so it must be non-null when
 * they are called.
 */
public class H5Presenter extends BasePresenter<H5View> {

    /**
     * Holds the device id sent by the last dailyLoginTime call and is overwritten on every call.
     */
    private String imei = "";


    /**
     * 上传图片
     */
    public void uploadImgForClient(final String urlName) {

        final File files = new File(urlName);
        // A missing file ends the call silently: neither a success nor an error reaches the view,
        // so the page gets no answer at all.
        if (!files.exists()) {
            return;
        }

        // The whole file becomes one multipart/form-data body. A retry rebuilds it from urlName
        // rather than reusing this instance.
        final RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), files);
        getApi(UserApi.class)
                .uploadImgForClient(getDefaultAddress() + "/file/upload/uploadArray", "XMLHttpRequest", UserHelper.getToken(), requestBody)
                .compose(new ResponseTransformer<BaseData<UploadImage>>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<UploadImage>(view) {
                    @Override
                    public void success(UploadImage baseData) {
                        XLog.d("fmcdebug", "success:returnData " + (baseData).getRecord().toString());
                        XLog.d("fmcdebug", "success:returnData " + (baseData).getRecord().get(0).getThumburl());
                        // Only the first record is read. Its thumburl is passed next to the full
                        // bean, so the view gets the thumbnail address without unpacking it.
                        view.uploadImgForClientSuccess(baseData, baseData.getRecord().get(0).getThumburl());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // super.onError runs first so the shared error handling still happens. The
                        // view then receives 0 for every upload failure.
                        view.uploadImgForClientOnError(0);
                    }

                    @Override
                    public void onRequestAgain() {
                        // Retrying re-enters the method, so the existence check and the body
                        // creation run again for the same path.
                        uploadImgForClient(urlName);
                    }
                });
    }

    //拍照成功返回的list数据
    public PhotoUploadBean getUploadImageSuccessList(UploadImage baseData) {
        PhotoUploadBean photoUploadBean = new PhotoUploadBean();
        // Type values are fixed per bean: 2 here, "1" in getBase64SuccessList and "3" in
        // getUploadVideoSuccessList. Code 1 is set unconditionally.
        photoUploadBean.setType(Integer.parseInt("2"));
        photoUploadBean.setCode(1);
        photoUploadBean.setMsg("拍照成功");
        ArrayList<PhotoUploadBean.RecordBean> list = new ArrayList<>();
        // Only the first server record is copied, so the returned list always holds exactly one
        // entry even when the response carried several.
        PhotoUploadBean.RecordBean recordBean = new PhotoUploadBean.RecordBean();
        recordBean.setType(baseData.getRecord().get(0).getType());
        XLog.d("fmcdebugH5p", "getUploadImageSuccessList:id " + baseData.getRecord().get(0).getId());
        recordBean.setId(baseData.getRecord().get(0).getId());
        recordBean.setSuffix(baseData.getRecord().get(0).getSuffix());
        recordBean.setThumburl(baseData.getRecord().get(0).getThumburl());
        recordBean.setUrl(baseData.getRecord().get(0).getUrl());
        list.add(recordBean);
        photoUploadBean.setRecord(list);
        return photoUploadBean;
    }

    //上传视频返回数据list
    public UploadVideDataBean getUploadVideoSuccessList(String desc, String url, String localUrl,String id) {
        UploadVideDataBean uploadVideDataBean = new UploadVideDataBean();
        // desc is stored as msg, and the remote url, the local path and the server id travel back
        // together in one bean.
        uploadVideDataBean.setUrl(url);
        uploadVideDataBean.setMsg(desc);
        uploadVideDataBean.setType("3");
        uploadVideDataBean.setLocalUrl(localUrl);
        uploadVideDataBean.setId(id);
        return uploadVideDataBean;
    }

    //返回给h5的base64
    public PhotoBase64Bean getBase64SuccessList(Bundle bundle, String takePhotoType) {
        // The keys result, fileSize, timeStamp and code must be filled by whoever builds the
        // bundle. A missing long or int reads as 0 and a missing string as null.
        String result = bundle.getString("result");
        long fileSize = bundle.getLong("fileSize");
        long timeStamp = bundle.getLong("timeStamp");
        int code = bundle.getInt("code");
        PhotoBase64Bean photoBase64Bean = new PhotoBase64Bean();
        photoBase64Bean.setCode(String.valueOf(code));
        // Only takePhotoType exactly "1" yields the photo-taken message; any other value gets the
        // offline-upload message.
        if (takePhotoType.equals("1")) {
            photoBase64Bean.setMsg("拍照成功");
        } else {
            photoBase64Bean.setMsg("图片离线上传中");
        }
        photoBase64Bean.setType("1");
        ArrayList<PhotoBase64Bean.DataBean> list = new ArrayList<>();
        PhotoBase64Bean.DataBean dataBean = new PhotoBase64Bean.DataBean();
        dataBean.setContent(result);
        dataBean.setSize(String.valueOf(fileSize));
        // The capture timestamp doubles as the entry id. For example, fileSize 2048 and timeStamp
        // 12345 give size "2048" and id "12345".
        dataBean.setId(String.valueOf(timeStamp));
        list.add(dataBean);
        photoBase64Bean.setData(list);
        return photoBase64Bean;
    }

    /**
     * 检查当前版本
     */
    public void checkAppVersion(final Activity activity) {
        getApi(UserApi.class)
                .checkNewVersion(getDefaultAddress() + "/uc/mobile/getNewVersion", "XMLHttpRequest", UserHelper.getToken(), "android")
                .compose(new ResponseTransformer<BaseData<NewVervion>>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<NewVervion>(view) {
                    @Override
                    public void success(NewVervion baseData) {
                        // compareServison runs only on a successful response; a failure leaves the
                        // app without any update prompt.
                        compareServison(baseData, activity);
                    }

                    @Override
                    public void onRequestAgain() {
                        checkAppVersion(activity);
                    }
                });
    }

    //版本对比
    private void compareServison(NewVervion baseData, Activity activity) {
        XLog.i(baseData.getRecord().getApkurl());

        // FMC_VERSION_TIME is parsed by DateUtil.dateToStamp like the server's versionId. If it
        // was never stored, the check stops and no download starts.
        String Vervion = PreferenceManager.getDefaultSharedPreferences(view.getViewContext()).getString("FMC_VERSION_TIME", "");
        if (TextUtils.isEmpty(Vervion)) {
            return;
        }

        long currentVervion = DateUtil.dateToStamp(Vervion);
        long downVervion = DateUtil.dateToStamp(baseData.getRecord().getVersionId());
        // Versions compare as timestamps: only a stored value converting to a smaller number than
        // the server's versionId starts a download, and equal or newer values do nothing.
        if (currentVervion < downVervion) {
            //下载最新版本
            String apkurl = baseData.getRecord().getApkurl();
            UpdateApkManager apkManager = new UpdateApkManager();
            // A relative apkurl such as "/apk/app.apk" is prefixed with getDefaultAddress(), while
            // anything already starting with "http" is used as given.
            if (!apkurl.startsWith("http")) {
                apkurl = getDefaultAddress() + apkurl;
            }
            // versionId is handed to UpdateApkManager along with the URL. FMC_VERSION_TIME is not
            // changed here.
            apkManager.downloadApk(activity, apkurl, baseData.getRecord().getVersionId());
        }
    }

    /**
     * 上传视频
     */
    public void uploadVideo(final String localUrl) {
        final File files = new File(localUrl);
        if (!files.exists()) {
            return;
        }
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        mmr.setDataSource(localUrl);
        // The duration metadata is in milliseconds. It is read before any upload, so an over-long
        // clip never leaves the device.
        int duration = Integer.parseInt(mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // The catch covers the checked IOException that release() declares. The retriever is
            // freed before the length check, so the early return below leaves nothing open.
            mmr.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        // 11000 ms is the cut-off. A 10999 ms clip uploads, while an 11000 ms clip shows the
        // video_long_time toast and returns without any view callback.
        if (duration >= 11000) {
            Toast.makeText(view.getViewContext(), view.getViewContext().getResources().getString(R.string.video_long_time), Toast.LENGTH_SHORT).show();
            return;
        }
        final RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), files);
        getApi(UserApi.class)
                .uploadVideo(getDefaultAddress() + "/file/upload/uploadVideoFile", "XMLHttpRequest",
                        UserHelper.getToken(), requestBody)
                .compose(new ResponseTransformer<BaseData<UploadVideoBean>>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<UploadVideoBean>(view) {
                    @Override
                    public void success(UploadVideoBean baseData) {
                        // The view gets the server url and id together with localUrl, which ties
                        // the result to the recorded file.
                        view.uploadVideoSuccess(baseData.getRecord().getUrl(), localUrl, baseData.getRecord().getId());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only localUrl reaches the view, after the shared handling in
                        // super.onError.
                        view.uploadVideoError(localUrl);
                    }

                    @Override
                    public void onRequestAgain() {
                        uploadVideo(localUrl);
                    }
                });
    }

    /**
     * 每日登陆上传信息
     */

    public void dailyLoginTime() {
        // getIMEI is called twice, once for the test and once for the value. An empty result is
        // sent as "pad".
        if (TextUtils.isEmpty(Utility.getIMEI(view.getViewContext()))) {
            imei = "pad";
        } else {
            imei = Utility.getIMEI(view.getViewContext());
        }
        // The logged DailyLoginTime mirrors the request fields but holds "" where the request
        // sends "true".
        XLog.i(new DailyLoginTime(UserHelper.getUserId(), "1", UserHelper.getToken(), "1", imei,
                Build.BRAND, "android", Build.VERSION.RELEASE, "1.0", "", "").toString());
        // The token is passed twice: once ahead of the "XMLHttpRequest" string and again among the
        // login fields.
        getApi(UserApi.class)
                .dailyLoginTime(getDefaultAddress() + "/uc/user/addLoginHistory", UserHelper.getToken(),
                        "XMLHttpRequest", UserHelper.getUserId(), "1", UserHelper.getToken(), "1", imei,
                        Build.BRAND, "android", Build.VERSION.RELEASE, "1.0", "true", "")
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>() {
                    // This subscriber is built without the view, and its onRequestAgain is empty,
                    // so a failed login record is not retried.
                    @Override
                    public void success(BaseData baseData) {
                        String date = DateUtil.getCurrentDate();
                        XLog.i("当前时间：" + date);
                        // login_time is written only after the server accepts the record.
                        getSharedPrefs().edit().putString("login_time", DateUtil.getCurrentDate()).apply();
                    }

                    @Override
                    public void onRequestAgain() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    /**
     * 修改密码
     */
    public void modifyPassword(final String initialPassword, final String newPassword, final String againPassword) {
        // The loading indicator is raised before the request is built. Nothing in this method
        // lowers it.
        view.showLoading();
        // againPassword is not sent; only the initial and new passwords go to the server.
        // againPassword is kept so that a retry passes the same three arguments.
        getApi(UserApi.class)
                .modifyPassword(getDefaultAddress() + "/uc/mobile/modifyPassword", "XMLHttpRequest", UserHelper.getToken(), initialPassword, newPassword)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        view.modifyPasswordSuccess();
                        // The view is notified first, then the change_success string is shown as a
                        // toast.
                        view.ToastMessage(R.string.change_success);
                    }

                    @Override
                    public void onRequestAgain() {
                        modifyPassword(initialPassword, newPassword, againPassword);
                    }
                });
    }

}
