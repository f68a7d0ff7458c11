/*
 * Keeps the per-asset answers for one work step under keys built from the asset TID.
 * "HadLost.<tid>" holds an int, where -1 means no answer, 0 in store and 1 lost.
 * "CheckPhotoList.<tid>" holds the photos as JSON. check turns these into messages for the user.
 * save applies the same rules, writes one check record per asset plus one picture record per
 * photo, and queues records and images for upload under the visit record ID.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class Asset4JmlLiangGuManager extends WorkBaseStateManager_NeedSaveData<Asset4JmlLiangGuNeedSaveData> {
    public Asset4JmlLiangGuManager(String flag) {
        super(flag, "Asset4JmlLiangGu");
    }

    @Override
    public @Nullable List<String> check(Context context, Bundle arguments) {
        List<JML157_AssetEntity> assetList = this.getAssetList(getCustomerId(arguments));
        if(assetList == null || assetList.isEmpty()){
            return null;
        }
        List<String> errorList = new ArrayList<>();
        for (JML157_AssetEntity entity : assetList) {
            int hadLost = this.isHadLost(entity.getTID());
            if(hadLost == -1 && entity.IsWhitelist()) {//未采集冰箱状态
                errorList.add(entity.getAssetNumber()+":未采集冰箱状态");
            }else if (hadLost == 0){
                List<PhotoPanelEntity> checkPhotos = this.getCheckPhotoList(entity.getTID());
                if(checkPhotos == null || checkPhotos.isEmpty()){
                    errorList.add(entity.getAssetNumber()+":未拍摄举证照片");
                }
            }
        }
        return errorList;
    }

    public List<JML157_AssetEntity> getAssetList(String customerID) {
        // Builds a new DAO and queries on every call, so the result always reflects the current
        // local table.
        return new JML157_AssetEntity.DAO(ActivityTracker.requireContext()).getList(customerID);
    }

    public @Nullable List<PhotoPanelEntity> getCheckPhotoList(String tid){
        return this.getEntityListFromJson("CheckPhotoList." + tid, PhotoPanelEntity.class);
    }

    public int isHadLost(String tid){
        // Returns -1 for an asset that has never been answered.
        return getInt("HadLost." + tid, -1);
    }

    @Override
    public Boolean save(Context context, Bundle arguments) throws Exception {
        List<JML157_AssetEntity> assetList = this.getAssetList(getCustomerId(arguments));
        if(assetList==null||assetList.isEmpty()) {
            return null;
        }
        BaseEntityDao2<JML158_AssetCheckEntity> assetCheckEntityDao = new JML158_AssetCheckEntity.DAO(context);
        JML159_AssetCheckPicEntity.DAO JML159PicDao = new JML159_AssetCheckPicEntity.DAO(context);
        for(JML157_AssetEntity entity: assetList) {
            int hadLost = this.isHadLost(entity.getTID());
            if(hadLost == -1) {//未采集冰箱状态
                // A non-whitelisted asset with no answer is skipped and gets no check record.
                if(!entity.IsWhitelist()) {
                    continue;
                }
                throw new RuntimeException(entity.getAssetNumber()+":未采集冰箱状态");
            }
            List<PhotoPanelEntity> checkPhotos = this.getCheckPhotoList(entity.getTID());
            if(hadLost == 0){
                if(checkPhotos == null || checkPhotos.isEmpty()){
                    throw new RuntimeException(entity.getAssetNumber()+":未拍摄举证照片");
                }
            }
            JML158_AssetCheckEntity assetCheckEntity = new JML158_AssetCheckEntity();
            // Each save creates a new random TID, so saving twice writes two check records for the
            // same asset.
            assetCheckEntity.setTID(RandomUtils.getRrandomUUID());
            assetCheckEntity.setIsDelete("0");
            assetCheckEntity.setJML157ID(entity.getTID());
            assetCheckEntity.setWorkRecordID(getVisitRecordID(arguments));
            assetCheckEntity.setCustomerID(getCustomerId(arguments));
            assetCheckEntity.setWorkDate(VSfaInnerClock.getCurrentDateTime4DB());
            // A lost answer (1) maps to "02"; in store (0) maps to "01".
            assetCheckEntity.setStatusKey(hadLost == 1 ? "02" : "01");
            assetCheckEntity.setAuditKey("01");

            assetCheckEntityDao.save(assetCheckEntity);
            SyncTaskManager.createUploadData(getVisitRecordID(arguments), "JML158_AssetCheck", assetCheckEntity.getTID());
            if(checkPhotos != null && checkPhotos.size() > 0) {
                for (int i=0; i<checkPhotos.size();i++){
                    PhotoPanelEntity item = checkPhotos.get(i);
                    JML159_AssetCheckPicEntity jml159PicEntity = new JML159_AssetCheckPicEntity();
                    // The picture TID is derived from the check TID and the index, and the
                    // sequence is set to that same index; two photos get indexes 0 and 1.
                    jml159PicEntity.setTID(RandomUtils.getFixedUUID(assetCheckEntity.getTID(), i));
                    jml159PicEntity.setIsDelete("0");
                    jml159PicEntity.setJML158ID(assetCheckEntity.getTID());
                    jml159PicEntity.setPhotoURL(item.getOriginalPath4save());
                    jml159PicEntity.setSequence(String.valueOf(i));
                    JML159PicDao.save(jml159PicEntity);
                    SyncTaskManager.createUploadData(getVisitRecordID(arguments), "JML159_AssetCheckPic", jml159PicEntity.getTID());
                    // Queues the image file itself as well as its picture record.
                    SyncTaskManager.createUploadImage(getVisitRecordID(arguments), item.getOriginalPath4save());
                }

            }

        }
        return Boolean.TRUE;
    }

    public void setCheckPhotoList(String tid, List<PhotoPanelEntity> photoList){
        // Commits on every call, so each change is persisted at once instead of being batched.
        this.putEntityListAsJson("CheckPhotoList." + tid, photoList).commit();
    }

    public void setIsHadLost(String tid, boolean isHadLost){
        // Stores true as 1 and false as 0, the values that isHadLost and check compare against.
        this.putInt("HadLost." + tid, isHadLost ? 1 : 0).commit();
    }

}
