/*
 * Holds one exchange application row: its date, ID, remark, type and status as strings.
 */
package net.fentalio.vsfa.v109v.jmlb.exchange;

/**
 * The fields are public, so they can be set and read directly as well as through the accessors;
 * each one starts as null.
 */
public class ExchangeListItem {
    /**
     * 申请时间
     */
    public String ApplyDate;
    /**
     * 申请ID
     */
    public String ApplyID;
    /**
     * 申请描述
     */
    public String ApplyRemark;
    /**
     * 申请类别
     */
    public String ApplyType;
    /**
     * 申请状态
     */
    public String StatusKey;

    public String getApplyDate() {
        return ApplyDate;
    }

    public void setApplyDate(String value) {
        this.ApplyDate = value;
    }

    public String getApplyID() {
        return ApplyID;
    }

    public void setApplyID(String value) {
        this.ApplyID = value;
    }

    public String getApplyRemark() {
        return ApplyRemark;
    }

    public void setApplyRemark(String value) {
        this.ApplyRemark = value;
    }

    public String getApplyType() {
        return ApplyType;
    }

    public void setApplyType(String value) {
        this.ApplyType = value;
    }

    public String getStatusKey() {
        return StatusKey;
    }

    public void setStatusKey(String value) {
        this.StatusKey = value;
    }
}
