/*
 * Holds the unsaved state of an AI-assisted stock report page and turns it into display totals.
 * SelectedSkuAndStatusList drives both the item list and the page total. Each entry is split into
 * a SKU and a stock status key, and its counts are looked up in PidStatusAndCountMapOfOtherList by
 * product ID plus status. A second total reads AI-filled counts for one shelf. It walks that
 * shelf's layers in LastFilledAiOcrPhotoIndexShelfAndDetailMap and reads
 * AiOcrPhotoIndexShelfLayerSnPidAndCountMap with shelf, layer and product keys. Counts are kept as
 * strings and summed per unit name.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

/**
 * 仅AI有识别结果的数据
 */
public class ReportProductStockNeedSaveData_AI implements INeedSaveData {
    /**
     * Each entry is a SKU and a stock status key joined into one string. The list order is the
     * order items are rebuilt in and the order totals first meet each unit.
     */
    public final ArrayList<String> SelectedSkuAndStatusList = new ArrayList<>();//保留顺序
    /**key=Pid+StockStatus**/
    public final Map<String, String> PidStatusAndCountMapOfOtherList = new HashMap<>();

    /**AI自动搜索的商品，key=shelfIndex+layerSn+pid**/
    public final Map<String, String> AiOcrPhotoIndexShelfLayerSnPidAndCountMap = new HashMap<>();

    public boolean isAiPhotoHadChanged;
    public String LastFilledAiOcrImageUUID;
    /**
     * The outer key is the shelf name and the inner key the layer serial. Each inner value is a
     * SKU-plus-status string, and only its SKU part is used when totalling.
     */
    public TreeMap<String, TreeMap<String, String>> LastFilledAiOcrPhotoIndexShelfAndDetailMap;
    public List<String> LastRootGroupNameList;
    public String CustomerId;
    public String CustomerName;

    @NonNull
    public List<ProductSKUStockEntity> getSelectedProductSKUEntityList(@NonNull Map<String, ProductSKUEntity> productEntityMap) {
        List<ProductSKUStockEntity> result = new ArrayList<>();
        for (String skuStatus : SelectedSkuAndStatusList) {
            // Entries whose SKU is absent from productEntityMap are dropped, so the result can be
            // shorter than SelectedSkuAndStatusList but keeps its order.
            ProductSKUEntity productSKUEntity = productEntityMap.get(ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus));
            if (productSKUEntity == null) continue;
            result.add(new ProductSKUStockEntity(productSKUEntity, ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus)));
        }
        return result;
    }

    /**其他，只显示本页面填写的总数**/
    public CharSequence getTotalCountDisplayText() {
        // LinkedHashMap keeps units in first-seen order, so the display lists them in the order
        // the selected SKUs' units arrive.
        Map<String, Integer> unitAndCountMap = new LinkedHashMap<>();
        ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
        for (String skuStatus : SelectedSkuAndStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String statusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
            List<ProductUnitEntity> productUnitEntityList = productUnitEntityDao.getUnitList(sku);
            for (ProductUnitEntity fillUnit : productUnitEntityList) {
                // Every unit of every selected SKU is registered with 0 first, so a unit still
                // appears in the text when nothing was filled for it.
                if (!unitAndCountMap.containsKey(fillUnit.getUnit()))
                    unitAndCountMap.put(fillUnit.getUnit(), 0);
                String pid_StockStatus = fillUnit.getProductID() + statusKey;
                int count = Utils.obj2int(PidStatusAndCountMapOfOtherList.get(pid_StockStatus));
                // Counts for the same unit name are summed across SKUs and statuses, and only
                // positive counts are added; e.g. 2 under one SKU and 3 under another give that
                // unit 5.
                if (count > 0) {
                    unitAndCountMap.put(fillUnit.getUnit(),
                            (unitAndCountMap.get(fillUnit.getUnit()) == null ? 0 : unitAndCountMap.get(fillUnit.getUnit())) + count);
                }
            }
        }
        return ProductUnit.getTotalUnitAndCountDisplayText(unitAndCountMap);
    }

    /**每一项“合计：0箱0罐”，表示AI已加入当前页面的修改值**/
    public CharSequence getTotalCountDisplayTextOfAiFilled(String shelfName) {
        Map<String, Integer> unitAndCountMap = new LinkedHashMap<>();
        ProductUnitEntity.Dao productUnitEntityDao = new ProductUnitEntity.Dao();
        // When there is no last AI fill, or no layers for this shelf, the text is built from an
        // empty map.
        if (LastFilledAiOcrPhotoIndexShelfAndDetailMap != null && LastFilledAiOcrPhotoIndexShelfAndDetailMap.size() > 0) {
            TreeMap<String, String> layerSnAndDetailMap = LastFilledAiOcrPhotoIndexShelfAndDetailMap.get(shelfName);
            if(layerSnAndDetailMap == null || layerSnAndDetailMap.isEmpty())return ProductUnit.getTotalUnitAndCountDisplayText(unitAndCountMap);

            for(Map.Entry<String, String> layerSnAndDetail : layerSnAndDetailMap.entrySet()) {
                String layerSn = layerSnAndDetail.getKey();
                String aiDisplayDetail = layerSnAndDetail.getValue();

                List<ProductUnitEntity> productUnitEntityList = productUnitEntityDao.getUnitList(ProductSKUStockEntity.getSkuFromSkuStatus(aiDisplayDetail));
                for (ProductUnitEntity fillUnit : productUnitEntityList) {
                    if (!unitAndCountMap.containsKey(fillUnit.getUnit())){
                        unitAndCountMap.put(fillUnit.getUnit(), 0);
                    }
                    // Unlike the page total, this key is shelf name, layer serial and product ID
                    // with no stock status, so the same product on several layers adds together.
                    String pid_StockStatus = shelfName + layerSn + fillUnit.getProductID();
                    int count = Utils.obj2int(AiOcrPhotoIndexShelfLayerSnPidAndCountMap.get(pid_StockStatus));
                    if (count > 0) {
                        unitAndCountMap.put(fillUnit.getUnit(),
                                (unitAndCountMap.get(fillUnit.getUnit()) == null ? 0 : unitAndCountMap.get(fillUnit.getUnit())) + count);
                    }
                }
            }
        }
        return ProductUnit.getTotalUnitAndCountDisplayText(unitAndCountMap);
    }
}
