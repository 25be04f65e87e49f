package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * RxBus 消息：离线设备/位置缓存开始，显示等待框
 */
public class CacheDeviceResultShowDialog {
}
