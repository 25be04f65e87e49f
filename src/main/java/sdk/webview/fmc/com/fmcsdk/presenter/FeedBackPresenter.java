/*
 * Submits the user's feedback text to the server along with the stored user token, and rejects
 * empty text with a toast before any request is made. On success a confirmation toast appears and
 * the view is told through submitSuccess. When the subscriber asks for a retry, the same text is
 * sent again through this same method.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import android.text.TextUtils;
import android.widget.Toast;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.CommonApi;
import sdk.webview.fmc.com.fmcsdk.interfaces.FeedBackView;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

public class FeedBackPresenter extends BasePresenter<FeedBackView> {

    public void submit(final String text) {
        // TextUtils.isEmpty treats both null and zero-length text as empty, so neither one reaches
        // the loading indicator or the network.
        if(TextUtils.isEmpty(text)){
            Toast.makeText(view.getViewContext(), view.getViewContext().getString(R.string.input_feed_back), Toast.LENGTH_SHORT).show();
            return;
        }
        view.showLoading();
        CommonApi api = getApi(CommonApi.class);
        api.submitFeedBack(getDefaultAddress()+"/uc/mobile/feedback", UserHelper.getToken(),text)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>(view) {
                    @Override
                    public void success(BaseData baseData) {
                        Toast.makeText(view.getViewContext(), view.getViewContext().getString(R.string.submit_ok), Toast.LENGTH_SHORT).show();
                        view.submitSuccess();
                    }

                    @Override
                    public void onRequestAgain() {
                        // Re-running submit repeats the empty check and shows loading again before
                        // the new request goes out.
                        submit(text);
                    }
                });
    }
}
