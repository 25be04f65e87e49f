/*
 * pwdEnforced is kept as the server's string, so the check is a text comparison with "1".
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 是否强制修改初始密码（/pa/common/staff/pwdEnforced），"1" 为强制
 */
public class ModfiyPassword extends BaseData<ModfiyPassword.RecordBean> {

    public static class RecordBean {
        private String pwdEnforced;

        public String getPwdEnforced() {
            return pwdEnforced;
        }
    }
}
