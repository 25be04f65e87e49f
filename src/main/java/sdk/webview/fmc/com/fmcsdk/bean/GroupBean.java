/*
 * Organisation nodes a staff member belongs to. Each node gives its id plus isWorkgroup and
 * grantAllProj, kept as the raw strings the server sends, so callers compare text rather than
 * booleans.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 人员所在的组织结构（/pa/common/staffStructure/listByStaffId）
 */
public class GroupBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String id;
        private String isWorkgroup;
        private String grantAllProj;

        public String getId() {
            return id;
        }

        public String getIsWorkgroup() {
            return isWorkgroup;
        }

        public String getGrantAllProj() {
            return grantAllProj;
        }
    }
}
