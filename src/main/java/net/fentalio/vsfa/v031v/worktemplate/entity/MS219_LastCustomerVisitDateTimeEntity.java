/*
 * Represents one MS219_LastCustomerVisitDateTime row as a BaseEntity whose accessors read and
 * write string columns by name. The nested DAO is the write path that stores such a row into that
 * table.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS219_LastCustomerVisitDateTimeEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS219_LastCustomerVisitDateTime";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String AccountID) {
        setValue("AccountID", AccountID);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
    public void setVisitDateTime(String VisitDateTime) {setValue("VisitDateTime", VisitDateTime); }

    public static class DAO extends BaseEntityDao<MS219_LastCustomerVisitDateTimeEntity> {

        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Fixes the target table to TABLE_NAME so callers pass only the entity. The inherited save
         * does the write, so every column set through the accessors above must exist in that
         * table.
         */
        public void save(MS219_LastCustomerVisitDateTimeEntity ms219LastCustomerVisitDateTimeEntity)
        {
            super.save(TABLE_NAME, ms219LastCustomerVisitDateTimeEntity);
        }

    }

}
