/*
 * Maps one row of the MS286_PaymentMonthlyProof table. Every property is read and written as a
 * string under its column name through the base entity's value store, and the nested DAO writes an
 * entity into that table.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS286_PaymentMonthlyProofEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS286_PaymentMonthlyProof";

    /**
     * Each column name appears in both the getter and the setter, so renaming a column means
     * changing both strings.
     */
    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(final String auditAccountID) {
        setValue("AuditAccountID", auditAccountID);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(final String auditDate) {
        setValue("AuditDate", auditDate);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(final String auditPersonID) {
        setValue("AuditPersonID", auditPersonID);
    }

    public String getAuditPersonName() {
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(final String auditPersonName) {
        setValue("AuditPersonName", auditPersonName);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(final String auditRemark) {
        setValue("AuditRemark", auditRemark);
    }

    /**
     * Flags such as IsDelete and StatusKey are plain strings, and this class neither converts nor
     * checks them.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(final String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * Holds the identifier of the related MS285 payment record, kept as text like every other
     * column here.
     */
    public String getMS285ID() {
        return getValueNoNull("MS285ID");
    }

    public void setMS285ID(final String mS285ID) {
        setValue("MS285ID", mS285ID);
    }

    public String getProofDateTime() {
        return getValueNoNull("ProofDateTime");
    }

    public void setProofDateTime(final String proofDateTime) {
        setValue("ProofDateTime", proofDateTime);
    }

    public String getProofPersonID() {
        return getValueNoNull("ProofPersonID");
    }

    public void setProofPersonID(final String proofPersonID) {
        setValue("ProofPersonID", proofPersonID);
    }

    public String getProofRemark() {
        return getValueNoNull("ProofRemark");
    }

    public void setProofRemark(final String proofRemark) {
        setValue("ProofRemark", proofRemark);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(final String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(final String tID) {
        setValue("TID", tID);
    }

    /**
     * Adds a save overload that fixes the table name, so callers pass only the entity.
     */
    public static class DAO extends BaseEntityDao<MS286_PaymentMonthlyProofEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(MS286_PaymentMonthlyProofEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }
}
