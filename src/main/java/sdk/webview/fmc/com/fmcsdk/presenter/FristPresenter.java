/*
 * Asks the user service for its CRC size, sending an XMLHttpRequest marker with the request and
 * binding the call to the presenter's lifecycle. The view goes to the response subscriber for its
 * shared handling. Neither the success callback nor the retry callback takes any further step, and
 * no loading indicator is shown.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.interfaces.FristView;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

public class FristPresenter extends BasePresenter<FristView> {

    public void getCrcResult() {
        UserApi api = getApi(UserApi.class);
        api.getCrcSize(getDefaultAddress()+"/uc/mobile/getCrcSize","XMLHttpRequest")
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {

                    }

                    @Override
                    public void onRequestAgain() {

                    }
                });
    }
}
