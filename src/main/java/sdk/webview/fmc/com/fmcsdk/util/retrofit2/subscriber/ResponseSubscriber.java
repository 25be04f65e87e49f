/*
 * A base Rx subscriber for API calls that sorts each BaseData reply by its code string. Its
 * context comes from the attached BaseView or, without one, from AppManager's current activity.
 * The loadingHidden flag lets the view's hideLoading run at most once per subscriber across
 * onNext, onError and onCompleted.
 */
package sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import rx.Subscriber;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BaseView;
import sdk.webview.fmc.com.fmcsdk.util.NetworkUtils;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * 统一处理应答：code 为 "200" 时回调 success，否则先交给 operationError，
 * 返回 false 时提示服务器的 msg（401 = token 失效，另外结束会话回到登录）。
 * 带 view 的构造：请求结束（成功、业务错误、异常）时关闭加载框。
 */
public abstract class ResponseSubscriber<T extends BaseData> extends Subscriber<BaseData> {
    private static final String TAG = "ResponseSubscriber";
    private static final String CODE_SUCCESS = "200";
    private static final String CODE_TOKEN_INVALID = "401";

    private BaseView view;
    /**
     * This flag is never reset, so hideLoading reaches the view at most once in this subscriber's
     * lifetime.
     */
    private boolean loadingHidden;

    public ResponseSubscriber() {
    }

    public ResponseSubscriber(BaseView view) {
        this.view = view;
    }

    public abstract void success(T data);

    /**
     * 需要重新发起同一请求时调用
     */
    public abstract void onRequestAgain();

    /**
     * 业务错误（code 不是 200）。返回 true 表示已处理，不再做默认提示
     */
    public boolean operationError(T data, String code, String msg) {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNext(BaseData data) {
        // 先关加载框，success 里若再发请求可以重新显示
        hideLoading();
        T t = (T) data;
        // A null reply gives a null code, which is not "200". It therefore reaches operationError
        // with a null message, shows no toast and does not end the session.
        String code = data == null ? null : data.getCode();
        String msg = data == null ? null : data.getMsg();
        if (CODE_SUCCESS.equals(code)) {
            success(t);
            return;
        }
        XLog.d(TAG, "operationError: code=" + code + " msg=" + msg);
        if (operationError(t, code, msg)) {
            return;
        }
        // With no view and no current activity there is nowhere to show a toast, so the default
        // handling stops here, including the 401 session end.
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        // A 401 reply first toasts the message, when there is one, and then clears the session.
        if (CODE_TOKEN_INVALID.equals(code)) {
            Utility.startLoginActivityOrClearData(context);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Network and parsing failures end here rather than in onNext, so operationError is never
        // called for them.
        XLog.d(TAG, "onError: " + e);
        hideLoading();
        Context context = getContext();
        if (context != null) {
            NetworkUtils.exceptionToast(context, e);
        }
    }

    @Override
    public void onCompleted() {
        hideLoading();
    }

    private void hideLoading() {
        if (view != null && !loadingHidden) {
            loadingHidden = true;
            view.hideLoading();
        }
    }

    /**
     * onNext and onError skip their UI work when this returns null.
     */
    private Context getContext() {
        if (view != null) {
            return view.getViewContext();
        }
        return AppManager.getAppManager().currentActivity();
    }
}
