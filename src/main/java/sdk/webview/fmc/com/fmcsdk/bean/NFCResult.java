/*
 * Event carrying the NFC tag content plus a flag telling subscribers which flow asked for the
 * read; the flag defaults to false.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * RxBus 消息：读到的 NFC 标签内容
 */
public class NFCResult {
    private String code;
    /**
     * true：由扫码页打开的 NFC，结果按扫码结果处理
     */
    private boolean scanToOpenNfc;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isScanToOpenNfc() {
        return scanToOpenNfc;
    }

    public void setScanToOpenNfc(boolean scanToOpenNfc) {
        this.scanToOpenNfc = scanToOpenNfc;
    }
}
