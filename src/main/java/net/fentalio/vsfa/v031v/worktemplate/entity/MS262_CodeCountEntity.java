/*
 * Holds one MS262_CodeCount row, the list of codes gathered for a work record, and creates it from
 * an MS140 work record. saveAllAndUpload builds the row from the record's customer and TID, the
 * logged-in person and the internal clock. It writes the row locally, then queues it for upload
 * tied to the work record's TID. A work record whose customer ID is empty or only whitespace, or a
 * null code list, writes nothing and returns null.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS262_CodeCountEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS262_CodeCount";

    public String getCodeCount() {
        return getValueNoNull("CodeCount");
    }
    public void setCodeCount(String CodeCount) {
        setValue("CodeCount", CodeCount);
    }

    public String getCodeInfo() {
        return getValueNoNull("CodeInfo");
    }
    public void setCodeInfo(String CodeInfo) {
        setValue("CodeInfo", CodeInfo);
    }

    public String getCustomerID() { // 客户ID
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    public String getExpandCodeCount() {
        return getValueNoNull("ExpandCodeCount");
    }
    public void setExpandCodeCount(String ExpandCodeCount) {
        setValue("ExpandCodeCount", ExpandCodeCount);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getPersonID() { // 业务员
        return getValueNoNull("PersonID");
    }
    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getWorkDate() { // 操作日期
        return getValueNoNull("WorkDate");
    }
    public void setWorkDate(String WorkDate) {
        setValue("WorkDate", WorkDate);
    }

    public String getWorkRecordID() { // 工作记录ID
        return getValueNoNull("WorkRecordID");
    }
    public void setWorkRecordID(String WorkRecordID) {
        setValue("WorkRecordID", WorkRecordID);
    }

    public static class DAO extends BaseEntityDao<MS262_CodeCountEntity> {

        public DAO(Context context)
        {
            super(context);
        }

        @SuppressWarnings("UnusedReturnValue")
        public MS262_CodeCountEntity saveAllAndUpload(MS140_WorkRecordEntity ms140WorkRecordEntity, @Nullable List<String> listCode) {
            // This check stops the save before any row is built. An empty but non-null code list
            // is not rejected; it still yields a saved row with count 0.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(ms140WorkRecordEntity.getCustomerID())) return null;
            if (listCode == null) return null;

            MS262_CodeCountEntity ms262CodeCountEntity = new MS262_CodeCountEntity();
            // A fresh random UUID becomes the TID, so each call gets its own key rather than
            // reusing one from an earlier save for the same work record.
            ms262CodeCountEntity.setTID(RandomUtils.getRrandomUUID());
            ms262CodeCountEntity.setIsDelete("0");
            ms262CodeCountEntity.setCustomerID(ms140WorkRecordEntity.getCustomerID());
            // Needs a last-login entity to be present. The person stored is the logged-in user,
            // not anyone taken from the work record.
            ms262CodeCountEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms262CodeCountEntity.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());

            ms262CodeCountEntity.setWorkRecordID(ms140WorkRecordEntity.getTID());
            // Example: codes ["A1", "B2", "C3"] give CodeInfo "A1,B2,C3" and CodeCount "3", while
            // an empty list gives CodeCount "0".
            ms262CodeCountEntity.setCodeInfo(android.text.TextUtils.join(",", listCode));
            ms262CodeCountEntity.setCodeCount(String.valueOf(listCode.size()));
            ms262CodeCountEntity.setExpandCodeCount(null);

            // The row is written locally before the upload entry is created, and that entry names
            // the row by TABLE_NAME and TID.
            save(TABLE_NAME, ms262CodeCountEntity);

            // 随工作记录一起上传
            SyncTaskManager.createUploadData(ms140WorkRecordEntity.getTID(), TABLE_NAME, ms262CodeCountEntity.getTID());
            return ms262CodeCountEntity;
        }

    }

}
