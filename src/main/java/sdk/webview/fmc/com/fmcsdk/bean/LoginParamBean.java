/*
 * Device details filled through setters and read only reflectively, for example when Gson turns it
 * into JSON. Unset fields stay null, and Gson leaves nulls out of the JSON by default.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * 登录时附带的设备信息（multipart 字段 attachment）
 */
public class LoginParamBean {
    private String clientType;
    private String imei;
    private String brand;
    private String os;
    private String osVersion;
    private String version;

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
