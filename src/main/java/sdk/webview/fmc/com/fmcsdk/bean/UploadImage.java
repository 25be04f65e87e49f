/*
 * Describes the reply of the multi-image upload, in which BaseData carries a list of RecordBean
 * with one entry per stored file. Each field has only a getter, so its values come only from the
 * parsed reply.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 图片上传应答（/file/upload/uploadArray），record 为数组
 */
public class UploadImage extends BaseData<List<UploadImage.RecordBean>> {

    /**
     * toString wraps all five fields in braces, and string concatenation prints null for any field
     * the reply left out.
     */
    public static class RecordBean {
        private String id;
        private String type;
        private String suffix;
        private String url;
        private String thumburl;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getUrl() {
            return url;
        }

        public String getThumburl() {
            return thumburl;
        }

        @Override
        public String toString() {
            return "{id=" + id + ", type=" + type + ", suffix=" + suffix + ", url=" + url + ", thumburl=" + thumburl + "}";
        }
    }
}
