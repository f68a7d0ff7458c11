/*
 * Caches a visit's store-asset step state in preferences under the "AssetData" store and writes it
 * to the database on save. Setters record lost assets, per-asset maintenance photos and the IDs of
 * asset CPR captures. check and clear walk the cached CPR ID list and delegate each ID to an
 * AssetCprManager built with the same template ID. save runs in a fixed order: lost assets are
 * updated in MS184 and logged in TS76, then each CPR capture is saved, then MS188 revise records
 * are created per photographed asset and their TS78 photos are linked to them, with each batch
 * queued for upload.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseStateManager;

/**
 * 门店资产操作步骤数据缓存管理器
 */
public class AssetManager extends WorkBaseStateManager {
    /**
     * Preference keys for the three cached values. The lost-asset and photo keys hold JSON written
     * by putObjectAsJson, and the CPR key holds a JSON string array written by setAssetIDCPRList.
     */
    protected static final String SP_KEY_LOSE_ASSET           = "资产遗失列表"; // 门店资产-遗失列表Key
    protected static final String SP_KEY_ASSET_PIC            = "资产维护图片列表"; // 门店资产-资产维护图片列表
    protected static final String SP_KEY_ASSET_ACPR_ASSET     = "采集资产CPR列表";

    /**
     * Kept so that each AssetCprManager created in check, clear and save is bound to the same
     * template as this manager.
     */
    private String mWorkTemplateId;

    public AssetManager(String workTemplateId) {
        super(workTemplateId, "AssetData");
        this.mWorkTemplateId = workTemplateId;
    }

    @Override
    public List<String> check(Context context, Bundle bundle) {
        // Errors from each CPR capture are appended in list order. With no cached IDs the result
        // is an empty list, not null.
        List<String> errorList = new ArrayList<String>();
        // 0.校验资产CPR采集----------------------------------------------------------
        List<String> assetIDList = getAssetCPRIDCPRList();
        if (assetIDList != null && assetIDList.size() > 0) {
            for (String s : assetIDList) {
                // The ID reaches the delegate through the caller's bundle. The entry is
                // overwritten on each pass, so the bundle still holds the last ID afterwards.
                bundle.putString("资产cpr采集对应的ID",s );
                AssetCprManager worker = new AssetCprManager(this.mWorkTemplateId);
                List<String> list = worker.check(context,bundle);
                if (list != null) {
                    errorList.addAll(list);
                }
            }
        }
        return errorList;
    }

    @Override
    public void clear(Context context) {
        // This manager's own cache is cleared before the CPR capture cache, and the delegate is
        // cleared without a Context.
        clear();
        // 0.资产CPR采集
        new AssetCprManager(this.mWorkTemplateId).clear();
    }

    /**
     * @return 获取采集资产的cpr对应的ID
     */
    public List<String> getAssetCPRIDCPRList() {
        // Read raw so that a missing key yields null. The setter removes the key for null or empty
        // input, so callers see null rather than an empty list.
        String id_list = this.mPreferences.getString(AssetManager.SP_KEY_ASSET_ACPR_ASSET, null);
        if (id_list == null) {
            return null;
        }
        return JsonUtils.fromJson(id_list,new TypeToken<ArrayList<String>>() {}.getType());
    }

    /**
     * @return 获取采集图片实体列表
     */
    public Map<String,List<TS78_AssetRevisePicEntity>> getAssetPicEntityList() {
        return getObjectFromJson(AssetManager.SP_KEY_ASSET_PIC,
                new TypeToken<Map<String, List<TS78_AssetRevisePicEntity>>>() {}.getType());
    }

    /**
     * 获取门店资产-资产维护记录实体
     */
    private MS188_AssetReviseRecEntity getBaseMS188_AssetReviseRecEntity(String visitRecordID, String assetID, String customerID, int index){
        MS188_AssetReviseRecEntity result =  new MS188_AssetReviseRecEntity();
        // Unlike the random TID of TS76 rows, this TID is derived from the visit record ID and the
        // caller's running index. In save, for example, the first asset uses index 0 and the
        // second uses index 1.
        result.setTID(RandomUtils.getFixedUUID(visitRecordID,index));
        result.setAssetID(assetID);
        result.setCustomerID(customerID);
        result.setStatus("01");
        result.setIsDelete("0");
        result.setWorkRecordID(visitRecordID);
        return result;
    }

