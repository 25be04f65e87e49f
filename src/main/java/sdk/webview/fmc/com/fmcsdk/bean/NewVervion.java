/*
 * Version-check response; record holds the versionId and apkurl strings as Gson parsed them.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 最新版本（/uc/mobile/getNewVersion）
 */
public class NewVervion extends BaseData<NewVervion.RecordBean> {

    public static class RecordBean {
        private String versionId;
        private String apkurl;

        public String getVersionId() {
            return versionId;
        }

        public String getApkurl() {
            return apkurl;
        }
    }
}
