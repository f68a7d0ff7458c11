/*
 * Holds one row of MS136_WorkRecordScore: a person's day with separate morning and afternoon plan
 * fields (work type, planned and actual address, content), a summary with its time, location and
 * efficiency, and an audit text. The nested DAO saves rows and loads plans. Column values go
 * through getValue and setValue, but the tree popup and weekName are plain Java fields. They live
 * only on the object and are not written through setValue.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.StateRegionTreeEntityV1;
import net.fentalio.vsfa.v003v.component.TreePopupWindow;

/**
 * 工作计划和工作总结的实体
 */

public class MS136_WorkRecordScoreEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS136_WorkRecordScore";

    //region setter/getter

    public String getAMWorkType() {
        return getValue("AMWorkType");
    }

    public void setAMWorkType(String value) {
        setValue("AMWorkType", value);
    }

    public String getPMWorkType() {
        return getValue("PMWorkType");
    }

    public void setPMWorkType(String value) {
        setValue("PMWorkType", value);
    }

    public String getAccuracy() {
        return getValue("Accuracy");
    }

    public void setAccuracy(String value) {
        setValue("Accuracy", value);
    }

    /**
     * PlanCreateDateTime has only a setter, and AuditContent only a getter, so through this class
     * the plan creation time is write-only and the audit text is read-only.
     */
    public void setPlanCreateDateTime(String value) {
        setValue("PlanCreateDateTime", value);
    }


    public String getPlanDate() {
        return getValue("PlanDate");
    }

    public void setPlanDate(String value) {
        setValue("PlanDate", value);
    }

    public String getPersonName() {
        return getValue("PersonName");
    }

    public void setPersonName(String PersonName) {
        setValue("PersonName", PersonName);
    }

    public String getAMPlanAddress() {
        return getValueNoNull("AMPlanAddress");
    }

    public void setAMPlanAddress(String value) {
        setValue("AMPlanAddress", value);
    }

    public String getAMActualAddress() {
        return getValueNoNull("AMActualAddress");
    }

    public void setAMActualAddress(String value) {
        setValue("AMActualAddress", value);
    }

    public String getAMPlanContent() {
        return getValueNoNull("AMPlanContent");
    }

    public void setAMPlanContent(String value) {
        setValue("AMPlanContent", value);
    }

    public String getPMPlanAddress() {
        return getValueNoNull("PMPlanAddress");
    }

    public void setPMPlanAddress(String value) {
        setValue("PMPlanAddress", value);
    }

    public String getPMActualAddress() {
        return getValueNoNull("PMActualAddress");
    }

    public void setPMActualAddress(String value) {
        setValue("PMActualAddress", value);
    }

    public String getPMPlanContent() {
        return getValueNoNull("PMPlanContent");
    }

    public void setPMPlanContent(String value) {
        setValue("PMPlanContent", value);
    }

    public String getEffeciency() {
        return getValueNoNull("Effeciency");
    }

    public void setEffeciency(String value) {
        setValue("Effeciency", value);
    }

    public String getSummaryContent() {
        return getValueNoNull("SummaryContent");
    }

    public void setSummaryContent(String value) {
        setValue("SummaryContent", value);
    }

    public String getAuditContent() {
        return getValueNoNull("AuditContent");
    }

    public String getWorkStatus() {
        return getValue("WorkStatus");
    }

    public void setWorkStatus(String value) {
        setValue("WorkStatus", value);
    }

    public String getPersonID() {
        return getValue("PersonID");
    }


    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getAccountID() {
        return getValue("AccountID");
    }


    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getSummaryCreateDateTime() {
        return getValue("SummaryCreateDateTime");
    }


    public void setSummaryCreateDateTime(String value) {
        setValue("SummaryCreateDateTime", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }


    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }


    public String getTID() {
        return getValue("TID");
    }


    public void setTID(String value) {
        setValue("TID", value);
    }


    /**
     * A state-region tree popup kept per entity; its getter and setter use different names,
     * getEntityTreePopupWindow and setStateRegionTreeEntityTreePopupWindow.
     */
    private TreePopupWindow<StateRegionTreeEntityV1> mStateRegionTreeEntityTreePopupWindow;


    public TreePopupWindow<StateRegionTreeEntityV1> getEntityTreePopupWindow() {
        return mStateRegionTreeEntityTreePopupWindow;
    }

    public void setStateRegionTreeEntityTreePopupWindow(TreePopupWindow<StateRegionTreeEntityV1> stateRegionTreeEntityTreePopupWindow) {
        mStateRegionTreeEntityTreePopupWindow = stateRegionTreeEntityTreePopupWindow;
    }


    public String getLAT() {
        return getValue("LAT");
    }


    public void setLAT(String value) {
        setValue("LAT", value);
    }


    public String getLNG() {
        return getValue("LNG");
    }


    public void setLNG(String value) {
        setValue("LNG", value);
    }


    /**
     * Location reads and writes the SummaryAddress column, not a column named Location, so setting
     * a location fills SummaryAddress.
     */
    public String getLocation() {
        return getValue("SummaryAddress");
    }


    public void setLocation(String value) {
        setValue("SummaryAddress", value);
    }


    //替换为星期
    public String weekName;


    //endregion

    public static class WorkProofPlanDao extends BaseEntityDao<MS136_WorkRecordScoreEntity> {

        public WorkProofPlanDao(Context context) {
            super(context);
        }

        /**
         * Writes one entity to MS136_WorkRecordScore; unlike the list overload, exceptions from
         * the inherited save are not caught here.
         */
        public void save(MS136_WorkRecordScoreEntity value) {
            save(TABLE_NAME, value);
        }

        public List<MS136_WorkRecordScoreEntity> getPlanList(String personId, String currentDate) {
            // Passes personId and then currentDate as the two query arguments, through getList
            // with an Object array rather than getListByArgs.
            return getList(R.string.sql_get_work_proof_plan, new Object[]{personId, currentDate});
        }

        /**
         * Takes only the date, with no person ID. It returns the first row the query yields, or
         * null when it yields none, so any extra rows are ignored.
         */
        public MS136_WorkRecordScoreEntity getCurrentDayPlanAndAuditContent(String currentDate) {
            List<MS136_WorkRecordScoreEntity> list = getListByArgs(R.string.sql_get_work_proof_currentday_info, new String[]{currentDate});
            if (list.size() > 0) {
                return list.get(0);
            }
            return null;
        }

        /**
         * Any exception while saving the list is caught, logged as a warning and passed as text
         * p1084 to ToastEx.makeTextAndShowShort. The caller gets no exception and cannot tell from
         * the void return whether the save worked.
         */
        public void save(List<MS136_WorkRecordScoreEntity> entityList) {
            try {
                save(TABLE_NAME, entityList);
            } catch (Exception e) {
                LogEx.w("保存计划提报失败", e);
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1084));
            }
        }
    }
}
