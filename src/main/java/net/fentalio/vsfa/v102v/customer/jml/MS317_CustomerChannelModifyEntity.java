/*
 * Maps rows of MS317_CustomerChannelModify, each recording that a customer's channel moves from
 * Channel1 to Channel2 together with submit and audit columns, and every accessor reads or writes
 * one named column. The DAO's two static helpers build a new record, save it through a DAO bound
 * to the application context, then queue an upload entry for it in SyncTaskManager under the given
 * type. The upload entry points to the record only by its TID, so the save comes first and the TID
 * set on the record is the one queued.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;
import android.text.TextUtils;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS317_CustomerChannelModifyEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS317_CustomerChannelModify";
    public String getAuditDate(){ return getValueNoNull("AuditDate");}
    public void setAuditDate(String value){setValue("AuditDate", value);}
    public String getAuditMessage(){ return getValueNoNull("AuditMessage");}
    public void setAuditMessage(String value){setValue("AuditMessage", value);}
    public String getAuditPersonID(){ return getValueNoNull("AuditPersonID");}
    public void setAuditPersonID(String value){setValue("AuditPersonID", value);}
    public String getAuditStatus(){ return getValueNoNull("AuditStatus");}
    public void setAuditStatus(String value){setValue("AuditStatus", value);}
    public String getChannel1(){ return getValueNoNull("Channel1");}
    public void setChannel1(String value){setValue("Channel1", value);}
    public String getChannel2(){ return getValueNoNull("Channel2");}
    public void setChannel2(String value){setValue("Channel2", value);}
    public String getCustomerID(){ return getValueNoNull("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID", value);}
    public String getIsDelete(){ return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete", value);}
    public String getSubmitDate(){ return getValueNoNull("SubmitDate");}
    public void setSubmitDate(String value){setValue("SubmitDate", value);}
    public String getSubmitPersonID(){ return getValueNoNull("SubmitPersonID");}
    public void setSubmitPersonID(String value){setValue("SubmitPersonID", value);}
    public String getTID(){ return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID", value);}
    /**
     * SubmitType can only be set from inside this class, which here means through
     * saveAndUploadNoAdult.
     */
    private void setSubmitType(String value){setValue("SubmitType", value);}
    public static class DAO extends BaseEntityDao<MS317_CustomerChannelModifyEntity>{
        public DAO(Context context) {
            super(context);
        }
        /**
         * Does nothing when both channels are equal, including both null, since TextUtils.equals
         * treats two nulls as equal. Otherwise it creates a row with a random UUID as TID,
         * IsDelete "0" and AuditStatus "0", and clears the three audit fields with explicit nulls.
         */
        public static void saveAndUpload(String type,String CustomerID,String Channel1,String Channel2){
            if(TextUtils.equals(Channel1,Channel2)){
                return;
            }
            MS317_CustomerChannelModifyEntity record = new MS317_CustomerChannelModifyEntity();
            record.setTID(RandomUtils.getRrandomUUID());
            record.setIsDelete("0");
            // The submitter is the last logged-in person; a null login entity throws here, before
            // anything is saved.
            record.setSubmitPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            record.setSubmitDate(VSfaInnerClock.getCurrentDateTime4DB());
            record.setCustomerID(CustomerID);
            record.setChannel1(Channel1);
            record.setChannel2(Channel2);
            record.setAuditStatus("0");
            record.setAuditPersonID(null);
            record.setAuditDate(null);
            record.setAuditMessage(null);
            new DAO(VSfaApplication.getInstance()).save(TABLE_NAME,record);
            // Queues the saved row by table name and TID under the caller's sync type.
            SyncTaskManager.createUploadData(type,TABLE_NAME,record.getTID());
        }
        /**
         * Same steps as saveAndUpload, but it also stores submitType and leaves AuditPersonID,
         * AuditDate and AuditMessage unset rather than writing null into them.
         */
        public static void saveAndUploadNoAdult(String type,String CustomerID,String Channel1,String Channel2,String submitType){
            if(TextUtils.equals(Channel1,Channel2)){
                return;
            }
            MS317_CustomerChannelModifyEntity record = new MS317_CustomerChannelModifyEntity();
            record.setTID(RandomUtils.getRrandomUUID());
            record.setIsDelete("0");
            record.setSubmitPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            record.setSubmitDate(VSfaInnerClock.getCurrentDateTime4DB());
            record.setCustomerID(CustomerID);
            record.setChannel1(Channel1);
            record.setChannel2(Channel2);
            record.setAuditStatus("0");
            record.setSubmitType(submitType);
            new DAO(VSfaApplication.getInstance()).save(TABLE_NAME,record);
            SyncTaskManager.createUploadData(type,TABLE_NAME,record.getTID());
        }
    }
}
