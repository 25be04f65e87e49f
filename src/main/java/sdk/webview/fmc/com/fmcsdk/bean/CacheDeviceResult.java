package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * RxBus 消息：离线设备/位置缓存结束
 */
public class CacheDeviceResult {
}
