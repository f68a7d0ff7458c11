/*
 * Holds one row of JML158_AssetCheck, exposing each column through BaseEntity's getValueNoNull and
 * setValue under its column name. Its nested DAO ties all inherited BaseEntityDao2 operations to
 * the table by returning TABLE_NAME from getTableName. No values are parsed or checked here:
 * dates, keys and ids are read and written as plain strings.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class JML158_AssetCheckEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML158_AssetCheck";

    /**
     * Adds no queries of its own; reads and writes come from BaseEntityDao2 and use the name
     * returned by getTableName.
     */
    public static class DAO extends BaseEntityDao2<JML158_AssetCheckEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }


    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String auditAccountID) {
        setValue("AuditAccountID", auditAccountID);
    }

    /**
     * AuditDateTime is returned as stored text; nothing here parses or formats it.
     */
    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String auditDateTime) {
        setValue("AuditDateTime", auditDateTime);
    }

    public String getAuditKey() {
        return getValueNoNull("AuditKey");
    }

    public void setAuditKey(String auditKey) {
        setValue("AuditKey", auditKey);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String auditPersonID) {
        setValue("AuditPersonID", auditPersonID);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String auditRemark) {
        setValue("AuditRemark", auditRemark);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * JML157ID is a plain string column, and nothing in this class checks it against rows of
     * JML157_Asset.
     */
    public String getJML157ID() {
        return getValueNoNull("JML157ID");
    }

    public void setJML157ID(String jML157ID) {
        setValue("JML157ID", jML157ID);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    /**
     * WorkDate, like the other columns, is stored and returned as an unparsed string.
     */
    public String getWorkDate() {
        return getValueNoNull("WorkDate");
    }

    public void setWorkDate(String workDate) {
        setValue("WorkDate", workDate);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String workRecordID) {
        setValue("WorkRecordID", workRecordID);
    }
}
