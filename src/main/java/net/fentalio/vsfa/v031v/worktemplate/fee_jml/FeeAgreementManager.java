/*
 * Keeps the fee-agreement data gathered during one visit in the manager's preference store, as
 * JSON lists under fixed keys. When the visit is saved, it writes those lists to local tables and
 * queues them for upload. Each setter stores a non-empty list and removes its key for a null or
 * empty one. Each getter turns the JSON back into a list, or returns null when the key is absent.
 * save reads every list back in turn: new and closed agreements, operation logs, pictures and
 * exchanged agreement IDs. check only returns the error list last stored by setErrorList.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;

/**
 * 记录拜访记录期间所有跟费用管理相关的数据
 */
public class FeeAgreementManager extends WorkBaseStateManager {

    public FeeAgreementManager(String mName) {
        super(mName, "FeeAgreementData");
    }

    /**
     * Does no validation of its own: it hands back whatever list setErrorList last stored under
     * the picture-error key.
     */
    @Override
    public List<String> check(Context context, Bundle extras) {
        return getStringList(SP_KEY_FEEAGREMNT_PIC_ERROR);
    }

    /**
     * Runs five steps in a fixed order, and skips each one when its list is null or empty. Every
     * step saves rows through a table Dao, then queues them for upload under the visit record ID
     * with TID as the key column. The stored preference lists are read here but not cleared.
     */
    @Override
    public Boolean save(Context context, Bundle extras) throws Exception {
        String vistRecordID = getVisitRecordID(extras);
        //新增的协议
        List<MS174_FeeAgreementEntity> newAddFeeAgreementEntityList = getNewAddFeeAgreementEntityList();
        if (newAddFeeAgreementEntityList != null && newAddFeeAgreementEntityList.size() > 0) {
            MS174_FeeAgreementEntity.Dao ms174_feeAgreementEntityDao = new MS174_FeeAgreementEntity.Dao(context);
            ms174_feeAgreementEntityDao.save(newAddFeeAgreementEntityList);
            // Queued only after the local save succeeded, since Dao.save for a list throws and
            // ends save before this line.
            SyncTaskManager.createUploadData(context, vistRecordID, MS174_FeeAgreementEntity.Dao.table_name, "TID", newAddFeeAgreementEntityList);
        }

        //结案的协议
        List<MS174_FeeAgreementEntity> feeAgreementEntities_jiean = getFeeAgreementEntityList_JieAn();
        // Closed agreements go to the same MS174 table and upload queue as the new ones.
        if(feeAgreementEntities_jiean != null && feeAgreementEntities_jiean.size() > 0)
        {
            MS174_FeeAgreementEntity.Dao ms174_feeAgreementEntityDao = new MS174_FeeAgreementEntity.Dao(context);
            ms174_feeAgreementEntityDao.save(feeAgreementEntities_jiean);
            SyncTaskManager.createUploadData(context, vistRecordID, MS174_FeeAgreementEntity.Dao.table_name, "TID", feeAgreementEntities_jiean);
        }
        //协议状态修改
        List<TS73_FeeOperateLogEntity> ts73FeeOperateLogEntityList = getFeeAgreementOperationLogEntityList();
        if(ts73FeeOperateLogEntityList != null && !ts73FeeOperateLogEntityList.isEmpty())
        {
            TS73_FeeOperateLogEntity.TS73_FeeOperateLogEntityDao ts73FeeOperateLogEntityDao = new TS73_FeeOperateLogEntity.TS73_FeeOperateLogEntityDao(context);
            // This Dao catches and logs its own exceptions, so the upload below is queued even if
            // the local write failed.
            ts73FeeOperateLogEntityDao.save(ts73FeeOperateLogEntityList);
            SyncTaskManager.createUploadData(context,vistRecordID,TS73_FeeOperateLogEntity.TS73_FeeOperateLogEntityDao.TABLE_NAME,"TID",ts73FeeOperateLogEntityList);
        }

        List<TS71_FeeAgreementPicEntity> feeAgreementPicEntityList = getFeeAgreementPicEntityList();
        if (feeAgreementPicEntityList != null && feeAgreementPicEntityList.size() > 0) {
            List<TS71_FeeAgreementPicEntity> feeAgreementPicEntityList_Upload = new ArrayList<TS71_FeeAgreementPicEntity>();
            for (TS71_FeeAgreementPicEntity feeAgreementPicEntity : feeAgreementPicEntityList) {
                // Pictures without a TID get a random UUID before saving, so the stored row and
                // its upload entry share one key. The UUID is set only on this deserialized copy
                // and is not written back to preferences.
                if (TextUtils.isEmpty(feeAgreementPicEntity.getTID())) {
                    feeAgreementPicEntity.setTID(RandomUtils.getRrandomUUID());
                }
                // A picture with IsDelete "1" is left out of the image upload only.
                if ("1".equals(feeAgreementPicEntity.getIsDelete())) {
                    //已删除的图片不上传
                } else {
                    feeAgreementPicEntityList_Upload.add(feeAgreementPicEntity);
                }
            }
            TS71_FeeAgreementPicEntity.Dao ts71FeeAgreementPicEntityDao = new TS71_FeeAgreementPicEntity.Dao(context);
            // The whole list, deleted pictures included, is saved and queued as data rows.
            ts71FeeAgreementPicEntityDao.save(feeAgreementPicEntityList);
            SyncTaskManager.createUploadData(vistRecordID, TS71_FeeAgreementPicEntity.Dao.table_name, "TID", feeAgreementPicEntityList);
            // Images are queued from the PhotoURL field of the non-deleted pictures only.
            SyncTaskManager.createUploadImage(vistRecordID, "PhotoURL", feeAgreementPicEntityList_Upload);
        }

        //已兑货的协议记录，也要把它更新到本地，应该存YearID+月份
        List<String> feeAgreementDuiHuoEntityList = getFeeAgreementDuiHuoList();
        if(feeAgreementDuiHuoEntityList != null && feeAgreementDuiHuoEntityList.size() > 0)
        {
            // Formats the inner clock's current time as yyyyMMddHHmmss and keeps the first six
            // characters, the year and month (yyyyMM), so every record written in this call shares
            // one month ID.
            String strMonthID = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss",VSfaInnerClock.getCurrentCalendar()).substring(0,6);
            TS74_FeeExChangeRecordEntity.Dao dao = new TS74_FeeExChangeRecordEntity.Dao(context);
            // Each stored agreement ID becomes its own record with a fresh UUID, one save and one
            // upload entry per ID; a repeated ID gives two records.
            for (String feeAgreementDuiHuoStr : feeAgreementDuiHuoEntityList)
            {
                String uuid = RandomUtils.getRrandomUUID();
                TS74_FeeExChangeRecordEntity feeExChangeRecordEntity = new TS74_FeeExChangeRecordEntity();
                feeExChangeRecordEntity.setTID(uuid);
                feeExChangeRecordEntity.setFeeAgreementID(feeAgreementDuiHuoStr);
                feeExChangeRecordEntity.setMonthID(strMonthID);
                feeExChangeRecordEntity.setIsDelete("0");
                dao.save(feeExChangeRecordEntity);
                SyncTaskManager.createUploadData(vistRecordID,TS74_FeeExChangeRecordEntity.Dao.table_name,uuid);
            }
        }

        // Reached only when no step threw; a step that throws skips every step after it.
        return true;
    }

