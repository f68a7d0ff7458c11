/*
 * Saves a stock report whose quantities come from two sources: counts entered for selected
 * SKU-and-status pairs, and counts recognised on shelf photos by layer and position. save merges
 * both into one total per product ID plus status key, and remembers in first-seen order which
 * pairs had any positive count. It then writes one MS235_ReportStockEntity per product unit with a
 * non-zero total, stores the rows locally and queues them for upload. check blocks saving only
 * when the AI photo result has changed.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v001v.common.WorkBaseStateManager_NeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class ReportProductStockManager_AI extends WorkBaseStateManager_NeedSaveData<ReportProductStockNeedSaveData_AI> {
    public ReportProductStockManager_AI() {
        this("NoWorkTemplateId");
    }

    public ReportProductStockManager_AI(String workTemplateId) {
        super(workTemplateId, "ReportProductStockManager_AI");
    }

    @Override
    @Nullable
    public List<String> check(Context context, Bundle intentBundle) {
        // Missing data and unchanged photos both give null, meaning no messages.
        ReportProductStockNeedSaveData_AI data = getNeedSaveData();
        if (data == null) {
            return null;
        }
        if (data.isAiPhotoHadChanged) {
            return Collections.singletonList(TextUtils.getString(R.string.info_ai_had_changed_need_review));
        }
        return null;
    }

    @Override
    public Boolean save(Context context, Bundle parameter) throws Exception {
        ReportProductStockNeedSaveData_AI data = getNeedSaveData();
        if (data == null) {
            return false;
        }

        //#region 保存产品库存信息
        List<String> finalSelectedSkuAndStatusList = new ArrayList<String>();
        // Holds totals keyed by product ID concatenated with status key, stored as strings. The
        // list above keeps the pairs in first-seen order, which sets the order of the saved rows.
        Map<String, String> pidStatusCountMapFinal = new HashMap<String, String>();
        ProductUnitEntity.Dao mProductUnitDao = new ProductUnitEntity.Dao();
        String sku;
        String statusKey;

        // Manual counts are taken first and written with put, so a pair listed twice sets the same
        // value again instead of doubling it.
        if (data.SelectedSkuAndStatusList.size() > 0) {
            for (String skuAndStatus : data.SelectedSkuAndStatusList) {
                sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus);
                statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus);

                List<ProductUnitEntity> units = mProductUnitDao.getUnitList(sku);
                // Each unit of the SKU is a separate product ID, and only units with a positive
                // count mark the pair as selected.
                for (ProductUnitEntity unit : units) {
                    String pidStatus = unit.getProductID() + statusKey;
                    int count = Utils.obj2int(data.PidStatusAndCountMapOfOtherList.get(pidStatus));
                    if (count > 0) {
                        if (!finalSelectedSkuAndStatusList.contains(skuAndStatus)) {
                            finalSelectedSkuAndStatusList.add(skuAndStatus);
                        }
                        pidStatusCountMapFinal.put(pidStatus, String.valueOf(count));
                    }
                }
            }
        }
        // The outer map runs from a shelf layer key to an inner map from position number to
        // SKU-and-status. Null or empty inner maps are skipped.
        TreeMap<String, TreeMap<String, String>> finalLastFilledAiOcrPhotoIndexShelfAndDetailMap = data.LastFilledAiOcrPhotoIndexShelfAndDetailMap;
        if (finalLastFilledAiOcrPhotoIndexShelfAndDetailMap != null
                && finalLastFilledAiOcrPhotoIndexShelfAndDetailMap.size() > 0) {
            for (Map.Entry<String, TreeMap<String, String>> entry : data.LastFilledAiOcrPhotoIndexShelfAndDetailMap.entrySet()) {
                String layerKey = entry.getKey();
                TreeMap<String, String> snListMap = entry.getValue();
                if (snListMap == null || snListMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<String, String> snEntry : snListMap.entrySet()) {
                    String sn = snEntry.getKey();
                    String skuAndStatus = snEntry.getValue();

                    sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus);
                    statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus);

                    List<ProductUnitEntity> units = mProductUnitDao.getUnitList(sku);
                    for (ProductUnitEntity unit : units) {
                        // Photo counts are looked up by layer key, position and product ID joined
                        // into one string.
                        int count = Utils.obj2int(data.AiOcrPhotoIndexShelfLayerSnPidAndCountMap.get(layerKey + sn + unit.getProductID()));
                        if (count > 0) {
                            if (!finalSelectedSkuAndStatusList.contains(skuAndStatus)) {
                                finalSelectedSkuAndStatusList.add(skuAndStatus);
                            }
                            String pidStatus = unit.getProductID() + statusKey;
                            // Photo counts are added to whatever the manual pass stored. For
                            // example, a manual 3 plus two positions showing 2 each gives 7 for
                            // that product and status.
                            int oldCount = Utils.obj2int(pidStatusCountMapFinal.get(pidStatus));
                            pidStatusCountMapFinal.put(pidStatus, String.valueOf(oldCount + count));
                        }
                    }
                }
            }
        }
        String batch = VSfaInnerClock.getCurrentDateTime("MMddHHmmss");
        String reportDate = VSfaInnerClock.getCurrentDateTime4DB();
        List<MS235_ReportStockEntity> entityList = new ArrayList<MS235_ReportStockEntity>();
        int index = 0;

        // Units are looked up again for each pair, and units with no stored total are skipped, so
        // every written row has a positive count.
        for (String skuAndStatus : finalSelectedSkuAndStatusList) {
            sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus);
            statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus);
            List<ProductUnitEntity> unitList = mProductUnitDao.getUnitList(sku);
            for (ProductUnitEntity unit : unitList) {
                String pidStatus = unit.getProductID() + statusKey;
                int count = Utils.obj2int(pidStatusCountMapFinal.get(pidStatus));

                if (count == 0) {
                    continue;
                }
                MS235_ReportStockEntity entity = new MS235_ReportStockEntity();
                // The TID comes from the visit record ID plus a running index over the rows
                // written, in pair and unit order.
                entity.setTID(RandomUtils.getFixedUUID(getVisitRecordID(parameter), (index++)));
                entity.setIsDelete("0");
                entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
                entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
                entity.setCustomerId(data.CustomerId);
                entity.setCustomerName(data.CustomerName);
                entity.setRptType("01");
                entity.setBatch(batch);
                entity.setReportDate(reportDate);
                entity.setReportDateTime(reportDate);

                // Unlike the manual manager, this leaves the use type null, takes the status name
                // from StockStatusEnum, and takes price, name and unit from the unit record.
                entity.setUseTypeKey(null);
                entity.setProductStatusKey(statusKey);
                entity.setProductStatusName(StockStatusEnum.getStockStatusDisplayName(statusKey));
                entity.setSku(sku);

                entity.setPrice(unit.getStandardPrice());
                entity.setProductId(unit.getProductID());
                entity.setProductName(unit.getProductName());
                entity.setProductUnitName(unit.getUnit());
                entity.setProductCount(NumberUtils.getInt(count));
                entityList.add(entity);
            }
        }
        // This runs even when no rows were built, and save then still returns true.
        new MS235_ReportStockEntity.DAO(context).save(entityList);
        SyncTaskManager.createUploadData(getVisitRecordID(parameter), "MS235_ReportStock", "TID", entityList);
        //#endregion

        return true;
    }
}
