/*
 * Settings response whose record maps upper-case JSON keys onto fields of exactly the same names,
 * since Gson matches field names and no SerializedName is given. Every value arrives as a String,
 * so the caller must parse any numeric or flag setting.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 系统设置（/uc/mobile/sett），登录后保存
 */
public class SystemSetting extends BaseData<SystemSetting.RecordBean> {

    public static class RecordBean {
        private String IS_GPS;
        private String TRAJECTORY_CYCLE;
        private String MOBILE_FONT_COLOR;
        private String APP_START_PAGE_IMG;
        private String ABOUT_PAGE_IMG;
        private String COMPRESSION_SIZE;

        public String getIS_GPS() {
            return IS_GPS;
        }

        public String getTRAJECTORY_CYCLE() {
            return TRAJECTORY_CYCLE;
        }

        public String getMOBILE_FONT_COLOR() {
            return MOBILE_FONT_COLOR;
        }

        public String getAPP_START_PAGE_IMG() {
            return APP_START_PAGE_IMG;
        }

        public String getABOUT_PAGE_IMG() {
            return ABOUT_PAGE_IMG;
        }

        public String getCOMPRESSION_SIZE() {
            return COMPRESSION_SIZE;
        }
    }
}
