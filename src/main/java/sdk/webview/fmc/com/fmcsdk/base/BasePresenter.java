/*
 * Base presenter that holds the view, the logger and the shared preferences handed over by
 * BaseActivity.onCreate. detachView clears the view, so anything that touches view, such as
 * bindToLifeCycle, must run while it is attached.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import android.content.SharedPreferences;

import rx.Observable;

import sdk.webview.fmc.com.fmcsdk.util.FMCLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ApiFactory;

public abstract class BasePresenter<T extends BaseView>  {

    protected T view;
    public FMCLog logger;
    private SharedPreferences sharedPrefs;

    public void attachView(T mvpView, FMCLog log) {
        this.view = mvpView;
        this.logger=log;

    }

    public void detachView() {
        this.view = null;
    }

    public T getView() {
        return view;
    }

    protected void onViewAttach() {
    }

    protected void onViewStart() {
    }

    protected void onViewResume() {
    }

    protected void onViewPause() {
    }

    protected void onViewStop() {
    }

    protected void onViewDetach() {
    }

    protected <V> Observable.Transformer<V, V> bindToLifeCycle() {
        // Returns the attached view's lifecycle transformer.
        return view.bind();
    }

    protected <T> T getApi(Class<T> clz) {
        return ApiFactory.getFactory().create(clz);
    }

    public String getDefaultAddress(){
       // Returns "" when no base address is stored; setSharedPrefs must have been called first.
       return sharedPrefs.getString("base_address_url", "");
    }

    public SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    public void setSharedPrefs(SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
    }
}
