/*
 * Location entries shared by the paged list and the tree query. Each gives id, description,
 * parentId, projId and an int hasChildren, which reads 0 when the key is missing.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 位置列表（/org/common/location/listPage、listtree），每条记录整体存入 location 表并原样交给 H5
 */
public class ReportSelectLocBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String id;
        private String description;
        private String parentId;
        private String projId;
        private int hasChildren;

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getParentId() {
            return parentId;
        }

        public String getProjId() {
            return projId;
        }

        public int getHasChildren() {
            return hasChildren;
        }
    }
}
