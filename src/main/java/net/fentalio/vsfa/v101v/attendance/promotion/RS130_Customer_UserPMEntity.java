/*
 * Holds one row of RS130_Customer_UserPM, linking an account to a customer. It keeps AccountID,
 * CustomerID, IsDelete and TID as strings through BaseEntity's keyed getValueNoNull and setValue.
 * The nested DAO ties this entity type to BaseEntityDao for storage.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 人员与客户关系
 */
public class RS130_Customer_UserPMEntity extends BaseEntity {
    /**
     * Table name for this entity's rows.
     */
    public static final String TABLE_NAME = "RS130_Customer_UserPM";
    /**
     * Passing the entity type to BaseEntityDao is all that ties the table to this class; the DAO
     * adds no query of its own.
     */
    public static class DAO extends BaseEntityDao<RS130_Customer_UserPMEntity> {
        public DAO(Context db) {
            super(db);
        }
    }

    public static final String PopRange_99_促销员RS130 = "RS130";

    /**
     * The string keys used by these accessors are the column names, so a rename must match the
     * table's columns exactly.
     */
    public String getAccountID() {
        return getValueNoNull("AccountID");
    }
    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    /**
     * 是否删除
     */
    public String getIsDelete() {
        // Kept as a raw string; this class does not interpret its values.
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }
}
