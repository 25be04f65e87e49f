/*
 * Reply of the video upload, whose record is a single RecordBean holding the server id and url of
 * the stored file, both exposed read-only.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 视频上传应答（/file/upload/uploadVideoFile）
 */
public class UploadVideoBean extends BaseData<UploadVideoBean.RecordBean> {

    public static class RecordBean {
        private String id;
        private String url;

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
