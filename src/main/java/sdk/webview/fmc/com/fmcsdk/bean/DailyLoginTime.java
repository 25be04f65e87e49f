/*
 * Snapshot of the daily login parameters, set once through the constructor and read back only
 * through toString.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * 每日登录记录的内容（与 /uc/user/addLoginHistory 的参数对应），只用于日志
 */
public class DailyLoginTime {
    private String userId;
    private String clientType;
    private String accessToken;
    private String loginType;
    private String imei;
    private String brand;
    private String os;
    private String osVersion;
    private String version;
    private String isApp;
    private String remark;

    /**
     * Arguments follow the same order as the query parameters of UserApi.dailyLoginTime after its
     * two headers, so a call site can pass the same values to both.
     */
    public DailyLoginTime(String userId, String clientType, String accessToken, String loginType, String imei,
                          String brand, String os, String osVersion, String version, String isApp, String remark) {
        this.userId = userId;
        this.clientType = clientType;
        this.accessToken = accessToken;
        this.loginType = loginType;
        this.imei = imei;
        this.brand = brand;
        this.os = os;
        this.osVersion = osVersion;
        this.version = version;
        this.isApp = isApp;
        this.remark = remark;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside quotes, for example remark='null'.
        return "DailyLoginTime{userId='" + userId + "', clientType='" + clientType + "', accessToken='" + accessToken
                + "', loginType='" + loginType + "', imei='" + imei + "', brand='" + brand + "', os='" + os
                + "', osVersion='" + osVersion + "', version='" + version + "', isApp='" + isApp
                + "', remark='" + remark + "'}";
    }
}