    protected static final String SP_KEY_FEEAGREMNT_PIC_ERROR = "协议图片列表不全";

    /**
     * Overwrites the list that check returns.
     */
    public void setErrorList(List<String> errorList)
    {
        putStringList(SP_KEY_FEEAGREMNT_PIC_ERROR,errorList).commit();
    }

    protected static final String SP_KEY_FEEAGREMNT = "协议列表";

    /**
     * Returns null, not an empty list, when the key is absent; the setters never store an empty
     * list, they remove the key instead.
     */
    public List<MS174_FeeAgreementEntity> getFeeAgreementEntityList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT, null);
        if (json == null) {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType());
    }

    /**
     * A null or empty list removes the key so the getter returns null; anything else is stored as
     * JSON and committed.
     */
    public void setFeeAgrementEntity(ArrayList<MS174_FeeAgreementEntity> arrayList)
    {
        if (arrayList == null || arrayList.size() == 0) {
            remove(SP_KEY_FEEAGREMNT).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT, JsonUtils.toJson(arrayList)).commit();
        }
    }

    protected static final String SP_KEY_FEEAGREMNT_OF_NEW_ADD = "新增的协议列表";

    /**
     * Read by save for its first step; null when nothing is stored.
     */
    public List<MS174_FeeAgreementEntity> getNewAddFeeAgreementEntityList()
    {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_OF_NEW_ADD, null);
        if (json == null) {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType());

    }
    /**
     * Same store-or-remove rule as setFeeAgrementEntity, applied to the new-agreement key.
     */
    public void setNewAddFeeAgrementEntity(ArrayList<MS174_FeeAgreementEntity> arrayList)
    {
        if (arrayList == null || arrayList.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OF_NEW_ADD).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OF_NEW_ADD, JsonUtils.toJson(arrayList)).commit();
        }
    }


    protected static final String SP_KEY_FEEAGREMNT_OF_JIEAN = "结案的协议列表";

    /**
     * Read by save for its second step; null when nothing is stored.
     */
    public List<MS174_FeeAgreementEntity> getFeeAgreementEntityList_JieAn()
    {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_OF_JIEAN, null);
        if (json == null) {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType());

    }

    /**
     * Takes a List rather than an ArrayList; null or empty removes the key.
     */
    public void setFeeAgreementEntityList_JieAn(List<MS174_FeeAgreementEntity> feeAgreementEntityList)
    {
        if (feeAgreementEntityList == null || feeAgreementEntityList.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OF_JIEAN).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OF_JIEAN, JsonUtils.toJson(feeAgreementEntityList)).commit();
        }
    }


    protected static final String SP_KEY_FEEAGREMNT_PIC = "协议图片列表";

    /**
     * A returned picture may lack a TID; save fills those in.
     */
    public List<TS71_FeeAgreementPicEntity> getFeeAgreementPicEntityList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_PIC, null);
        if (json == null) {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<TS71_FeeAgreementPicEntity>>() {
        }.getType());
    }


    /**
     * Same store-or-remove rule, applied to the picture key.
     */
    public void setFeeAgrementPICEntity(ArrayList<TS71_FeeAgreementPicEntity> list)
    {
        if (list == null || list.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_PIC).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_PIC, JsonUtils.toJson(list)).commit();
        }
    }

    protected static final String SP_KEY_FEEAGREMNT_OPERATION_LOG = "协议操作日志列表";
    /**
     * Read by save for the operation-log step; null when absent.
     */
    public List<TS73_FeeOperateLogEntity> getFeeAgreementOperationLogEntityList()
    {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_OPERATION_LOG, null);
        if(json == null)
        {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<TS73_FeeOperateLogEntity>>() {}.getType());
    }
    /**
     * Same store-or-remove rule, applied to the operation-log key.
     */
    public void setFeeAgrementOperationLogEntity(ArrayList<TS73_FeeOperateLogEntity> localTS73FeeOperateLogEntityList)
    {
        if(localTS73FeeOperateLogEntityList == null || localTS73FeeOperateLogEntityList.size() == 0)
        {
            remove(SP_KEY_FEEAGREMNT_OPERATION_LOG).commit();
        }
        else
        {
           putString(SP_KEY_FEEAGREMNT_OPERATION_LOG,JsonUtils.toJson(localTS73FeeOperateLogEntityList)).commit();
        }

    }



    protected static final String SP_KEY_FEEAGREMNT_DUI_HUO = "协议兑货记录列表";

    /**
     * Holds plain agreement ID strings, not entities; save turns each into an exchange record.
     */
    public List<String> getFeeAgreementDuiHuoList()
    {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_DUI_HUO,null);
        if(json == null)
        {
            return null;
        }
        return JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }
    /**
     * Null or empty removes the key; otherwise the IDs are stored as a JSON array.
     */
    public void setFeeAgrementDuiHuoEntity(List<String> list)
    {
        if(list == null || list.size() == 0)
        {
            remove(SP_KEY_FEEAGREMNT_DUI_HUO).commit();
        }
        else
        {
            putString(SP_KEY_FEEAGREMNT_DUI_HUO,JsonUtils.toJson(list)).commit();
        }
    }
}
