/*
 * Maps a row of the MS18_OfficeRecord table as a key-value entity, with string accessors that read
 * through getValueNoNull and write through setValue. The nested DAO loads one record by TID or a
 * list for the current language code, using query text from string resources. Saving stamps the
 * logged-in user's identifiers and IsDelete 0. Deleting runs an UPDATE that sets IsDelete to 1 for
 * the TID, so the row stays in the table marked as deleted. Whether marked rows appear in the
 * lists depends on those query resources.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MS18_OfficeRecordEntity extends BaseEntity {
    /**
     * Used as the target table by DAO.save. The delete statement names the table directly instead
     * of using this constant.
     */
    public static final String TABLE_NAME = "MS18_OfficeRecord";

    /**
     * 数据库执行的类
     */
    public static class DAO extends BaseEntityDao<MS18_OfficeRecordEntity> {
        /**
         * The context is passed to the base DAO, which runs the queries.
         */
        public DAO(Context context) {
            super(context);
        }

        public void delete(String tid) {
            // ?1 is a numbered SQLite parameter filled by tid. If no row has that TID, the UPDATE
            // changes zero rows and nothing else happens.
            DBHelper.execSQLByArgs("UPDATE MS18_OfficeRecord SET IsDelete = 1 WHERE TID = ?1", tid);
        }

        /**
         * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.DAO.getOfficeByTID
         * 通过tid得到出差
         *
         * @param tid 出差的记录ID
         * @return 出差信息实体
         */
        public MS18_OfficeRecordEntity getOfficeByTID(String tid) {
            // The query resource takes tid as its only argument. The first row is used and any
            // further rows are ignored.
            List<MS18_OfficeRecordEntity> mList = getList(R.string.getOfficeAbsenceByTID, tid);
            // An empty result gives null, so callers must check before reading fields.
            return (mList.isEmpty()) ? null : mList.get(0);
        }

        public List<MS18_OfficeRecordEntity> getOfficeList() {
            // The current language code is the only argument. The result is returned as given,
            // which may be empty.
            return getList(R.string.getOfficeList, VSfaConfig.getLanguageCode());
        }

        public String save(MS18_OfficeRecordEntity item) {
            // IsDelete and the person and account fields are written onto the caller's item,
            // replacing earlier values. The item is changed in place.
            item.setValue("IsDelete", "0");
            // Each field calls getLastLoginEntity again, so all of them reflect the login current
            // at save time.
            item.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            item.setValue("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            item.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            // Returns whatever the base save returns for this table.
            return super.save(TABLE_NAME, item);
        }

    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getTID
     *
     * @return 记录ID
     */
    public String getTID() {
        // This TID is the value that getOfficeByTID and delete take.
        return getValueNoNull("TID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setTID
     *
     * @param value 记录ID
     */
    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * 获取出差记录的账号ID
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getAccountID
     *
     * @return 账号ID
     */
    public String getAccountID() {
        // DAO.save overwrites this from the logged-in account.
        return getValueNoNull("AccountID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setAccountID
     *
     * @param value 账号ID
     */
    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    /**
     * GPS定位精确度
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getAccuracy
     *
     * @return 精确度
     */
    public String getAccuracy() {
        // Kept as text. No numeric range is checked here.
        return getValueNoNull("Accuracy");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setAccuracy
     *
     * @param value 精确度
     */
    public void setAccuracy(String value) {
        setValue("Accuracy", value);
    }

    /**
     * 审批时间
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getApprovalDateTime
     *
     * @return 审批时间
     */
    public String getApprovalDateTime() {
        // Times are plain strings, and nothing here parses or validates their format.
        return getValueNoNull("ApprovalDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setApprovalDateTime
     *
     * @param value 审批时间
     */
    public void setApprovalDateTime(String value) {
        setValue("ApprovalDateTime", value);
    }

    /**
     * 审批人ID
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getApprovalPersonID
     *
     * @return 审批人ID
     */
    public String getApprovalPersonID() {
        return getValueNoNull("ApprovalPersonID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setApprovalPersonID
     *
     * @param value 审批人ID
     */
    public void setApprovalPersonID(String value) {
        setValue("ApprovalPersonID", value);
    }

    /**
     * 审批人名字
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getApprovalPersonName
     *
     * @return 审批人名字
     */
    public String getApprovalPersonName() {
        return getValueNoNull("ApprovalPersonName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setApprovalPersonName
     *
     * @param value 审批人名字
     */
    public void setApprovalPersonName(String value) {
        setValue("ApprovalPersonName", value);
    }

    /**
     * 审批备注
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getApprovalRemark
     *
     * @return 审批备注
     */
    public String getApprovalRemark() {
        return getValueNoNull("ApprovalRemark");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setApprovalRemark
     *
     * @param value 审批备注
     */
    public void setApprovalRemark(String value) {
        setValue("ApprovalRemark", value);
    }

    /**
     * 审批状态
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getApprovalStatus
     *
     * @return 审批状态
     */
    public String getApprovalStatus() {
        // A string code stored and returned without any check of its value.
        return getValueNoNull("ApprovalStatus");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setApprovalStatus
     *
     * @param value 审批状态
     */
    public void setApprovalStatus(String value) {
        setValue("ApprovalStatus", value);
    }

    /**
     * 出差结束时间
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getEndDateTime
     *
     * @return 出差结束时间
     */
    public String getEndDateTime() {
        // The order of start and end times is not checked here.
        return getValueNoNull("EndDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setEndDateTime
     *
     * @param value 出差结束时间
     */
    public void setEndDateTime(String value) {
        setValue("EndDateTime", value);
    }

    /**
     * 出差的结束节点所在地名称
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getEndStateName
     *
     * @return 出差的结束节点所在地名称
     */
    public String getEndStateName() {
        // The end place's name and its region ID are stored separately. Nothing here keeps the two
        // consistent.
        return getValueNoNull("EndStateName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setEndStateName
     *
     * @param value 出差的结束节点所在地名称
     */
    public void setEndStateName(String value) {
        setValue("EndStateName", value);
    }

    /**
     * 结束出差的节点所在地区ID
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getEndStateRegionID
     *
     * @return 结束出差的节点所在地区ID
     */
    public String getEndStateRegionID() {
        // Paired with EndStateName above.
        return getValueNoNull("EndStateRegionID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setEndStateRegionID
     *
     * @param value 结束出差的节点所在地区ID
     */
    public void setEndStateRegionID(String value) {
        setValue("EndStateRegionID", value);
    }

    /**
     * 是否删除 1代表删除
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getIsDelete
     *
     * @return 是否删除
     */
    public String getIsDelete() {
        // Save writes "0" and DAO.delete writes 1 through SQL. This getter returns whichever value
        // is stored, as text.
        return getValueNoNull("IsDelete");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setIsDelete
     *
     * @param value 是否删除
     */
    public void setIsDelete(String value) {
        // Setting this only changes the entity in memory. Saving it does not help, because
        // DAO.save resets the flag to "0".
        setValue("IsDelete", value);
    }

    /**
     * 纬度
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getLAT
     *
     * @return 纬度
     */
    public String getLAT() {
        // Coordinates are text, so callers convert to and from numbers themselves.
        return getValueNoNull("LAT");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setLAT
     *
     * @param value 纬度
     */
    public void setLAT(String value) {
        setValue("LAT", value);
    }

    /**
     * 经度
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getLNG
     *
     * @return 经度
     */
    public String getLNG() {
        return getValueNoNull("LNG");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setLNG
     *
     * @param value 经度
     */
    public void setLNG(String value) {
        setValue("LNG", value);
    }

    /**
     * 位置
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getLocation
     *
     * @return 位置
     */
    public String getLocation() {
        return getValueNoNull("Location");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setLocation
     *
     * @param value 位置
     */
    public void setLocation(String value) {
        setValue("Location", value);
    }

    /**
     * 人员ID
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getPersonID
     *
     * @return 人员ID
     */
    public String getPersonID() {
        // DAO.save replaces this with the logged-in person's ID.
        return getValueNoNull("PersonID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setPersonID
     *
     * @param value 人员ID
     */
    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    /**
     * 人员名字
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getPersonName
     *
     * @return 人员名字
     */
    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setPersonName
     *
     * @param value 人员名字
     */
    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    /**
     * 出差类型
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getOfficeTypeKey
     *
     * @return 出差类型
     */
    public String getOfficeTypeKey() {
        // Holds the office type key. The name accessor at the end of the class reads a different
        // key.
        return getValueNoNull("OfficeTypeKey");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setOfficeTypeKey
     *
     * @param value 出差类型
     */
    public void setOfficeTypeKey(String value) {
        setValue("OfficeTypeKey", value);
    }

    /**
     * 操作时间
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getRecordDateTime
     *
     * @return 操作时间
     */
    public String getRecordDateTime() {
        // DAO.save does not set this, so the caller supplies the operation time.
        return getValueNoNull("RecordDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setRecordDateTime
     *
     * @param value 操作时间
     */
    public void setRecordDateTime(String value) {
        setValue("RecordDateTime", value);
    }

    /**
     * 备注
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getRemark
     *
     * @return 备注
     */
    public String getRemark() {
        return getValueNoNull("Remark");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setRemark
     *
     * @param value 备注
     */
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    /**
     * 出差开始时间
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getStartDateTime
     *
     * @return 出差开始时间
     */
    public String getStartDateTime() {
        // Stored as text, like the end time. Neither is parsed here.
        return getValueNoNull("StartDateTime");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setStartDateTime
     *
     * @param value 出差开始时间
     */
    public void setStartDateTime(String value) {
        setValue("StartDateTime", value);
    }

    /**
     * 开始出差的节点
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getStartStateName
     *
     * @return 开始出差的节点
     */
    public String getStartStateName() {
        // The start place's name and its region ID are stored separately, mirroring the end
        // fields.
        return getValueNoNull("StartStateName");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setStartStateName
     *
     * @param value 开始出差的节点
     */
    public void setStartStateName(String value) {
        setValue("StartStateName", value);
    }

    /**
     * 开始出差的节点所在地区ID
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getStartStateRegionID
     *
     * @return 开始出差的节点所在地区ID
     */
    public String getStartStateRegionID() {
        // Paired with StartStateName above.
        return getValueNoNull("StartStateRegionID");
    }

    /**
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.setStartStateRegionID
     *
     * @param value 开始出差的节点所在地区ID
     */
    public void setStartStateRegionID(String value) {
        setValue("StartStateRegionID", value);
    }

    /**
     * 出差类型
     * net.fentalio.vsfa.v101v.attendance.MS18_OfficeRecordEntity.getVacationTypeName
     *
     * @return 出差类型
     */
    public String getVacationTypeName() {
        // Reads the value stored under the key va, and this class has no setter for that key.
        return getValueNoNull("va");
    }

}
