/*
 * Reply whose record wraps one string, remark. It is exposed only through a getter, so its value
 * comes solely from the parsed reply.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 用户最后一次同意的协议（/pa/staff/findLastOperateLog），record 可为 null
 */
public class UserAgreement extends BaseData<UserAgreement.RecordBean> {

    public static class RecordBean {
        /**
         * 已同意的协议版本
         */
        private String remark;

        public String getRemark() {
            return remark;
        }
    }
}
