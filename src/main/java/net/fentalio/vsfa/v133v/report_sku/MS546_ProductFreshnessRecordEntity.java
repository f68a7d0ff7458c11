/*
 * Wraps one row of the MS546_ProductFreshnessRecord table as a set of String properties. Each
 * getter and setter passes a fixed column key to the inherited getValueNoNull and setValue, so
 * every column is read and written as text. The nested DAO writes an entity into that table
 * through the base DAO's save.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS546_ProductFreshnessRecordEntity extends BaseEntity {
    /**
     * The DAO passes this to the base save, so it has to match the name of the stored table.
     */
    public static final String TABLE_NAME = "MS546_ProductFreshnessRecord";

    /**
     * Each getter and its setter must use the same key literal, or a value that was set will not
     * be read back.
     */
    public String getAccountID() {
        return getValueNoNull( "AccountID");
    }

    public void setAccountID(String value) {
        setValue( "AccountID", value);
    }

    public String getCustomerID() {
        return getValueNoNull( "CustomerID");
    }

    public void setCustomerID(String value) {
        setValue( "CustomerID", value);
    }

    /**
     * Like every other column here, the flag is held as a String, so its value is whatever text
     * the caller set.
     */
    public String getIsDelete() {
        return getValueNoNull( "IsDelete");
    }

    public void setIsDelete(String value) {
        setValue( "IsDelete", value);
    }

    public String getPersonID() {
        return getValueNoNull( "PersonID");
    }

    public void setPersonID(String value) {
        setValue( "PersonID", value);
    }

    public String getPersonName() {
        return getValueNoNull( "PersonName");
    }

    public void setPersonName(String value) {
        setValue( "PersonName", value);
    }

    public String getRptDate() {
        return getValueNoNull( "RptDate");
    }

    public void setRptDate(String value) {
        setValue( "RptDate", value);
    }

    public String getRptDateTime() {
        return getValueNoNull( "RptDateTime");
    }

    public void setRptDateTime(String value) {
        setValue( "RptDateTime", value);
    }

    public String getTID() {
        return getValueNoNull( "TID");
    }

    public void setTID(String value) {
        setValue( "TID", value);
    }

    public String getVisitID() {
        return getValueNoNull( "VisitID");
    }

    public void setVisitID(String value) {
        setValue( "VisitID", value);
    }

    /**
     * Holds a Context for the base DAO; its only added method supplies the table name so callers
     * never pass it.
     */
    public static class DAO extends BaseEntityDao<MS546_ProductFreshnessRecordEntity> {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Delegates to the base save with TABLE_NAME as the target table.
         */
        public void save(MS546_ProductFreshnessRecordEntity entity)
        {
            super.save(TABLE_NAME, entity);
        }
    }
}
