/*
 * Fetches the privacy content setting from the server's settings endpoint and hands it to the
 * view. Loading is shown first, and the response passes through the shared transformer bound to
 * the presenter's lifecycle. On success the value of the first returned record goes to
 * agreementContent, while a retry request from the subscriber does nothing here.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.CommonApi;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.interfaces.AgreementView;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

public class AgreementPresenter extends BasePresenter<AgreementView> {

    public void getAgreement() {
        view.showLoading();
        CommonApi api = getApi(CommonApi.class);
        api.getAgreement(getDefaultAddress()+"/sys/settings/privacyContent")
                .compose(new ResponseTransformer<AgreementBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<AgreementBean>(view) {
                    @Override
                    public void success(AgreementBean baseData) {
                        view.agreementContent(baseData.getRecords().get(0).getValue());
                    }

                    @Override
                    public void onRequestAgain() {

                    }
                });
    }
}
