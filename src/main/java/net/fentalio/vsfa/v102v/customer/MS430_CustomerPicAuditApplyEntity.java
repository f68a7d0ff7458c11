/*
 * Records a request to review a customer photo taken during a visit and queues it for upload.
 * Accessors map the MS430_CustomerPicAuditApply columns by key; save4visit builds a complete row
 * in memory, saves it through a new DAO and then registers the row with SyncTaskManager for
 * upload. The visit ID serves as the row's TID, as its VisitRecordID and as the upload task's
 * identifiers, which ties the saved row and its queued upload to one key.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS430_CustomerPicAuditApplyEntity extends BaseEntity {
    /**
     * Table name used both for the local save and as the table argument of the upload task.
     */
    public static final String TABLE_NAME = "MS430_CustomerPicAuditApply";

    public String getApplyAccountID() {
        return getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String ApplyAccountID) {
        setValue("ApplyAccountID", ApplyAccountID);
    }

    public String getApplyDate() {
        return getValueNoNull("ApplyDate");
    }

    public void setApplyDate(String ApplyDate) {
        setValue("ApplyDate", ApplyDate);
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String ApplyDateTime) {
        setValue("ApplyDateTime", ApplyDateTime);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String ApplyPersonID) {
        setValue("ApplyPersonID", ApplyPersonID);
    }



    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String ApplyRemark) {
        setValue("ApplyRemark", ApplyRemark);
    }



    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String AuditAccountID) {
        setValue("AuditAccountID", AuditAccountID);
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

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String AuditRemark) {
        setValue("AuditRemark", AuditRemark);
    }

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

    public String getFromType() {
        return getValueNoNull("FromType");
    }

    public void setFromType(String FromType) {
        setValue("FromType", FromType);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    /**
     * save4visit stores the uploaded file path here and the local file path in PhotoURLOld.
     */
    public String getPhotoURLNew() {
        return getValueNoNull("PhotoURLNew");
    }

    public void setPhotoURLNew(String PhotoURLNew) {
        setValue("PhotoURLNew", PhotoURLNew);
    }

    public String getPhotoURLOld() {
        return getValueNoNull("PhotoURLOld");
    }

    public void setPhotoURLOld(String PhotoURLOld) {
        setValue("PhotoURLOld", PhotoURLOld);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getVisitRecordID() {
        return getValueNoNull("VisitRecordID");
    }

    public void setVisitRecordID(String VisitRecordID) {
        setValue("VisitRecordID", VisitRecordID);
    }

    public static class DAO extends BaseEntityDao<MS430_CustomerPicAuditApplyEntity> {
        public DAO(Context ctx) {
            super(ctx);
        }

        /**
         * Static, so callers need no DAO; it builds its own from the application instance. The
         * caller passes the visit ID, the local and uploaded photo paths and a name that ends up
         * in ApplyRemark, and a last login entity must exist for the applicant fields.
         */
        public static void save4visit(String customerId,String mVisitID,String sLocalFile,String sUploadedFilePath,String sName){
            MS430_CustomerPicAuditApplyEntity ms430Entity = new MS430_CustomerPicAuditApplyEntity();
            //以拜访ID作为TID
            ms430Entity.setTID(mVisitID);
            // New rows start as not deleted, with FromType "1".
            ms430Entity.setIsDelete("0");
            ms430Entity.setFromType("1");
            // ApplyDate and ApplyDateTime both receive the full current datetime from
            // VSfaInnerClock, read in two separate calls.
            ms430Entity.setApplyDate(VSfaInnerClock.getCurrentDateTime4DB());
            ms430Entity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            ms430Entity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms430Entity.setApplyAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            // "01" is the starting AuditStatusKey for a visit photo application, and the audit
            // fields below are cleared to match that state.
            ms430Entity.setAuditStatusKey("01");
            ms430Entity.setCustomerID(customerId);
            ms430Entity.setVisitRecordID(mVisitID);
            ms430Entity.setPhotoURLOld(sLocalFile);
            ms430Entity.setPhotoURLNew(sUploadedFilePath);
            ms430Entity.setApplyRemark(sName);
            ms430Entity.setAuditRemark(null);
            ms430Entity.setAuditPersonID(null);
            ms430Entity.setAuditAccountID(null);
            ms430Entity.setAuditDateTime(null);
            DAO ms430Dao = new DAO(VSfaApplication.getInstance());
            // The row is saved before the upload task is created, so the task refers to a row that
            // already exists locally.
            ms430Dao.save(MS430_CustomerPicAuditApplyEntity.TABLE_NAME,ms430Entity);

            // The visit ID is passed as both the first and the last argument, matching the TID set
            // above, so the upload task points at this row of TABLE_NAME.
            SyncTaskManager.createUploadData(mVisitID, TABLE_NAME,mVisitID);
        }
    }
}
