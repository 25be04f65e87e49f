/*
 * Issues the settings screen's three requests through UserApi with the shared header value and the
 * current token. Each request is bound to the view lifecycle and re-issued unchanged from
 * onRequestAgain. getLang hands the whole dictionary reply to the view. setLangList echoes the
 * chosen position and code back. getPermissionsList reduces the permission list to one boolean.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;
import sdk.webview.fmc.com.fmcsdk.interfaces.SettingView;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

/**
 * 系统设置：语言列表、保存语言、离线包权限
 */
public class SettingPresenter extends BasePresenter<SettingView> {
    /**
     * Passed as the second argument of every UserApi call in this class.
     */
    private static final String XRW = "XMLHttpRequest";
    /**
     * 下载离线包的权限编码
     */
    private static final String PERMISSION_OFFLINE_CACHE = "APP_OFFLINE_CACHE";

    /**
     * 可选语言列表
     */
    public void getLang() {
        // Only success is handled here, and errors use ResponseSubscriber's defaults.
        getApi(UserApi.class)
                .getLang(getDefaultAddress() + "/sys/dict/lang", XRW, UserHelper.getToken())
                .compose(new ResponseTransformer<DDTypeBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<DDTypeBean>(view) {
                    @Override
                    public void success(DDTypeBean baseData) {
                        view.getLangSuccess(baseData);
                    }

                    @Override
                    public void onRequestAgain() {
                        getLang();
                    }
                });
    }

    /**
     * 保存用户选择的语言
     */
    public void setLangList(final int which, final String code) {
        view.showLoading();
        getApi(UserApi.class)
                .setLang(getDefaultAddress() + "/uc/user/setLang", XRW, UserHelper.getToken(), code)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        // which is the list position and code is the language code. The server
                        // receives only code, and both are echoed unchanged so the view can mark
                        // the choice.
                        view.setLangListSuccess(which, code);
                    }

                    @Override
                    public boolean operationError(BaseData data, String errCode, String msg) {
                        view.setLangListError();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 页面自己提示，不再弹网络异常
                        XLog.d("SettingPresenter", "setLangList onError: " + e);
                        // Because super.onError is skipped, hideLoading must be called here, or
                        // the indicator opened by showLoading would stay up.
                        view.hideLoading();
                        view.setLangListError();
                    }

                    @Override
                    public void onRequestAgain() {
                        setLangList(which, code);
                    }
                });
    }

    /**
     * 是否有下载离线包的权限
     */
    public void getPermissionsList() {
        getApi(UserApi.class)
                .getPermissions(getDefaultAddress() + "/uc/user/getPermissions", XRW, UserHelper.getToken())
                .compose(new ResponseTransformer<DDTypeBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<DDTypeBean>(view) {
                    @Override
                    public void success(DDTypeBean baseData) {
                        // Starts false, so a null list, an empty list or a list without the code
                        // gives no permission. For example, codes [A, APP_OFFLINE_CACHE] give
                        // true, and the loop stops at the second entry.
                        boolean isCache = false;
                        if (baseData.getRecords() != null) {
                            for (DDTypeBean.RecordsBean recordsBean : baseData.getRecords()) {
                                // Calling equals on the constant keeps a null code from throwing.
                                if (PERMISSION_OFFLINE_CACHE.equals(recordsBean.getCode())) {
                                    isCache = true;
                                    break;
                                }
                            }
                        }
                        view.getPermissionsListSuccess(isCache);
                    }

                    @Override
                    public void onRequestAgain() {
                        getPermissionsList();
                    }
                });
    }
}
