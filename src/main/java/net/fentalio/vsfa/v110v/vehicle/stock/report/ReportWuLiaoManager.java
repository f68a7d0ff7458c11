/*
 * Persists one visit's shelf stock report from the form state in ReportWuLiaoNeedSaveData, read
 * through getNeedSaveData(). check() blocks saving only when the AI result was edited. save()
 * walks every shelf group, every SKU status and every unit of that SKU. It writes one detail row
 * for each combination that has a user or AI count and queues it for upload, and only then writes
 * and queues the header row that the details point to. It returns null when there is nothing to
 * save, false when no detail row qualified, and true once header and details are stored.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.Collections;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

public class ReportWuLiaoManager extends WorkBaseStateManager_NeedSaveData<ReportWuLiaoNeedSaveData>
{
    public ReportWuLiaoManager()
    {
        this("ReportWuLiao.NoWorkTemplateId");
    }

    public ReportWuLiaoManager(String workTemplateId)
    {
        super(workTemplateId, ReportWuLiaoNeedSaveData.class.getSimpleName().replace("NeedSaveData", ""));
    }

    @Nullable
    @Override
    public List<String> check(Context context, Bundle inputData)
    {
        // Gives no message (null) when there is no form state or when the AI result is untouched.
        ReportWuLiaoNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) return null;
        if(needSaveData.isAiPhotoHadChanged){
            return Collections.singletonList(TextUtils.getString(R.string.info_ai_had_changed_need_review));
        }
        return null;
    }

    @Override
    public Boolean save(Context context, Bundle inputData) throws Exception
    {
        if (VSfaConfig.getLastLoginEntity() == null) return null;

        ReportWuLiaoNeedSaveData needSaveData = getNeedSaveData();
        if (needSaveData == null) return null;
        List<String> totalSkuAndStatusList = needSaveData.getTotalSkuAndStatusList();
        if(totalSkuAndStatusList.isEmpty()) return null;

        String visitID = getVisitRecordID(inputData);
        MS306_CusProductRptEntity mainDto = new MS306_CusProductRptEntity();
        // The header id is derived from the visit id with index 6, so detail rows can reference it
        // before the header itself is saved at the end.
        mainDto.setTID(RandomUtils.getFixedUUID(visitID, 6));

        // Running counter shared by all detail rows: each saved row takes the next value for its
        // id, and the counter also records how many rows were written.
        int index = 0;
        BaseEntityDao2<TS347_CusProductRptDtlEntity> dao = new TS347_CusProductRptDtlEntity.DAO(context);
        ProductUnitEntity.Dao productUnitDao = new ProductUnitEntity.Dao();
        for(String shelfKey: needSaveData.LastRootGroupNameList)
        {
            String imageUrl = needSaveData.KEY_photoIndexShelfAndImageUrlMap.get(shelfKey);
            // Stores the MD5 of the shelf photo URL with the image server host stripped off, or an
            // empty string when the shelf has no URL; every row for this shelf carries the same
            // value.
            String photoUrl = TextUtils.isEmptyOrOnlyWhiteSpace(imageUrl)?"":Utils.computeMd5(imageUrl.replace(CM01_LesseeCM.getImageServerHost(), ""));
            for(String skuStatus: totalSkuAndStatusList)
            {
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
                List<ProductUnitEntity> unitList = productUnitDao.getUnitList(sku);
                for(ProductUnitEntity unit: unitList)
                {
                    String pidStatus = unit.getProductID() + stockStatus;
                    // Both count maps are keyed by shelf name, product id and stock status
                    // concatenated; for shelf "A", product "P1" and status "2" the key is "AP12".
                    int count = Utils.obj2int(needSaveData.KEY_photoIndexShelfPidStatusAndCountMap.get(shelfKey + pidStatus));
                    int countFromAi = Utils.obj2int(needSaveData.KEY_photoIndexShelfPidStatusAndAiCountMap.get(shelfKey + pidStatus));
                    // A combination where neither the user nor the AI recorded a positive count
                    // produces no row.
                    if(count <=0 && countFromAi <=0 ){ continue;}
                    TS347_CusProductRptDtlEntity detailDto = new TS347_CusProductRptDtlEntity();
                    detailDto.setTID(RandomUtils.getFixedUUID(visitID, index++));
                    detailDto.setIsDelete("0");
                    detailDto.setCusProductRptID(mainDto.getTID());
                    detailDto.setProductID(unit.getProductID());
                    detailDto.setCount(String.valueOf(count));
                    detailDto.setAICount(String.valueOf(countFromAi));
                    detailDto.setPhotoUrlMd5(photoUrl);
                    dao.save(detailDto);
                    SyncTaskManager.createUploadData(visitID, "TS347_CusProductRptDtl", detailDto.getTID());
                }
            }
        }
        // When no detail row qualified, the header is not written either.
        if(index == 0){return false;}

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
