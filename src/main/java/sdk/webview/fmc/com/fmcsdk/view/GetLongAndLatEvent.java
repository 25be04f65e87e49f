package sdk.webview.fmc.com.fmcsdk.view;

/**
 * RxBus 事件：新的经纬度已存入 LON_LAT_DESC（H5Activity 收到后回答等待中的 gpsCallback）。
 */
public class GetLongAndLatEvent {

    public GetLongAndLatEvent() {
    }
}
