/*
 * Sends the profile screen's requests through UserApi and maps each reply onto PresionInfoView.
 * Every call builds its url from getDefaultAddress and passes the XMLHttpRequest value and the
 * current token. The observable goes through a ResponseTransformer bound to the view lifecycle,
 * except in logout, which uses a pass-through transformer. Every subscriber except logout's
 * re-runs the same method with the same arguments from onRequestAgain. Both image uploads check
 * for a local JPEG first and report an error at once if it is missing.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import android.text.TextUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Observable;
import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.IconBean;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.interfaces.PresionInfoView;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

/**
 * 个人信息：头像、电话/邮箱、修改密码、登出前上传离线照片、登出
 */
public class PresionInfoPresenter extends BasePresenter<PresionInfoView> {
    /**
     * Passed as the second argument of every UserApi call in this class.
     */
    private static final String XRW = "XMLHttpRequest";
    /**
     * Content type shared by both image uploads, whose file bodies are sent under it as raw bytes.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    /**
     * 获取头像（base64）
     */
    public void getIconUrl() {
        getApi(UserApi.class)
                .getIcon(getDefaultAddress() + "/uc/user/getIcon", XRW, UserHelper.getToken())
                .compose(new ResponseTransformer<IconBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<IconBean>(view) {
                    @Override
                    public void success(IconBean baseData) {
                        // A null or empty record counts as no avatar, so the view gets the error
                        // callback instead of an empty string.
                        if (TextUtils.isEmpty(baseData.getRecord())) {
                            view.getIconUrlError();
                        } else {
                            view.getIconUrlSuccess(baseData.getRecord());
                        }
                    }

                    // Server-side failures also fall back to the error callback, and returning
                    // true reports the error as handled here.
                    @Override
                    public boolean operationError(IconBean data, String code, String msg) {
                        // 没有头像（404）等：显示本地头像，不提示
                        view.getIconUrlError();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // super.onError runs first so the base subscriber's own handling still
                        // happens, and then the view falls back.
                        super.onError(e);
                        view.getIconUrlError();
                    }

                    @Override
                    public void onRequestAgain() {
                        // Re-runs the whole request, calling UserHelper.getToken() again.
                        getIconUrl();
                    }
                });
    }

    /**
     * 上传裁剪后的头像 tempsrcavatar.jpg
     */
    public void uploadImgForClient() {
        // The cropped avatar must already exist under this fixed name in the image directory. If
        // it is missing, the view gets the error with no loading indicator and no network call.
        File file = new File(ImageUtils.getImagePath("tempsrcavatar.jpg", view.getViewContext()));
        if (!file.exists()) {
            view.uploadImgForClientOnError();
            return;
        }
        // Loading starts only after the file check, so the early error path never leaves an
        // indicator showing.
        view.showLoading();
        // OkHttp reads the whole file when the request body is written, not at this line.
        RequestBody requestBody = RequestBody.create(JPEG, file);
        getApi(UserApi.class)
                .uploadIcon(getDefaultAddress() + "/uc/user/uploadIcon", XRW, UserHelper.getToken(), requestBody)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        view.uploadImgForClientSuccess();
                    }

                    // A server rejection and a transport failure both end in
                    // uploadImgForClientOnError, so the view sees a single error path.
                    @Override
                    public boolean operationError(BaseData data, String code, String msg) {
                        view.uploadImgForClientOnError();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.uploadImgForClientOnError();
                    }

