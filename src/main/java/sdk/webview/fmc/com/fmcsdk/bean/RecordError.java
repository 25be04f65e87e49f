package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * RxBus 消息：录像失败
 */
public class RecordError {
}