    /**
     * 获取门店资产-资产遗失对应的资产流转实体
     */
    private TS76_DistributetLogEntity getBaseTS76Entity(String assetNumber, String beforeDealerID, String assetTypeID) {
        TS76_DistributetLogEntity result = new TS76_DistributetLogEntity();
        // Each lost-asset log row gets a fresh random TID, and is stamped with the current login's
        // person and account and the current clock time.
        result.setTID(RandomUtils.getRrandomUUID());
        result.setDealerID(beforeDealerID); //覆盖赋值
        result.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        result.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        result.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        result.setOperateDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        result.setOperateTypeKey("03");
        result.setOperateDetail(VSfaConfig.getLastLoginEntity().getPersonName() + "对资产" + assetNumber + "进行了遗失操作");
        result.setAfterOperateDetail("资产" + assetNumber + "已遗失");
        result.setIsDelete("0");
        result.setAssetTypeID(assetTypeID);
        return result;
    }

    /**
     * @see AssetManager#setAssetEntity(List)
     */
    public List<MS184_AssetEntity> getLoseAssetEntityList() {
        // Returns whatever getObjectFromJson yields for the lost-asset key; save treats null and
        // an empty list alike.
        return getObjectFromJson(AssetManager.SP_KEY_LOSE_ASSET,
                new TypeToken<ArrayList<MS184_AssetEntity>>() {}.getType());
    }

