/*
 * Extends BaseData with Object as the record type, so Gson parses record as whatever JSON shape
 * arrives: map, list or primitive. The agreement entries are read from the separate records list.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 隐私协议（/sys/settings/privacyContent）。records 为服务器内容，
 * isCustom/content/version/title* 由本地整理后一起保存
 */
public class AgreementBean extends BaseData<Object> {
    /**
     * Null when the response has no records key.
     */
    private List<RecordsBean> records;
    /**
     * 1：多条记录（自定义协议），2：只有一条记录
     */
    private int isCustom;
    private String content;
    private String version;
    private String title;
    private String title_en;
    private String title_ch;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public int getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(int isCustom) {
        this.isCustom = isCustom;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_en() {
        return title_en;
    }

    public void setTitle_en(String title_en) {
        this.title_en = title_en;
    }

    public String getTitle_ch() {
        return title_ch;
    }

    public void setTitle_ch(String title_ch) {
        this.title_ch = title_ch;
    }

    /**
     * One agreement entry as a code/value pair; it has only getters, so its values come from Gson.
     */
    public static class RecordsBean {
        private String code;
        private String value;

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }
}
