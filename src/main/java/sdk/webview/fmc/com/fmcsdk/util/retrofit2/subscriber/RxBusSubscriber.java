/*
 * Base subscriber for RxBus events: each event is routed to receive, and completion and errors are
 * only logged.
 */
package sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber;

import rx.Subscriber;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * RxBus 的订阅者：单个事件处理出错只记录日志，订阅继续有效
 */
public abstract class RxBusSubscriber<T> extends Subscriber<T> {
    private static final String TAG = "RxBusSubscriber";

    @Override
    public void onNext(T t) {
        // Catching here keeps a failing handler from reaching onError, which in Rx would end the
        // subscription and stop later events.
        try {
            receive(t);
        } catch (Exception e) {
            XLog.d(TAG, "receive error: " + e);
        }
    }

    @Override
    public void onCompleted() {
        XLog.d(TAG, "onCompleted");
    }

    @Override
    public void onError(Throwable e) {
        XLog.d(TAG, "onError: " + e);
    }

    public abstract void receive(T data);
}
