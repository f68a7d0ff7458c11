/*
 * Maps rows of the MS207_PromotionPlan table, where each accessor reads or writes a BaseEntity
 * value keyed by its column name. The customer name is the one exception: it can be overridden by
 * an in-memory field. The DAO runs SQL held in string resources. The plan and schedule lists are
 * bound to the last login's person and account and to a date range. The sign-in and sign-out
 * lookups by customer and date return the first row or null. save writes a list to TABLE_NAME.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 签到计划表
 */
public class MS207_PromotionPlanEntity extends BaseEntity {
    /**
     * Target table that DAO.save writes to.
     */
    public static final String TABLE_NAME = "MS207_PromotionPlan";
    public String getAccountID() { return getValue("AccountID"); }

    public void setAccountID(String value) { setValue("AccountID", value); }

    public String getCreateAccountID() { return getValue("CreateAccountID"); }

    public void setCreateAccountID(String value) { setValue("CreateAccountID", value); }

    public String getCreateDateTime() { return getValue("CreateDateTime"); }

    public void setCreateDateTime(String value) { setValue("CreateDateTime", value); }

    public String getCreatePersonID() { return getValue("CreatePersonID"); }

    public void setCreatePersonID(String value) { setValue("CreatePersonID", value); }

    public String getCustomerID() {
        return getValue("CustomerID"); }

    public void setCustomerID(String value) { setValue("CustomerID", value); }

    /**
     * Override used only by getCustomerName; it is not stored among the entity's column values.
     */
    private String mCustomerName;
    public String getCustomerName() {
        // The override wins only when it has non-whitespace text. For example, a value of "  "
        // falls back to the CustomerName column.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCustomerName)){
            return mCustomerName;
        }else {
            return getValue("CustomerName");
        }
    }

    /**
     * Writes only the override field; the CustomerName column value is left unchanged. Setting it
     * to null or blank makes the getter read the column again.
     */
    public void setCustomerName(String value) {
        mCustomerName = value;
    }

    public String getIsDelete() { return getValue("IsDelete"); }

    public void setIsDelete(String value) { setValue("IsDelete", value); }

    public String getLastUpdateAccountID() { return getValue("LastUpdateAccountID"); }

    public void setLastUpdateAccountID(String value) { setValue("LastUpdateAccountID", value); }

    public String getLastUpdateDateTime() { return getValue("LastUpdateDateTime"); }

    public void setLastUpdateDateTime(String value) { setValue("LastUpdateDateTime", value); }

    public String getLastUpdatePersonID() {
        return getValue("LastUpdatePersonID"); }

    public void setLastUpdatePersonID(String value) {
        setValue("LastUpdatePersonID", value); }

    public String getPersonID() {
        return getValue("PersonID"); }

    public void setPersonID(String value) { setValue("PersonID", value); }

    public String getPlanDate() { return getValue("PlanDate"); }

    public void setPlanDate(String value) { setValue("PlanDate", value); }

    public String getPromotionFlightID() { return getValue("PromotionFlightID"); }

    public void setPromotionFlightID(String value) { setValue("PromotionFlightID", value); }

    public String getRVersion() {
        return getValue("RVersion"); }
    public void setRVersion(String value) {
        setValue("RVersion", value); }

    public String getTID() {
        return getValue("TID"); }

    public void setTID(String value) {
        setValue("TID", value); }


    public static class DAO extends BaseEntityDao<MS207_PromotionPlanEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Arguments bind in this order: person ID and account ID of the last login, then dateFirst
         * and dateEnd. Their order must match the placeholders in the resource query.
         */
        public List<MS207_PromotionPlanEntity> getPromotionPlanList(String dateFirst, String dateEnd) {
            return super.getList(R.string.sql_get_MS207_PromotionPlanList,
                    VSfaConfig.getLastLoginEntity().getPersonID(), VSfaConfig.getLastLoginEntity().getAccountID(), dateFirst, dateEnd);
        }

        /**
         * Takes the same four arguments as the plan list but runs the schedule query, still
         * returning MS207 entities.
         */
        public List<MS207_PromotionPlanEntity> getSchedulePlanList(String dateFirst, String dateEnd) {
            return super.getList(R.string.sql_get_schedule_infos,
                    VSfaConfig.getLastLoginEntity().getPersonID(), VSfaConfig.getLastLoginEntity().getAccountID(), dateFirst, dateEnd);
        }

        /**
         * If the query matches several rows, only the first in query order is used; no match gives
         * null, so callers must check for null.
         */
        public MS207_PromotionPlanEntity getSpecifiedSignInTimePlan(String customerId, String date) {
            List<MS207_PromotionPlanEntity> list = super.getList(R.string.sql_getSpecifiedSignInTimePlan,
                    customerId, date);
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Same first-row-or-null rule as the sign-in lookup, using the sign-out query.
         */
        public MS207_PromotionPlanEntity getSpecifiedSignOutTimePlan(String customerId, String date) {
            List<MS207_PromotionPlanEntity> list = super.getList(R.string.sql_getSpecifiedSignOutTimePlan,
                    customerId, date);
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Returns whatever the base save returns for TABLE_NAME; failures come out as the declared
         * Exception.
         */
        public String save(List<MS207_PromotionPlanEntity> list) throws Exception {
            return super.save(TABLE_NAME, list);
        }
    }
}
