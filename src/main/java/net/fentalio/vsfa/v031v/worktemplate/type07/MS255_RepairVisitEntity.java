/*
 * Maps one row of the MS255_RepairVisit table: each property is read and written by its column
 * name through the BaseEntity value helpers, and every value, the flag columns included, is kept
 * as a String. The nested DAO reads rows through an SQL string resource and writes entities back
 * into the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v031v.worktemplate.type07;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS255_RepairVisitEntity extends BaseEntity {
    /**
     * Table that DAO.save writes into; the read query lives in a string resource and does not use
     * this constant.
     */
    public static final String TABLE_NAME = "MS255_RepairVisit";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String value) {
        setValue("AuditDate", value);
    }

    public String getAuditNGRemark() {
        return getValueNoNull("AuditNGRemark");
    }

    public void setAuditNGRemark(String value) {
        setValue("AuditNGRemark", value);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getFeeVisitAuditID() {
        return getValueNoNull("FeeVisitAuditID");
    }

    public void setFeeVisitAuditID(String value) {
        setValue("FeeVisitAuditID", value);
    }

    /**
     * Flag columns such as this one are plain strings, so callers compare text values rather than
     * booleans.
     */
    public String getIsCompleteVisit() {
        return getValueNoNull("IsCompleteVisit");
    }

    public void setIsCompleteVisit(String value) {
        setValue("IsCompleteVisit", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsQualified() {
        return getValueNoNull("IsQualified");
    }

    public void setIsQualified(String value) {
        setValue("IsQualified", value);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String value) {
        setValue("WorkRecordID", value);
    }

    public static class DAO extends BaseEntityDao<MS255_RepairVisitEntity> {

        /**
         * Binds the DAO to the application-wide instance, so it can be created from any screen
         * without passing a context.
         */
        public DAO() {
            super(BaseApplication.getInstance());
        }

        @NonNull
        public List<MS255_RepairVisitEntity> getUnVisitByCustomerID(String customerID) {
            // Arguments fill the query placeholders in order: the current time in database format
            // first, then the customer ID; swapping them would bind the wrong values. The result
            // is marked non-null for callers.
            return super.getListByArgs(R.string.sql_get_ms255_unvisit_list, VSfaInnerClock.getCurrentDateTime4DB(), customerID);
        }

        public void save(MS255_RepairVisitEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }
}
