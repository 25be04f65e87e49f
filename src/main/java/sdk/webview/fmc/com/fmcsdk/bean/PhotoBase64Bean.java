/*
 * Offline photo result sent to H5. code, msg and type wrap a list of DataBean entries, each with
 * image content, size and id. With only setters, it is built in code and read by serialization.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 离线拍照时交给 H5 的 base64 缩略图
 */
public class PhotoBase64Bean {
    private String code;
    private String msg;
    private String type;
    private List<DataBean> data;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String content;
        private String size;
        /**
         * 时间戳，H5 删除照片时回传
         */
        private String id;

        public void setContent(String content) {
            this.content = content;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
