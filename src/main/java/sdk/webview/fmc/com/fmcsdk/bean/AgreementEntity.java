/*
 * Consent log entry filled through setters only. With no getters, its private fields can only be
 * read reflectively, for example when Gson serializes it.
 */
package sdk.webview.fmc.com.fmcsdk.bean;

/**
 * 同意协议的操作记录（/pa/staff/addStaffOperationLog 的 entity）
 */
public class AgreementEntity {
    private String remark;
    private String modifyContent;
    /**
     * The long ids default to 0 when never set, and are then serialized as 0.
     */
    private long staffId;
    private long id;
    private long orgId;
    private long modifyBy;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setModifyBy(long modifyBy) {
        this.modifyBy = modifyBy;
    }
}
