/*
 * Callbacks of the login flow: success, connection failure, agreement content received, and an
 * agreement that must be accepted again.
 */
package sdk.webview.fmc.com.fmcsdk.interfaces;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;

public interface LoginView extends BaseView {
    void loginSuccess();

    void connentError();

    void agreementContent(AgreementBean agreementBean);

    /**
     * 协议版本与用户已同意的不一致，需要重新同意
     */
    void AgreementDiffer();
}
