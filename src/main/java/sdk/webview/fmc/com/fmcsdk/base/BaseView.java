/*
 * Operations a presenter can call on a screen: loading and empty-state toggles, toasts from either
 * text or an int, and an Rx transformer that ties requests to the view's lifecycle.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import android.content.Context;

import rx.Observable;

/**
 * MVP 视图层的公共接口，由 BaseActivity 实现
 */
public interface BaseView {

    Context getViewContext();

    void showLoading();

    void hideLoading();

    void hideEmptyHint();

    void showEmptyHint();

    void ToastMessage(String message);

    void ToastMessage(int message);

    /**
     * 把请求绑定到视图的生命周期
     */
    <T> Observable.Transformer<T, T> bind();
}
