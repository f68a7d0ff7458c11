/*
 * Models one work-proof plan record as a key-value entity: each getter and setter reads or writes
 * a named column through BaseEntity's getValue, getValueNoNull and setValue, so the keys must
 * match the column names the queries return. The nested DAO reads these records through SQL text
 * held in string resources and writes them to the MS136_WorkRecordScore table. Two members, the
 * week name and the tree popup window, are plain Java fields rather than values stored through
 * setValue.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.wbysp.TreePopupWindow;

public class WorkProofPlanEntity extends BaseEntity {

    /**
     * Plain field, not stored under a key through setValue, so it is set and read directly instead
     * of through the column accessors below.
     */
    public String weekName;//周

    /**
     * The AM and PM plan address and content, the audit content and the summary content are read
     * with getValueNoNull; every other getter here uses getValue.
     */
    public String getAMPlanAddress() {
        return getValueNoNull("AMPlanAddress");
    }

    public void setAMPlanAddress(String AMPlanAddress) {
        setValue("AMPlanAddress", AMPlanAddress);
    }

    public String getAMPlanContent() {
        return getValueNoNull("AMPlanContent");
    }

    public void setAMPlanContent(String AMPlanContent) {
        setValue("AMPlanContent", AMPlanContent);
    }

    public String getAMWorkType() {
        return getValue("AMWorkType");
    }

    public void setAMWorkType(String AMWorkType) {
        setValue("AMWorkType", AMWorkType);
    }

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String AccountID) {
        setValue("AccountID", AccountID);
    }

    public String getAccuracy() {
        return getValue("Accuracy");
    }

    public void setAccuracy(String Accuracy) {
        setValue("Accuracy", Accuracy);
    }
    public String getAuditContent() {
        return getValueNoNull("AuditContent");
    }


    /**
     * Held beside the record's data but not as a column; only the accessor pair in this class sets
     * and returns it.
     */
    private TreePopupWindow<StateRegionTreeEntity> mStateRegionTreeEntityTreePopupWindow;

    public TreePopupWindow<StateRegionTreeEntity> getEntityTreePopupWindow() {
        return mStateRegionTreeEntityTreePopupWindow;
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getLAT() {
        return getValue("LAT");
    }

    public void setLAT(String LAT) {
        setValue("LAT", LAT);
    }

    public String getLNG() {
        return getValue("LNG");
    }

    public void setLNG(String LNG) {
        setValue("LNG", LNG);
    }

    /**
     * The location accessors use the SummaryAddress key, not a Location key, so a query must
     * return that column name for getLocation to see a value.
     */
    public String getLocation() {
        return getValue("SummaryAddress");
    }

    public void setLocation(String addressInfo) {
        setValue("SummaryAddress", addressInfo);
    }


    public String getPMPlanAddress() {
        return getValueNoNull("PMPlanAddress");
    }

    public void setPMPlanAddress(String PMPlanAddress) {
        setValue("PMPlanAddress", PMPlanAddress);
    }

    public String getPMPlanContent() {
        return getValueNoNull("PMPlanContent");
    }

    public void setPMPlanContent(String PMPlanContent) {
        setValue("PMPlanContent", PMPlanContent);
    }

    public String getPMWorkType() {
        return getValue("PMWorkType");
    }

    public void setPMWorkType(String PMWorkType) {
        setValue("PMWorkType", PMWorkType);
    }

    public String getPersonID() {
        return getValue("PersonID");
    }

    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String PersonName) {
        setValue("PersonName", PersonName);
    }

    public String getPlanDate() {
        return getValue("PlanDate");
    }

    public void setPlanDate(String PlanDate) {
        setValue("PlanDate", PlanDate);
    }


    public String getSummaryContent() {
        return getValueNoNull("SummaryContent");
    }


    public void setSummaryContent(String summaryContent) {
        setValue("SummaryContent", summaryContent);
    }


    public String getSummaryCreateDateTime() {
        return getValue("SummaryCreateDateTime");
    }

    public void setSummaryCreateDateTime(String SummaryCreateDateTime) {
        setValue("SummaryCreateDateTime", SummaryCreateDateTime);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getWorkStatus() {
        return getValue("WorkStatus");
    }

    public void setWorkStatus(String WorkStatus) {
        setValue("WorkStatus", WorkStatus);
    }

    public void setPlanCreateDateTime(String planCreateDateTime) {
        setValue("PlanCreateDateTime", planCreateDateTime);
    }

    public void setStateRegionTreeEntityTreePopupWindow(TreePopupWindow<StateRegionTreeEntity> stateRegionTreeEntityTreePopupWindow) {
        this.mStateRegionTreeEntityTreePopupWindow = stateRegionTreeEntityTreePopupWindow;
    }


    /**
     * DAO that saves to the MS136_WorkRecordScore table and reads through SQL kept in string
     * resources.
     */
    public static class WorkProofPlanDao extends BaseEntityDao<WorkProofPlanEntity> {

        public static final String table_name = "MS136_WorkRecordScore";

        /**
         * 构造方法
         *
         * @param context 上下文对象
         */
        public WorkProofPlanDao(Context context) {
            super(context);
        }

        /**
         * Runs the current-day query with the date as its only argument and keeps just the first
         * row; an empty result gives null, so callers must check before use.
         */
        public WorkProofPlanEntity getCurrentDayPlanAndAuditContent(String PlanDate) {
            List<WorkProofPlanEntity> workProofPlanEntities = getListByArgs(R.string.get_sql_work_proof_currentday_info, new String[]{PlanDate});
            if (workProofPlanEntities.size() > 0) {
                return workProofPlanEntities.get(0);
            } else {
                return null;
            }
        }

        /**
         * @param PlanDate 查询日期
         * @return 指定日期的计划列表
         */
        public List<WorkProofPlanEntity> getPlanList(String personId, String PlanDate) {
            // Arguments are bound in the order personId then PlanDate, which must match the
            // placeholder order in the SQL resource.
            return getList(R.string.get_sql_work_proof_plan, personId, PlanDate);
        }

        public void save(WorkProofPlanEntity workProofPlanEntity) {
            // Unlike the list overload, a failure here is not caught and reaches the caller.
            save(table_name, workProofPlanEntity);
        }

        public void save(List<WorkProofPlanEntity> workProofPlanEntities) {
            // A failed list save is logged and shown as a short toast instead of being thrown, so
            // the caller gets no signal that it failed.
            try {
                save(table_name, workProofPlanEntities);
            } catch (Exception ex) {
                LogEx.w("保存计划提报失败", ex);
                ToastEx.makeTextAndShowShort("保存计划提报失败");
            }
        }
    }
}
