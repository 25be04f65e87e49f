/*
 * Write-only holder for a video upload result. The caller fills url, msg, type, localUrl and id
 * through setters, and nothing in the class reads them back.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * 视频上传结果，交给 H5 的 recordVideoCallback
 */
public class UploadVideDataBean {
    private String url;
    private String msg;
    private String type;
    private String localUrl;
    private String id;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setId(String id) {
        this.id = id;
    }
}
