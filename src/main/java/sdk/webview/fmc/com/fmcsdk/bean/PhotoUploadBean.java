/*
 * Upload result built in code and serialized for H5. Unlike PhotoBase64Bean, its code and type are
 * ints, while each record's fields are strings.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 照片上传成功后交给 H5 的结果
 */
public class PhotoUploadBean {
    private int type;
    private int code;
    private String msg;
    private List<RecordBean> record;

    public void setType(int type) {
        this.type = type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRecord(List<RecordBean> record) {
        this.record = record;
    }

    /**
     * One uploaded file: type, id, suffix, thumburl and url strings, all set by the caller, with
     * no getters.
     */
    public static class RecordBean {
        private String type;
        private String id;
        private String suffix;
        private String thumburl;
        private String url;

        public void setType(String type) {
            this.type = type;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public void setThumburl(String thumburl) {
            this.thumburl = thumburl;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
