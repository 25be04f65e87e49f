package sdk.webview.fmc.com.fmcsdk.view;

/**
 * RxBus 事件：定位失败或超时（BaseActivity 收到后弹出 GetGpsExcDialog）。
 */
public class GetGpsEvent {

    public GetGpsEvent() {
    }
}
