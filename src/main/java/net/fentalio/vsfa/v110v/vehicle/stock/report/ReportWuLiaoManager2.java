/*
 * Saves a per-SKU stock report with photos for one visit, driven by the form state in
 * ReportWuLiaoNeedSaveData2. check() refuses while the AI result is marked as edited, and
 * otherwise reports every SKU status that lacks a positive user count or any photo. The public
 * save() calls the private save() once per status in AllSkuStatusList and threads a single counter
 * through, so detail rows and photo rows get consecutive ids. It then records the AI photos the
 * user deleted, and finally writes the header row that all of them reference. Every stored row is
 * also queued with SyncTaskManager for upload.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class ReportWuLiaoManager2 extends WorkBaseStateManager_NeedSaveData<ReportWuLiaoNeedSaveData2>
{
    public ReportWuLiaoManager2()
    {
        this("ReportWuLiao2.NoWorkTemplateId");
    }

    public ReportWuLiaoManager2(String workTemplateId)
    {
        super(workTemplateId, ReportWuLiaoNeedSaveData2.class.getSimpleName().replace("NeedSaveData", ""));
    }

    @Nullable
    @Override
    public List<String> check(Context context, Bundle inputData)
    {
        ReportWuLiaoNeedSaveData2 needSaveData = getNeedSaveData();
        if (needSaveData == null) return null;
        if(needSaveData.isAiPhotoHadChanged){
            return Collections.singletonList(TextUtils.getString(R.string.info_ai_had_changed_need_review));
        }
        // An empty status list returns null, so an empty form passes the check; otherwise the
        // returned list is empty when every status has both a count and a photo.
        List<String> allSkuStatusList = needSaveData.AllSkuStatusList;
        if(allSkuStatusList.isEmpty()) return null;
        ProductSKUEntity.Dao skuDao = new ProductSKUEntity.Dao();
        List<String> errMsg = new ArrayList<>();
        for (String skuStatus: allSkuStatusList)
        {
            // Each status can add up to two messages, one for a missing count and one for missing
            // photos. Both name the SKU by its SKUName when the SKU is found, and by the raw SKU
            // key otherwise.
            if (Utils.obj2int(needSaveData.SkuStatusAndUserInputCountMap.get(skuStatus)) <= 0)
            {
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                ProductSKUEntity skuEntity = skuDao.getEntity(sku);
                if(skuEntity != null) sku = skuEntity.getSKUName();
                errMsg.add("请填写数量:" + sku);
            }
            if(needSaveData.getAllPhotoList(skuStatus).isEmpty())
            {
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                ProductSKUEntity skuEntity = skuDao.getEntity(sku);
                if(skuEntity != null) sku = skuEntity.getSKUName();
                errMsg.add("请拍摄照片:" + sku);
            }
        }
        return errMsg;
    }

    private int save(
            ReportWuLiaoNeedSaveData2 needSaveData,
            String visitID,
            MS306_CusProductRptEntity mainDto,
            TS347_CusProductRptDtlEntity.DAO dtlDao,
            TS351_CusProductRptPhotoDtlEntity.DAO photoDao,
            int index,
            String skuStatus) throws Exception {
        // Writes one detail row for this status, then one photo row per photo, and returns the
        // counter advanced past every id used. A status with no positive user or AI count writes
        // nothing and returns the index unchanged.
        int userInputTotalCount = Utils.obj2int(needSaveData.SkuStatusAndUserInputCountMap.get(skuStatus));
        int aiTotalCount = Utils.obj2int(needSaveData.getAiTotalCount(skuStatus));
        if (userInputTotalCount <= 0 && aiTotalCount <= 0) {return index;}

        String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
        TS347_CusProductRptDtlEntity detailDto = new TS347_CusProductRptDtlEntity();
        detailDto.setTID(RandomUtils.getFixedUUID(visitID, index++));
        detailDto.setIsDelete("0");
        detailDto.setCusProductRptID(mainDto.getTID());
        // Unlike the per-unit rows of ReportWuLiaoManager, the product id here is the SKU key
        // itself.
        detailDto.setProductID(sku);
        detailDto.setCount(String.valueOf(userInputTotalCount));
        detailDto.setAICount(String.valueOf(aiTotalCount));
        dtlDao.save(detailDto);
        SyncTaskManager.createUploadData(visitID, "TS347_CusProductRptDtl", detailDto.getTID());

        // 上传用户拍照照片列表
        List<PhotoPanelEntity> photoList = needSaveData.getAllPhotoList(skuStatus);
        // The list holds AI photos first and then user photos. Photo ids continue the same
        // counter, so a status starting at index 0 with two photos uses ids 0, 1 and 2 and returns
        // 3.
        for (PhotoPanelEntity photoPanelEntity : photoList) {
            TS351_CusProductRptPhotoDtlEntity photoDtlEntity = new TS351_CusProductRptPhotoDtlEntity();
            photoDtlEntity.setTID(RandomUtils.getFixedUUID(visitID, index++));
            photoDtlEntity.setIsDelete("0");
            photoDtlEntity.setCusProductRptID(mainDto.getTID());
            photoDtlEntity.setProductID(sku);
            photoDtlEntity.setPhotoUrl(photoPanelEntity.getOriginalPath4save());
            photoDtlEntity.setPhotoUrlMd5(Utils.computeMd5(photoPanelEntity.getOriginalPath4save()));
            // 照片是否是AI图片
            photoDtlEntity.setAICount(needSaveData.SkuStatusPhotoUrlAndAiCountMap.get(skuStatus+photoDtlEntity.getPhotoUrl()));
            // A photo counts as an AI photo when a non-blank AI count is stored under this status
            // plus its URL.
            photoDtlEntity.setIsAiPhoto(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(photoDtlEntity.getAICount()) ? "1" : "0");

            photoDao.save(photoDtlEntity);
            SyncTaskManager.createUploadData(visitID, "TS351_CusProductRptPhotoDtl", photoDtlEntity.getTID());
            // Only photos that are not AI photos have their image file queued for upload; AI
            // photos get just the data row.
            if ("0".equals(photoDtlEntity.getIsAiPhoto())) {
                SyncTaskManager.createUploadImage(visitID, photoDtlEntity.getPhotoUrl());
            }
        }
        return index;
    }

    @Override
    public Boolean save(Context context, Bundle inputData) throws Exception
    {
        if (VSfaConfig.getLastLoginEntity() == null) return null;

        ReportWuLiaoNeedSaveData2 needSaveData = getNeedSaveData();
        if (needSaveData == null) return null;
        List<String> totalSkuAndStatusList = needSaveData.AllSkuStatusList;
        // 如果用户都没有操作，也不需要保存数据
        if(totalSkuAndStatusList.isEmpty() && needSaveData.SkuStatusAndAiPhotoUrlListMapOfDeleted.isEmpty()) return null;

        String visitID = getVisitRecordID(inputData);
        MS306_CusProductRptEntity mainDto = new MS306_CusProductRptEntity();
        // The header id is derived from the visit id with index 6. The header is saved only after
        // the detail rows, and only if at least one row was written.
        mainDto.setTID(RandomUtils.getFixedUUID(visitID, 6));

        TS347_CusProductRptDtlEntity.DAO dao = new TS347_CusProductRptDtlEntity.DAO(context);
        TS351_CusProductRptPhotoDtlEntity.DAO photoDao = new TS351_CusProductRptPhotoDtlEntity.DAO(context);
        int index = 0;

        for(String skuStatusEntity: totalSkuAndStatusList)
        {
            // Removing each processed status from AiSkuStatusSet leaves that set holding only the
            // AI-recognised statuses that are not in AllSkuStatusList.
            needSaveData.AiSkuStatusSet.remove(skuStatusEntity);
            index = save(needSaveData, visitID, mainDto, dao, photoDao, index, skuStatusEntity);
        }

        /** 处理删除的AI数据 */
        for (Map.Entry<String, List<String>> entity: needSaveData.SkuStatusAndAiPhotoUrlListMapOfDeleted.entrySet()){
            // Each deleted entry writes a detail row with count 0 and the marker "DeleteByUser" in
            // place of a photo hash. Its AI total is summed over just the deleted URLs, and it is
            // followed by one photo row per deleted URL.
            String skuStatus = entity.getKey();
            List<String> photoList = entity.getValue();
            int aiTotalCount = Utils.obj2int(needSaveData.getAiTotalCount(skuStatus, photoList));
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);

            TS347_CusProductRptDtlEntity detailDto = new TS347_CusProductRptDtlEntity();
            detailDto.setTID(RandomUtils.getFixedUUID(visitID, index++));
            detailDto.setIsDelete("0");
            detailDto.setCusProductRptID(mainDto.getTID());
            detailDto.setProductID(sku);
            detailDto.setPhotoUrlMd5("DeleteByUser");
            detailDto.setCount("0");
            detailDto.setAICount(String.valueOf(aiTotalCount));
            dao.save(detailDto);
            SyncTaskManager.createUploadData(visitID, "TS347_CusProductRptDtl", detailDto.getTID());

            for(String photoEntity: photoList){
                TS351_CusProductRptPhotoDtlEntity photoDtlEntity = new TS351_CusProductRptPhotoDtlEntity();
                photoDtlEntity.setTID(RandomUtils.getFixedUUID(visitID, index++));
                photoDtlEntity.setIsDelete("0");
                photoDtlEntity.setCusProductRptID(mainDto.getTID());
                photoDtlEntity.setProductID(sku);
                photoDtlEntity.setPhotoUrl(photoEntity);
                photoDtlEntity.setPhotoUrlMd5(Utils.computeMd5(photoDtlEntity.getPhotoUrl()));
                // 照片是否是AI图片
                photoDtlEntity.setAICount(needSaveData.SkuStatusPhotoUrlAndAiCountMap.get(skuStatus+photoDtlEntity.getPhotoUrl()));
                // Deleted photos are always flagged as AI photos, and unlike in the private
                // save(), no image upload is queued for them.
                photoDtlEntity.setIsAiPhoto("1");
                photoDao.save(photoDtlEntity);
                SyncTaskManager.createUploadData(visitID, "TS351_CusProductRptPhotoDtl", photoDtlEntity.getTID());
            }
        }

        // Zero means no detail or photo row was written, so no header is saved and the caller gets
        // false.
        if(index==0){return false;}

        mainDto.setIsDelete("0");
        mainDto.setWorkRecordID(getVisitRecordID(inputData));
        mainDto.setCustomerID(getCustomerId(inputData));
        mainDto.setRptType("06");
        mainDto.setRptDate(VSfaInnerClock.getCurrentDateTime4DB());
        mainDto.setRptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        mainDto.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        mainDto.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        mainDto.setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        new MS306_CusProductRptEntity.DAO(context).save(mainDto);
        SyncTaskManager.createUploadData(visitID, "MS306_CusProductRpt", mainDto.getTID());
        return true;
    }
}
