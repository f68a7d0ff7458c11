/*
 * Maps one row of the MS302_CompetingProductCus table as string columns read and written by name
 * through BaseEntity, with getValueNoNull used for every read. The nested DAO saves entities into
 * that table, and a static query checks whether a customer already has a matching record.
 */
package net.fentalio.vsfa.v119v.competing;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.Utils;

@SuppressWarnings({"WeakerAccess"})
public class MS302_CompetingProductCusEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS302_CompetingProductCus";

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }


    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCompetingProduct() {
        return getValueNoNull("CompetingProduct");
    }

    public void setCompetingProduct(String competingProduct) {
        setValue("CompetingProduct", competingProduct);
    }
    public String getStockCount() {
        return getValueNoNull("StockCount");
    }
    public void setStockCount(String stockCount) {
        setValue("StockCount", stockCount);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String workRecordID) {
        setValue("WorkRecordID", workRecordID);
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String auditAccountID) {
        setValue("AuditAccountID", auditAccountID);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String auditDate) {
        setValue("AuditDate", auditDate);
    }

    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }

    public void setAuditDateTime(String auditDateTime) {
        setValue("AuditDateTime", auditDateTime);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String auditPersonID) {
        setValue("AuditPersonID", auditPersonID);
    }

    public String getAuditPersonName() {
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(String auditPersonName) {
        setValue("AuditPersonName", auditPersonName);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String auditRemark) {
        setValue("AuditRemark", auditRemark);
    }

    public String getAuditStatus() {
        return getValueNoNull("AuditStatus");
    }

    public void setAuditStatus(String auditStatus) {
        setValue("AuditStatus", auditStatus);
    }

    public String getAuditStockCount() {
        return getValueNoNull("AuditStockCount");
    }

    public void setAuditStockCount(String auditStockCount) {
        setValue("AuditStockCount", auditStockCount);
    }

    public String getApplyAccountID() {
        return getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String applyAccountID) {
        setValue("ApplyAccountID", applyAccountID);
    }

    public String getApplyDate() {
        return getValueNoNull("ApplyDate");
    }

    public void setApplyDate(String applyDate) {
        setValue("ApplyDate", applyDate);
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String applyDateTime) {
        setValue("ApplyDateTime", applyDateTime);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String applyPersonID) {
        setValue("ApplyPersonID", applyPersonID);
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String applyRemark) {
        setValue("ApplyRemark", applyRemark);
    }

    // Binds the table name to the base DAO's save and adds a static lookup by customer.
    public static class DAO extends BaseEntityDao<MS302_CompetingProductCusEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Counts rows for the customer that have IsDelete 0 and an AuditStatus of '01' or '02',
         * with ?1 bound to customerID. The count comes back as a string and is converted by
         * obj2int with 0 as the fallback. Any count above zero returns true, and zero rows return
         * false.
         */
        public static boolean isHadValidRecord(String customerID){
            return Utils.obj2int(DBHelper.getStringByArgs(
                    "SELECT COUNT(0) FROM MS302_CompetingProductCus WHERE IsDelete=0 AND AuditStatus in ('01','02') " +
                            "AND CustomerID=?1",
                    new String[]{customerID}),0) > 0;
        }

        /**
         * Always writes to MS302_CompetingProductCus, so callers need not pass the table name.
         */
        public void save(MS302_CompetingProductCusEntity entity) {
            super.save(TABLE_NAME, entity);
        }


    }
}