    /**
     * 门店资产-保存
     */
    @Override
    public Boolean save(Context context, Bundle bundle) throws Exception {
        // The selected customer is parsed from bundle JSON and is used only to stamp CustomerID on
        // the MS188 records built below.
        WorkCustomerEntity workCustomer = JsonUtils.fromJson(bundle.getString("当前选择客户Entity对应的JSON(通常用于保存在线选择客户保存)"), WorkCustomerEntity.class);
        String visitRecordID = getVisitRecordID(bundle);
        // 1.更新MS184_Asset
        List<MS184_AssetEntity> loseAssetList = getLoseAssetEntityList();
        if (loseAssetList != null && loseAssetList.size() > 0) {
            //保存资产流转表(TS076)
            TS76_DistributetLogEntity.DAO ts76_Dao = new TS76_DistributetLogEntity.DAO(context);
            List<TS76_DistributetLogEntity> insertTS76_List = new ArrayList<TS76_DistributetLogEntity>();
            for (MS184_AssetEntity loseAsset : loseAssetList) {
                String assetID = loseAsset.getTID();
                // Arguments are bound in the order asset ID, login person ID, current time, and
                // this order must match the placeholders of sql_update_ms184_status.
                DBHelper.execSQLByArgs(R.string.sql_update_ms184_status, new Object[]{
                                assetID,
                                VSfaConfig.getLastLoginEntity().getPersonID(),
                                VSfaInnerClock.getCurrentDateTime4DB()}
                );
                // 保存完资产MS184后，立即同步函数
                SyncTaskManager.createUploadData(context, visitRecordID, "MS184_Asset", assetID);
                //生成对应的资产流转实体(TODO 可以优化为一句插入)
                insertTS76_List.add(
                        getBaseTS76Entity(
                                loseAsset.getAssetNumber(),
                                loseAsset.getDealerID(),
                                loseAsset.getAssetTypeID()
                        )
                );
            }
            // TS76 rows are collected in the loop, then written and queued for upload as one batch
            // keyed by TID, only after every MS184 update has run.
            ts76_Dao.save(insertTS76_List);
            SyncTaskManager.createUploadData(context, visitRecordID, "TS76_DistributetLog", "TID", insertTS76_List);
        }

        // 1.1更新资产CPR采集
        List<String> assetCPRIDCPRList = getAssetCPRIDCPRList();
        if (assetCPRIDCPRList != null && assetCPRIDCPRList.size() > 0) {
            for (String assetCPRID : assetCPRIDCPRList) {
                // As in check, each ID is handed over through the shared bundle before a fresh
                // AssetCprManager saves it. The delegate's return value is not used.
                bundle.putString("资产cpr采集对应的ID",assetCPRID );
                AssetCprManager worker = new AssetCprManager(this.mWorkTemplateId);
                worker.save(context,bundle);
            }
        }

        // 2.更新MS188_AssetReviseRec
        Map<String,List<TS78_AssetRevisePicEntity>> assetPhotoEntityList = getAssetPicEntityList();
        if(null != assetPhotoEntityList){
            int index = 0; // 序列号作为生成GUID的依据
            List<MS188_AssetReviseRecEntity> ms188AssetRevise4InsertList = new ArrayList<MS188_AssetReviseRecEntity>();
            List<TS78_AssetRevisePicEntity>  ts78AssetRevisePic4InsertList = new ArrayList<TS78_AssetRevisePicEntity>();
            // One MS188 record is built per map key (an asset ID), so an asset with an empty photo
            // list still gets a record. That asset's TS78 photos are then pointed at the record's
            // TID.
            for(Map.Entry<String,List<TS78_AssetRevisePicEntity>> entry : assetPhotoEntityList.entrySet()){
                String                           assetID                    = entry.getKey();
                List<TS78_AssetRevisePicEntity>  ts78AssetRevisePicEntities = entry.getValue();
                MS188_AssetReviseRecEntity       ms188AssetRevise           = getBaseMS188_AssetReviseRecEntity(visitRecordID,assetID,workCustomer.getCustomerID(),index++);
                //构造保存数据集合
                ms188AssetRevise4InsertList.add(ms188AssetRevise);
                for(TS78_AssetRevisePicEntity ts78AssetRevisePic_item : ts78AssetRevisePicEntities){
                    // The photo entities read from the cache are modified in place, so the insert
                    // list shares its objects with the map read from preferences.
                    ts78AssetRevisePic_item.setAssetReviseRecID(ms188AssetRevise.getTID());
                    ts78AssetRevisePic4InsertList.add(ts78AssetRevisePic_item);
                }
            }
            //启动保存
            if(ms188AssetRevise4InsertList.size() > 0){
                MS188_AssetReviseRecEntity.DAO ms188Dao = new MS188_AssetReviseRecEntity.DAO(context);
                ms188Dao.save(ms188AssetRevise4InsertList);
                SyncTaskManager.createUploadData(visitRecordID, "MS188_AssetReviseRec", "TID", ms188AssetRevise4InsertList);

                TS78_AssetRevisePicEntity.DAO ts78Dao = new TS78_AssetRevisePicEntity.DAO(context);
                ts78Dao.save(ts78AssetRevisePic4InsertList);
                SyncTaskManager.createUploadData(visitRecordID, "TS78_AssetRevisePic" , "TID", ts78AssetRevisePic4InsertList);
                // Photo files are queued separately from the TS78 rows, using the PhotoURL field
                // of each entity.
                SyncTaskManager.createUploadImage(visitRecordID,"PhotoURL", ts78AssetRevisePic4InsertList);
            }
        }
        // Returns TRUE whether or not anything was cached.
        return Boolean.TRUE;
    }

    /**
     * Null or empty input removes the key instead of storing an empty array.
     */
    public void setAssetEntity(List<MS184_AssetEntity> assetList) {
        if (assetList == null || assetList.size() == 0) {
            remove(AssetManager.SP_KEY_LOSE_ASSET).commit();
        } else {
            putObjectAsJson(AssetManager.SP_KEY_LOSE_ASSET, assetList).commit();
        }
    }
    /**
     * @param assetCPRList 资产cpr采集对应的列表id
     */
    public void setAssetIDCPRList(List<String> assetCPRList) {
        // Same rule as setAssetEntity: null or empty input removes the key, which makes
        // getAssetCPRIDCPRList return null.
        if (assetCPRList == null || assetCPRList.size() == 0) {
            remove(AssetManager.SP_KEY_ASSET_ACPR_ASSET).commit();
        } else {
            putString(AssetManager.SP_KEY_ASSET_ACPR_ASSET, JsonUtils.toJson(assetCPRList)).commit();
        }
    }

    /**
     * 保存当前-资产对应的照片实体列表统计
     */
    public void setAssetPICEntity(Map<String,List<TS78_AssetRevisePicEntity>> pic_list) {
        // Unlike the other setters, the map is stored as given, with no null or empty check.
        putObjectAsJson(AssetManager.SP_KEY_ASSET_PIC, pic_list).commit();
    }
}
