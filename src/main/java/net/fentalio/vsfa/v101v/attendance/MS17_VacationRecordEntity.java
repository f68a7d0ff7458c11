/*
 * Maps a row of the MS17_VacationRecord table as a key-value entity, with string accessors that
 * read each column through getValueNoNull and write it through setValue. The nested DAO looks up
 * records with query text held in string resources, and it saves records after stamping them with
 * the logged-in user's identifiers and IsDelete 0. Callers fill an entity with the setters and
 * pass it to DAO.save. The lookup methods return the same entity type.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MS17_VacationRecordEntity extends BaseEntity {
    /**
     * Used as the target table by DAO.save. The read queries come from string resources, not from
     * this constant.
     */
    public static final String TABLE_NAME = "MS17_VacationRecord";

    /**
     * 数据库执行的类
     */
    public static class DAO extends BaseEntityDao<MS17_VacationRecordEntity> {
        /**
         * The context is passed to the base DAO, which runs the queries.
         */
        public DAO(Context context) {
            super(context);
        }

        /**
         * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.DAO.getPersonAbsenceByTID
         * 通过tid得到请假
         *
         * @param tid 请假的记录ID
         * @return 请假信息实体
         */
        public MS17_VacationRecordEntity getPersonAbsenceByTID(String tid) {
            // Runs the query resource with tid as its only argument and keeps the first row. An
            // empty result gives null, so callers must check before use, and any further rows with
            // the same tid are ignored.
            List<MS17_VacationRecordEntity> mList = getList(R.string.getPersonAbsenceByTID, tid);
            return (mList.isEmpty()) ? null : mList.get(0);
        }

        public List<MS17_VacationRecordEntity> getPersonList() {
            // The current language code is the only query argument. The list is returned as given,
            // which may be empty.
            return getList(R.string.getVacationList, VSfaConfig.getLanguageCode());
        }

        public String save(MS17_VacationRecordEntity item) {
            // IsDelete, PersonID, PersonName and AccountID are written onto the caller's own item,
            // replacing anything set earlier with the matching setters. The item is changed in
            // place.
            item.setValue("IsDelete", "0");
            // getLastLoginEntity is called once per field, so all three values come from whichever
            // login entity is current when save runs.
            item.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            item.setValue("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            item.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            // Returns whatever the base save returns for this table.
            return super.save(TABLE_NAME, item);
        }

    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getTID
     *
     * @return 记录ID
     */
    public String getTID() {
        // This TID is the value getPersonAbsenceByTID takes to find the record again.
        return getValueNoNull("TID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setTID
     *
     * @param value 记录ID
     */
    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * 获取请假记录的账号ID
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getAccountID
     *
     * @return 账号ID
     */
    public String getAccountID() {
        // DAO.save overwrites this from the logged-in account, so a value set here earlier does
        // not survive saving.
        return getValueNoNull("AccountID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setAccountID
     *
     * @param value 账号ID
     */
    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    /**
     * GPS定位精确度
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getAccuracy
     *
     * @return 精确度
     */
    public String getAccuracy() {
        // Kept as text like every column in this entity. No numeric range is checked here.
        return getValueNoNull("Accuracy");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setAccuracy
     *
     * @param value 精确度
     */
    public void setAccuracy(String value) {
        setValue("Accuracy", value);
    }

    /**
     * 请假申请时间
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApplyDateTime
     *
     * @return 申请时间
     */
    public String getApplyDateTime() {
        // Times are plain strings, and nothing here parses or validates their format.
        return getValueNoNull("ApplyDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApplyDateTime
     *
     * @param value 申请时间
     */
    public void setApplyDateTime(String value) {
        setValue("ApplyDateTime", value);
    }

    /**
     * 审批时间
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApprovalDateTime
     *
     * @return 审批时间
     */
    public String getApprovalDateTime() {
        // Empty until approval data is set. No accessor in this class fills it automatically.
        return getValueNoNull("ApprovalDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApprovalDateTime
     *
     * @param value 审批时间
     */
    public void setApprovalDateTime(String value) {
        setValue("ApprovalDateTime", value);
    }

    /**
     * 审批人ID
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApprovalPersonID
     *
     * @return 审批人ID
     */
    public String getApprovalPersonID() {
        return getValueNoNull("ApprovalPersonID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApprovalPersonID
     *
     * @param value 审批人ID
     */
    public void setApprovalPersonID(String value) {
        setValue("ApprovalPersonID", value);
    }

    /**
     * 审批人名字
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApprovalPersonName
     *
     * @return 审批人名字
     */
    public String getApprovalPersonName() {
        return getValueNoNull("ApprovalPersonName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApprovalPersonName
     *
     * @param value 审批人名字
     */
    public void setApprovalPersonName(String value) {
        setValue("ApprovalPersonName", value);
    }

    /**
     * 审批备注
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApprovalRemark
     *
     * @return 审批备注
     */
    public String getApprovalRemark() {
        return getValueNoNull("ApprovalRemark");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApprovalRemark
     *
     * @param value 审批备注
     */
    public void setApprovalRemark(String value) {
        setValue("ApprovalRemark", value);
    }

    /**
     * 审批状态
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getApprovalStatus
     *
     * @return 审批状态
     */
    public String getApprovalStatus() {
        // A string code that is stored and returned without any check of its value.
        return getValueNoNull("ApprovalStatus");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setApprovalStatus
     *
     * @param value 审批状态
     */
    public void setApprovalStatus(String value) {
        setValue("ApprovalStatus", value);
    }

    /**
     * 请假结束时间
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getEndDateTime
     *
     * @return 请假结束时间
     */
    public String getEndDateTime() {
        // The order of start and end times is not checked in this class.
        return getValueNoNull("EndDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setEndDateTime
     *
     * @param value 请假结束时间
     */
    public void setEndDateTime(String value) {
        setValue("EndDateTime", value);
    }

    /**
     * 是否删除 1代表删除
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getIsDelete
     *
     * @return 是否删除
     */
    public String getIsDelete() {
        // DAO.save sets this to "0". Nothing in this class sets it to "1".
        return getValueNoNull("IsDelete");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setIsDelete
     *
     * @param value 是否删除
     */
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * 纬度
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getLAT
     *
     * @return 纬度
     */
    public String getLAT() {
        // Coordinates are text, so callers convert to and from numbers themselves.
        return getValueNoNull("LAT");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setLAT
     *
     * @param value 纬度
     */
    public void setLAT(String value) {
        setValue("LAT", value);
    }

    /**
     * 经度
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getLNG
     *
     * @return 经度
     */
    public String getLNG() {
        // Stored and returned as text, paired with LAT above.
        return getValueNoNull("LNG");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setLNG
     *
     * @param value 经度
     */
    public void setLNG(String value) {
        setValue("LNG", value);
    }

    /**
     * 位置
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getLocation
     *
     * @return 位置
     */
    public String getLocation() {
        return getValueNoNull("Location");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setLocation
     *
     * @param value 位置
     */
    public void setLocation(String value) {
        setValue("Location", value);
    }

    /**
     * 人员ID
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getPersonID
     *
     * @return 人员ID
     */
    public String getPersonID() {
        // DAO.save replaces this with the logged-in person's ID.
        return getValueNoNull("PersonID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setPersonID
     *
     * @param value 人员ID
     */
    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    /**
     * 人员名字
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getPersonName
     *
     * @return 人员名字
     */
    public String getPersonName() {
        // DAO.save also replaces this, taking it from the same login entity as PersonID.
        return getValueNoNull("PersonName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setPersonName
     *
     * @param value 人员名字
     */
    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    /**
     * 备注
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getRemark
     *
     * @return 备注
     */
    public String getRemark() {
        return getValueNoNull("Remark");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setRemark
     *
     * @param value 备注
     */
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    /**
     * 请假开始时间
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getStartDateTime
     *
     * @return 请假开始时间
     */
    public String getStartDateTime() {
        return getValueNoNull("StartDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setStartDateTime
     *
     * @param value 请假开始时间
     */
    public void setStartDateTime(String value) {
        setValue("StartDateTime", value);
    }

    /**
     * 请假类型
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getVacationTypeKey
     *
     * @return 请假类型
     */
    public String getVacationTypeKey() {
        // Holds the type key. The name accessor at the end of the class reads a different key.
        return getValueNoNull("VacationTypeKey");
    }

    /**
     * 请假类型
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.setVacationTypeKey
     *
     * @param value 请假类型
     */
    public void setVacationTypeKey(String value) {
        setValue("VacationTypeKey", value);
    }

    /**
     * 请假类型
     * net.fentalio.vsfa.v101v.attendance.MS17_VacationRecordEntity.getVacationTypeName
     *
     * @return 请假类型
     */
    public String getVacationTypeName() {
        // Reads the value stored under the key va, and uses getValue where the other getters use
        // getValueNoNull. This class has no setter for that key.
        return getValue("va");
    }

}
