/*
 * Dictionary-style response whose entries are reduced to their code strings; record stays untyped
 * while the list comes from records.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

import sdk.webview.fmc.com.fmcsdk.base.BaseData;

/**
 * 字典列表（语言 /sys/dict/lang，权限 /uc/user/getPermissions）
 */
public class DDTypeBean extends BaseData<Object> {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
