/*
 * Carries no data; subscribers react to its class alone.
 */
package sdk.webview.fmc.com.fmcsdk.view;

/**
 * RxBus 事件：定位成功（H5Activity 收到后把定位提示改为“已定位”）。
 */
public class GetGpsSuccEvent {

    public GetGpsSuccEvent() {
    }
}
