/*
 * Maps rows of MS295_AddCustomerAudit through keyed accessors and offers one static lookup that
 * returns the audit remark from a customer's most recent row with status '03'. The DAO class only
 * passes its Context to BaseEntityDao; the lookup goes straight to DBHelper and needs no instance.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

/**
 * 新增客户审核
 */

public class MS295_AddCustomerAuditEntity extends BaseEntity {
    /**
     * Table name constant; the remark query writes the table name inline instead of using it, so a
     * rename must touch both places.
     */
    public static final String TABLE_NAME = "MS295_AddCustomerAudit";
    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String AuditAccountID) {
        setValue("AuditAccountID", AuditAccountID);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String AuditDate) {
        setValue("AuditDate", AuditDate);
    }

    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String AuditDateTime) {
        setValue("AuditDateTime", AuditDateTime);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String AuditPersonID) {
        setValue("AuditPersonID", AuditPersonID);
    }

    public String getAuditPersonName() {
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(String AuditPersonName) {
        setValue("AuditPersonName", AuditPersonName);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String AuditRemark) {
        setValue("AuditRemark", AuditRemark);
    }

    /**
     * AuditStatusKey is a string code; the remark lookup matches it against the quoted literal
     * '03', so it is compared as text.
     */
    public String getAuditStatusKey() {
        return getValueNoNull("AuditStatusKey");
    }

    public void setAuditStatusKey(String AuditStatusKey) {
        setValue("AuditStatusKey", AuditStatusKey);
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

    public static class DAO extends BaseEntityDao<MS295_AddCustomerAuditEntity> {
        public DAO(Context ctx) {
            super(ctx);
        }

        /**
         * Selects AuditRemark from non-deleted rows with AuditStatusKey '03' for the given
         * customer, newest AuditDateTime first, and returns only that single row's remark; older
         * '03' rows and rows with any other status are ignored. The customer ID is bound as ?1.
         */
        public static CharSequence getRemarkByCustomerId(String customerId){
            return DBHelper.getStringByArgs("select AuditRemark\n" +
                    "from MS295_AddCustomerAudit\n" +
                    "where IsDelete = 0\n" +
                    "  and AuditStatusKey = '03'\n" +
                    "  and CustomerID = ?1\n" +
                    "order by AuditDateTime desc\n" +
                    "limit 1;\n",customerId);
        }
    }
}
