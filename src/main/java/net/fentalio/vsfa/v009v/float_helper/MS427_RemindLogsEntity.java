/*
 * A reminder-log record whose fields are kept in BaseEntity's value storage under column names,
 * each getter reading through getValueNoNull. DAO.saveAndUpload builds one row for the current
 * login and time, saves it locally under MS427_RemindLogs, registers the same TID with
 * SyncTaskManager, and then starts the upload service. The steps run in that order, so the row
 * exists before anything is queued to send it.
 */
package net.fentalio.vsfa.v009v.float_helper;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 *
 * 智能助手提醒记录
 * */
public class MS427_RemindLogsEntity extends BaseEntity {
    /**
     * Used as the table for the local save and again as the table name in the sync registration.
     */
    public static final String TABLE_NAME = "MS427_RemindLogs";
    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getRemindDateTime() {
        return getValueNoNull("RemindDateTime");
    }

    public void setRemindDateTime(String remindDateTime) {
        setValue("RemindDateTime", remindDateTime);
    }

    public String getRemindType() {
        return getValueNoNull("RemindType");
    }

    public void setRemindType(String remindType) {
        setValue("RemindType", remindType);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getWorkDate() {
        return getValueNoNull("WorkDate");
    }

    public void setWorkDate(String workDate) {
        setValue("WorkDate", workDate);
    }

    public static class DAO extends BaseEntityDao<MS427_RemindLogsEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Needs a last login entity, because a null one throws NullPointerException before
         * anything is saved. The TID is a fresh UUID, so repeated calls always insert new rows
         * instead of updating one. IsDelete is "0", and WorkDate and RemindDateTime are both taken
         * from VSfaInnerClock in its DB format.
         */
        public static void saveAndUpload(String remindType) {
            MS427_RemindLogsEntity entity = new MS427_RemindLogsEntity();
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setRemindDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setRemindType(remindType);
            new DAO(VSfaApplication.getInstance()).save(MS427_RemindLogsEntity.TABLE_NAME, entity);
            // The TID is passed as both the first and the third argument, which ties the upload
            // entry to the row just saved.
            SyncTaskManager.createUploadData(entity.getTID(), MS427_RemindLogsEntity.TABLE_NAME, entity.getTID());
            SyncService.startUploadDataService(VSfaApplication.getInstance(), "Message", entity.getTID());
        }
    }
}
