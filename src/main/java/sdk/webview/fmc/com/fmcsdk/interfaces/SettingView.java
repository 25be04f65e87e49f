/*
 * Callbacks of SettingPresenter for the saved language with its list position, the language list,
 * and whether the offline cache permission is present.
 */
package sdk.webview.fmc.com.fmcsdk.interfaces;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;

public interface SettingView extends BaseView {
    void setLangListSuccess(int which, String code);

    void setLangListError();

    void getLangSuccess(DDTypeBean baseData);

    void getPermissionsListSuccess(boolean isCache);
}
