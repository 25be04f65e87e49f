/*
 * Paged list of authorised project ids; each entry keeps only projId, and Gson ignores other JSON
 * keys.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 工作组授权的项目（/org/authProj/listpage）
 */
public class GroupUseBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String projId;

        public String getProjId() {
            return projId;
        }
    }
}
