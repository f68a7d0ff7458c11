/*
 * Stages a visit's fee-agreement data in the inherited preferences as JSON strings, one key per
 * kind of record, and moves it into local tables for sync when the visit is saved. The setters
 * serialize a list or map under its key, or remove the key when the value is null or empty. The
 * getters parse that JSON back into entities. save() reads each key, hands non-empty results to
 * the matching DAO and queues them for upload under the visit record ID. The setters therefore
 * have to run before save() for their data to reach the tables.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp_old;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;
import net.fentalio.vsfa.v113v.fee.TS73_FeeOperateLogEntity;
import net.fentalio.vsfa.v113v.fee.TS74_FeeExChangeRecordEntity;

/**
 * check() reports the stored picture-error messages, and save() persists and queues every staged
 * kind of record.
 */
public class FeeAgreementManager extends WorkBaseStateManager {
    /**
     * 用来记录新增的协议
     */
    protected static final String SP_KEY_FEEAGREMNT_OF_NEW_ADD = "新增的协议列表";
    /**
     * Holds a map from a string key to a detail entity; only the map's values are written by
     * save().
     */
    protected static final String SP_KEY_FEEAGREMNT_OF_NEW_ADD_TS68 = "新增的协议列表TS68";
    protected static final String SP_KEY_FEEAGREMNT_OF_JIEAN = "结案的协议列表";
    /**
     * 用来记录协议信息
     */
    protected static final String SP_KEY_FEEAGREMNT = "协议列表";
    /**
     * 用来记录兑货历史
     */
    protected static final String SP_KEY_FEEAGREMNT_DUI_HUO = "协议兑货记录列表";
    /**
     * 用来记录协议图片
     */
    protected static final String SP_KEY_FEEAGREMNT_PIC = "协议图片列表";
    /**
     * 用来记录协议图片不全的错误信息
     */
    protected static final String SP_KEY_FEEAGREMNT_PIC_ERROR = "协议图片列表不全";
    /**
     * 用来记录协议的处理记录
     */
    protected static final String SP_KEY_FEEAGREMNT_OPERATION_LOG = "协议操作日志列表";

    /**
     * Passes the preference name to the base class, together with a fixed data label for this
     * manager.
     */
    public FeeAgreementManager(String preferenceName) {
        super(preferenceName, "FeeAgreementData");
    }

    @Override
    public List<String> check(Context context, Bundle params) {
        // Returns whatever the picture-error setter last committed; the result depends only on
        // stored state, not on context or params.
        return getStringList(SP_KEY_FEEAGREMNT_PIC_ERROR);
    }

