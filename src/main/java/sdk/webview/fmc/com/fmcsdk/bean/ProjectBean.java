/*
 * Project list response. Only id has a getter, while code and name stay in the parsed object so
 * each record can be serialized whole.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 用户的项目（/uc/user/getAuthProjs），每条记录整体存入 project 表
 */
public class ProjectBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String id;
        private String code;
        private String name;

        public String getId() {
            return id;
        }
    }
}
