/*
 * Maps rows of the MS306_CusProductRpt table, a per-customer report record with its person, report
 * type and report date and time, onto a key-value entity. Each column is read through
 * getValueNoNull and written through setValue as a String. The nested DAO stores one entity at a
 * time.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS306_CusProductRptEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS306_CusProductRpt";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    /**
     * The date and the time of the report are held in separate columns.
     */
    public String getRptDate() {
        return getValueNoNull("RptDate");
    }

    public void setRptDate(String value) {
        setValue("RptDate", value);
    }

    public String getRptDateTime() {
        return getValueNoNull("RptDateTime");
    }

    public void setRptDateTime(String value) {
        setValue("RptDateTime", value);
    }

    public String getRptType() {
        return getValueNoNull("RptType");
    }

    public void setRptType(String value) {
        setValue("RptType", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * WorkRecordID can be set but has no getter in this class.
     */
    public void setWorkRecordID(String value) {
        setValue("WorkRecordID", value);
    }



    public static class DAO extends BaseEntityDao<MS306_CusProductRptEntity> {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Saves a single entity under TABLE_NAME and, unlike the MS235 list save, declares no
         * checked exception.
         */
        public void save(MS306_CusProductRptEntity entity){
            save(TABLE_NAME, entity);
        }
    }
}