    public List<String> getFeeAgreementDuiHuoList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_DUI_HUO, null);
        // A missing key yields null rather than an empty list, so callers must null-check; the
        // same holds for the other getters that test json == null.
        return json == null ? null : JsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    /**
     * 获取协议
     */
    public List<MS174_FeeAgreementEntity> getFeeAgreementEntityList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT, null);
        return json == null ? null : JsonUtils.fromJson(json, new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType());
    }
    /**
     * 获取结案的协议
     */
    public List<MS174_FeeAgreementEntity> getFeeAgreementEntityList_JieAn() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_OF_JIEAN, null);
        return json == null ? null : JsonUtils.fromJson(json, new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType());
    }

    /**
     * 保存结案的协议
     */
    public void setFeeAgreementEntityList_JieAn(List<MS174_FeeAgreementEntity> mFeeAgrementEntityListJieAn) {
        // A null or empty list removes the key instead of storing "[]", so the getter afterwards
        // returns null, not an empty list.
        if (mFeeAgrementEntityListJieAn == null || mFeeAgrementEntityListJieAn.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OF_JIEAN).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OF_JIEAN, JsonUtils.toJson(mFeeAgrementEntityListJieAn)).commit();
        }
    }

    /**
     * 获取协议图片
     */
    public List<TS71_FeeAgreementPicEntity> getFeeAgreementPicEntityList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_PIC, null);
        return json == null ? null : JsonUtils.fromJson(json, new TypeToken<ArrayList<TS71_FeeAgreementPicEntity>>() {
        }.getType());
    }

    /**
     * 协议操作日志
     */
    public List<TS73_FeeOperateLogEntity> getFeeAgreementOperationLogEntityList() {
        String json = mPreferences.getString(SP_KEY_FEEAGREMNT_OPERATION_LOG, null);
        return json == null ? null : JsonUtils.fromJson(json, new TypeToken<ArrayList<TS73_FeeOperateLogEntity>>() {
        }.getType());
    }


    /***
     * 获取新增的有效协议列表
     */
    @NonNull
    public List<MS174_FeeAgreementEntity> getNewAddFeeAgreementEntityList() {
        // Passes an empty ArrayList as the fallback to JsonUtils.fromJson, which lets save() call
        // size() on the result without a null check.
        return JsonUtils.fromJson(mPreferences.getString(SP_KEY_FEEAGREMNT_OF_NEW_ADD, null), new TypeToken<ArrayList<MS174_FeeAgreementEntity>>() {
        }.getType(), new ArrayList<MS174_FeeAgreementEntity>());
    }

    /***
     * 新增有效协议对应的产品列表
     *
     */
    @NonNull
    public Map<String, TS68_FeeAgreementDtlEntity> getNewAddFeeAgreementEntityTs68Map() {
        // Parses into a HashMap so the keys set through setmNewMS174IdAndTS68EntityMap are kept;
        // the same empty-fallback pattern as the new-agreement list applies.
        return JsonUtils.fromJson(mPreferences.getString(SP_KEY_FEEAGREMNT_OF_NEW_ADD_TS68, null), new TypeToken<HashMap<String, TS68_FeeAgreementDtlEntity>>() {
        }.getType(), new HashMap<String, TS68_FeeAgreementDtlEntity>());
    }

    @Override
    public Boolean save(Context context, Bundle params) throws Exception {
        // Every upload queued below is tagged with this visit record ID, and generated TIDs are
        // derived from it.
        String recordID = getVisitRecordID(params);

        List<MS174_FeeAgreementEntity> feeAgreementEntityListNewAdd = getNewAddFeeAgreementEntityList();
        // New agreements are saved to the agreement table first; closed agreements later go
        // through the same table and upload name.
        if (feeAgreementEntityListNewAdd.size() > 0) {
            MS174_FeeAgreementEntity.DAO dao = new MS174_FeeAgreementEntity.DAO(context);
            dao.save(feeAgreementEntityListNewAdd);
            SyncTaskManager.createUploadData(context, recordID, "MS174_FeeAgreement", "TID", feeAgreementEntityListNewAdd);
        }

        Map<String, TS68_FeeAgreementDtlEntity> feeAgreementEntityMapTs68New = getNewAddFeeAgreementEntityTs68Map();
        if (feeAgreementEntityMapTs68New.size() > 0) {
            // Only the map values become rows; the keys are dropped here.
            ArrayList<TS68_FeeAgreementDtlEntity> feeAgreementEntityListTs68New = new ArrayList<>(feeAgreementEntityMapTs68New.values());
            TS68_FeeAgreementDtlEntity.DAO dao = new TS68_FeeAgreementDtlEntity.DAO(context);
            dao.save(feeAgreementEntityListTs68New);
            // This upload call takes no Context, unlike the agreement and log uploads.
            SyncTaskManager.createUploadData(recordID, "TS68_FeeAgreementDtl", "TID", feeAgreementEntityListTs68New);
        }

        List<MS174_FeeAgreementEntity> feeAgreementEntityListJieAn = getFeeAgreementEntityList_JieAn();
        // The closed-agreement list may be null because its getter has no fallback, so both null
        // and empty are skipped.
        if (feeAgreementEntityListJieAn != null && feeAgreementEntityListJieAn.size() > 0) {
            MS174_FeeAgreementEntity.DAO dao = new MS174_FeeAgreementEntity.DAO(context);
            dao.save(feeAgreementEntityListJieAn);
            SyncTaskManager.createUploadData(context, recordID, "MS174_FeeAgreement", "TID", feeAgreementEntityListJieAn);
        }

        List<TS73_FeeOperateLogEntity> feeAgreementOperationLogEntityList = getFeeAgreementOperationLogEntityList();
        if (feeAgreementOperationLogEntityList != null && !feeAgreementOperationLogEntityList.isEmpty()) {
            TS73_FeeOperateLogEntity.DAO dao = new TS73_FeeOperateLogEntity.DAO(context);
            dao.save(feeAgreementOperationLogEntityList);
            SyncTaskManager.createUploadData(context, recordID, "TS73_FeeOperateLog", "TID", feeAgreementOperationLogEntityList);
        }

        List<TS71_FeeAgreementPicEntity> feeAgreementPicEntityList = getFeeAgreementPicEntityList();
        if (feeAgreementPicEntityList != null && feeAgreementPicEntityList.size() > 0) {
            // Counts only the pictures that lacked a TID, so each generated ID pairs the record ID
            // with a running index. For example, if the first and third pictures have no TID, they
            // get indexes 0 and 1.
            int itemCount = 0;
            List<TS71_FeeAgreementPicEntity> picToSave = new ArrayList<>();
            for (TS71_FeeAgreementPicEntity entity : feeAgreementPicEntityList) {
                // IDs are filled in before the delete check, so pictures marked deleted also
                // receive a TID before they are saved.
                if (TextUtils.isEmpty(entity.getTID())) {
                    entity.setTID(RandomUtils.getFixedUUID(recordID, itemCount++));
                }
                // Pictures flagged "1" are left out of picToSave only, so they are not queued for
                // image upload.
                if ("1".equals(entity.getIsDelete())) {
                    continue;
                }
                picToSave.add(entity);
            }
            TS71_FeeAgreementPicEntity.Dao dao = new TS71_FeeAgreementPicEntity.Dao(context);
            // The full list, deleted entries included, is saved and queued as data rows; only the
            // image upload at the next step uses the filtered list.
            dao.save(feeAgreementPicEntityList);
            SyncTaskManager.createUploadData(recordID, "TS71_FeeAgreementPic", "TID", feeAgreementPicEntityList);
            SyncTaskManager.createUploadImage(recordID, "PhotoURL", picToSave);
        }

        List<String> feeAgreementDuiHuoList = getFeeAgreementDuiHuoList();
        if (feeAgreementDuiHuoList != null && feeAgreementDuiHuoList.size() > 0) {
            // Keeps the first six characters of the 14-digit timestamp, the four year digits
            // followed by the two month digits, so every exchange record from this save shares one
            // month ID.
            String monthId = DateTimeUtils.getFormatedDateTime("yyyyMMddHHmmss", VSfaInnerClock.getCurrentCalendar()).substring(0, 6);
            TS74_FeeExChangeRecordEntity.Dao dao = new TS74_FeeExChangeRecordEntity.Dao(context);
            // This counter starts again at 0, independent of the picture loop's counter.
            int itemCount = 0;
            for (String feeAgreementID : feeAgreementDuiHuoList) {
                // Each agreement ID in the list becomes its own exchange row with a new TID, so a
                // duplicate ID produces two rows.
                String TID = RandomUtils.getFixedUUID(recordID, itemCount++);
                TS74_FeeExChangeRecordEntity entity = new TS74_FeeExChangeRecordEntity();
                entity.setTID(TID);
                entity.setFeeAgreementID(feeAgreementID);
                entity.setMonthID(monthId);
                entity.setIsDelete("0");
                dao.save(entity);
                // Queues the single row by table name and TID rather than passing the entity list.
                SyncTaskManager.createUploadData(recordID, TS74_FeeExChangeRecordEntity.Dao.table_name, TID);
            }
        }
        // Returns true whenever no exception is thrown, even when nothing was staged.
        return true;
    }

    //region set...
    public void setErrorList(List<String> strings) {
        // Unlike the other setters, this one has no null or empty branch, so the handling of those
        // cases is left to putStringList.
        putStringList(SP_KEY_FEEAGREMNT_PIC_ERROR, strings).commit();
    }

    /**
     * Stores the agreement IDs that save() turns into exchange records; an empty list clears the
     * key.
     */
    public void setFeeAgrementDuiHuoEntity(List<String> strings) {
        if (strings == null || strings.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_DUI_HUO).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_DUI_HUO, JsonUtils.toJson(strings)).commit();
        }
    }

    /**
     * Stored under the general agreement key, which save() never reads, so this data is not
     * persisted by save().
     */
    public void setFeeAgrementEntity(List<MS174_FeeAgreementEntity> listDataTables) {
        if (listDataTables == null || listDataTables.size() == 0) {
            remove(SP_KEY_FEEAGREMNT).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT, JsonUtils.toJson(listDataTables)).commit();
        }
    }

    /**
     * The picture list stored here is re-read in save(), where missing TIDs are generated.
     */
    public void setFeeAgrementPICEntity(List<TS71_FeeAgreementPicEntity> listDataTables) {
        if (listDataTables == null || listDataTables.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_PIC).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_PIC, JsonUtils.toJson(listDataTables)).commit();
        }
    }

    /**
     * Logs stored here are saved and uploaded as a whole list in save().
     */
    public void setFeeAgrementOperationLogEntity(List<TS73_FeeOperateLogEntity> listDataTables) {
        if (listDataTables == null || listDataTables.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OPERATION_LOG).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OPERATION_LOG, JsonUtils.toJson(listDataTables)).commit();
        }
    }

    /**
     * Stages the agreements that save() inserts through the agreement DAO.
     */
    public void setNewAddFeeAgrementEntity(List<MS174_FeeAgreementEntity> listDataTables) {
        if (listDataTables == null || listDataTables.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OF_NEW_ADD).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OF_NEW_ADD, JsonUtils.toJson(listDataTables)).commit();
        }
    }

    public void setmNewMS174IdAndTS68EntityMap(Map<String, TS68_FeeAgreementDtlEntity> mNewMS174IdAndTS68EntityMap) {
        if (mNewMS174IdAndTS68EntityMap == null || mNewMS174IdAndTS68EntityMap.size() == 0) {
            remove(SP_KEY_FEEAGREMNT_OF_NEW_ADD_TS68).commit();
        } else {
            putString(SP_KEY_FEEAGREMNT_OF_NEW_ADD_TS68, JsonUtils.toJson(mNewMS174IdAndTS68EntityMap)).commit();
        }
    }
    //endregion
}
