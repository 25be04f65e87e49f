/*
 * Applied with compose to a request observable of BaseData. The cast in map converts nothing, so a
 * wrong T fails only as a ClassCastException where the subscriber uses the element.
 */
package sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 请求在 io 线程执行、结果回到主线程，并随视图的生命周期解除订阅。
 * 输入是任意应答（都是 BaseData），T 只是调用处声明的类型，运行时元素仍是接口返回的 bean。
 */
public class ResponseTransformer<T> implements Observable.Transformer<BaseData, T> {
    private final Observable.Transformer<T, T> lifecycle;

    public ResponseTransformer(Observable.Transformer<T, T> lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public Observable<T> call(Observable<BaseData> upstream) {
        // subscribeOn takes effect upstream wherever it sits, while observeOn affects only the
        // steps after it. As a result, the lifecycle transformer and the subscriber run on the
        // main thread.
        return upstream
                .map(new Func1<BaseData, T>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public T call(BaseData baseData) {
                        return (T) baseData;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycle);
    }
}