                    @Override
                    public void onRequestAgain() {
                        // A retry checks the file again before rebuilding the body.
                        uploadImgForClient();
                    }
                });
    }

    /**
     * 修改电话（key = "phone"）或邮箱（key = "email"）
     */
    public void modifyUserInfo(final String key, final String value) {
        // No operationError or onError override exists here, so failures take ResponseSubscriber's
        // default handling and the view gets no modify callback.
        view.showLoading();
        getApi(UserApi.class)
                .modifyUserInfo(getDefaultAddress() + "/uc/user/updateUserInfo", XRW, UserHelper.getToken(), key, value)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        // The view receives the same key and value it sent, for example key phone
                        // with the new number, so it can update just that field.
                        view.modifyUserInfoSuccess(key, value);
                    }

                    @Override
                    public void onRequestAgain() {
                        modifyUserInfo(key, value);
                    }
                });
    }

    /**
     * 修改密码（输入已由 ChangePasswordDialog 校验）；成功后更新本地保存的密码
     */
    public void modifyPassword(final String oldPwd, final String newPwd, final String confirmPwd) {
        view.showLoading();
        getApi(UserApi.class)
                .modifyPassword(getDefaultAddress() + "/uc/mobile/modifyPassword", XRW, UserHelper.getToken(), oldPwd, newPwd)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        // Re-reads the stored user, replaces its password and saves it back. With
                        // no stored user or record, nothing local changes, but the toast still
                        // shows.
                        User user = UserHelper.getSavedUser();
                        if (user != null && user.getRecord() != null) {
                            user.getRecord().setPassword(newPwd);
                            UserHelper.saveUser(user);
                        }
                        // Success is reported only as a toast, because PresionInfoView has no
                        // password callback.
                        view.ToastMessage(R.string.change_success);
                    }

                    @Override
                    public void onRequestAgain() {
                        // A retry passes all three values again.
                        modifyPassword(oldPwd, newPwd, confirmPwd);
                    }
                });
    }

    /**
     * 上传一条离线照片（h5_image 表的记录）
     */
    public void uploadDBImg(final Record record, final int index) {
        // The record's imageUrl is resolved as an image name under the page image directory, the
        // same place BitmapUtils.saveJPGE_After writes to.
        File file = new File(ImageUtils.getH5ImagePath(record.getString("imageUrl"), view.getViewContext()));
        // A missing file reports an error without a request. These uploads never call showLoading,
        // unlike the avatar upload.
        if (!file.exists()) {
            XLog.d("PresionInfoPresenter", "uploadDBImg: file missing " + file.getPath());
            view.uploadDBImgOnError();
            return;
        }
        RequestBody requestBody = RequestBody.create(JPEG, file);
        // ownerId, ownerObject and ownerType are forwarded unchanged from the stored record as
        // separate request arguments.
        getApi(UserApi.class)
                .uploadImgWithOwner(getDefaultAddress() + "/file/upload/uploadArray", XRW, UserHelper.getToken(),
                        record.getString("ownerId"), record.getString("ownerObject"), record.getString("ownerType"),
                        requestBody)
                .compose(new ResponseTransformer<BaseData<UploadImage>>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<UploadImage>(view) {
                    @Override
                    public void success(UploadImage baseData) {
                        // Echoes the record and index back so the view knows which entry finished.
                        view.uploadDBImgsuccess(record, index);
                    }

                    @Override
                    public boolean operationError(UploadImage data, String code, String msg) {
                        view.uploadDBImgOnError();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.uploadDBImgOnError();
                    }

                    @Override
                    public void onRequestAgain() {
                        // A retry checks the file again before sending.
                        uploadDBImg(record, index);
                    }
                });
    }

    /**
     * 通知服务器登出。页面随即关闭，所以不绑定页面生命周期，结果也不处理
     */
    public void logout() {
        // The identity transformer passes the observable through unchanged, so the request is not
        // bound to the screen's lifecycle.
        getApi(UserApi.class)
                .logout(getDefaultAddress() + "/uc/logout", XRW, UserHelper.getToken())
                .compose(new ResponseTransformer<BaseData>(new Observable.Transformer<BaseData, BaseData>() {
                    @Override
                    public Observable<BaseData> call(Observable<BaseData> observable) {
                        return observable;
                    }
                }))
                .subscribe(new ResponseSubscriber<BaseData>() {
                    @Override
                    public void success(BaseData baseData) {
                        XLog.d("PresionInfoPresenter", "logout ok");
                    }

                    @Override
                    public boolean operationError(BaseData data, String code, String msg) {
                        XLog.d("PresionInfoPresenter", "logout: " + code + " " + msg);
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.d("PresionInfoPresenter", "logout onError: " + e);
                    }

                    @Override
                    public void onRequestAgain() {
                    }
                });
    }
}
