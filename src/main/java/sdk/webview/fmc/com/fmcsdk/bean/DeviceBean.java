/*
 * Device list response parsed by Gson. Each entry carries an id, code, description, location id
 * and project id, and setProjId lets a caller overwrite the project id after parsing.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

import java.util.List;

/**
 * 设备列表（/asset/h5/getAssetBriefVOListPage），每条记录整体存入 device 表并原样交给 H5
 */
public class DeviceBean {
    private List<RecordsBean> records;

    public List<RecordsBean> getRecords() {
        return records;
    }

    public static class RecordsBean {
        private String id;
        /**
         * code has no getter, so it is only reachable when the record is serialized as a whole.
         */
        private String code;
        private String description;
        private String locationId;
        private String projId;

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getProjId() {
            return projId;
        }

        public void setProjId(String projId) {
            this.projId = projId;
        }
    }
}
