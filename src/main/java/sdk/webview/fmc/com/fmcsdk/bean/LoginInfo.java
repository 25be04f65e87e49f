/*
 * Login response whose record holds the access token string; getRecord() returns null if the
 * record key is absent.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 登录应答（/uc/login）
 */
public class LoginInfo extends BaseData<LoginInfo.RecordBean> {

    public static class RecordBean {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
