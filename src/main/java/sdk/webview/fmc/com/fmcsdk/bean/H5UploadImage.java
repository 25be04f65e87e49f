/*
 * Event object with a single type string that subscribers check; it stays null until
 * setUploadImageType is called.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * RxBus 消息，例如登出时的 "LOGOUT_CLOSE_GPS"
 */
public class H5UploadImage {
    private String uploadImageType;

    public String getUploadImageType() {
        return uploadImageType;
    }

    public void setUploadImageType(String uploadImageType) {
        this.uploadImageType = uploadImageType;
    }
}
