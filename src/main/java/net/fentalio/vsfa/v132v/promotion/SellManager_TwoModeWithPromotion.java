/*
 * Adds the promotion to the sale state manager. It stores the promotion total as a string, derives
 * a combined total, and appends sale detail lines for the promotion when the sale note is saved.
 * The fragment writes the promotion total and the host screen reads all three totals back.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;
import net.fentalio.vsfa.v128v.dealer_price_rule.TS126_SaleNoteRateEntity;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

public class SellManager_TwoModeWithPromotion extends SellManager_MPU {
    public SellManager_TwoModeWithPromotion() {
    }

    public SellManager_TwoModeWithPromotion(String workTemplateId) {
        super(workTemplateId);
    }

    /**
     * Adds the plain and promotion totals as BigDecimals and formats the result. For example,
     * 100.00 plus 12.50 gives "112.50".
     */
    public String getTotalAmountOfCombine(){
        return NumberUtils.getPrice(Utils.obj2BigDecimal(getTotalAmount()).add(Utils.obj2BigDecimal(getTotalAmountOfPromotion())));
    }
    public String getTotalAmountOfPromotion() {
        // When the key has never been written, null is passed to NumberUtils.getPrice.
        return NumberUtils.getPrice(getString("TotalAmountOfPromotion", null));
    }
    /**
     * Returns this so the caller can chain commit, as SellFragment_Promotion does.
     */
    public SellManager_TwoModeWithPromotion setTotalAmountOfPromotion(String totalAmountOfPromotion) {
        putString("TotalAmountOfPromotion", totalAmountOfPromotion);
        return this;
    }

    private ProductUnitEntity.Dao mUnitDao;

    /**
     * Created lazily on first use and reused afterwards.
     */
    public ProductUnitEntity.Dao getUnitDao() {
        if (mUnitDao == null) {
            mUnitDao = new ProductUnitEntity.Dao();
        }
        return mUnitDao;
    }

    @Override
    protected BigDecimal saveMS31AndTS09_getTs09AndTotalAmount(Bundle bundle, boolean isCopy, int ms31OrderNo, boolean needSaveRateEntity, List<OrderDetailProductEntity_MPU> totalProductsInSalesReturnData, ScannedSkuHolder scannedSkuHolder, MS31_SaleNoteEntity saleNote, List<TS09_SaleNoteDetailEntity> ts09, List<TS126_SaleNoteRateEntity> ts126, List<TS345_OrderPromotionDetailEntity> ts345DetailForPromotion, List<TS331_SalesPromotion_UseRecordEntity> ts331UseRecord, Map<String, MS06_ProductEntity> f_id_entity) {
        BigDecimal totalAmount = super.saveMS31AndTS09_getTs09AndTotalAmount(bundle, isCopy, ms31OrderNo, needSaveRateEntity, totalProductsInSalesReturnData, scannedSkuHolder, saleNote, ts09, ts126, ts345DetailForPromotion, ts331UseRecord, f_id_entity);
        HashMap<String, PromotionNeedSaveDataModel> ms531IdAndSaveDataModelEntry = PromotionManager.getMs531IdAndSaveDataModelMap(getWorkTemplateId(), getWorkStepId(bundle));
        // With no promotion selection, the base result is returned unchanged.
        if (ms531IdAndSaveDataModelEntry.isEmpty()) {
            return totalAmount;
        }

        // Both counters continue from the existing lines and go up once per added line. For
        // example, with 3 existing lines the first promotion line gets display 3 and effective 9.
        int iEffective = ts09.size() + 6;
        int iDisplay = ts09.size();

        for (Map.Entry<String, PromotionNeedSaveDataModel> ms531SaveDataModelEntry : ms531IdAndSaveDataModelEntry.entrySet()) {
            final String ms531Id = ms531SaveDataModelEntry.getKey();
            final PromotionNeedSaveDataModel ms531SaveDataModel = ms531SaveDataModelEntry.getValue();
            for (Map.Entry<String, Map<String, Integer>> skuStatusAndCountMapEntry : ms531SaveDataModel.getSkuStatusAndPidCountMap().entrySet()) {
                final String skuStatus = skuStatusAndCountMapEntry.getKey();
                // The stock-status key for each line is derived from the selection's SKU-status
                // key.
                final String stockStatusFSC = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
                for (Map.Entry<String, Integer> pidAndCountMapEntry : skuStatusAndCountMapEntry.getValue().entrySet()) {
                    final int count = Utils.obj2int(pidAndCountMapEntry.getValue());
                    if (count == 0) {
                        continue;
                    }

                    final String pid = pidAndCountMapEntry.getKey();
                    final ProductUnitEntity productEntity = getUnitDao().getProductEntityByProductId(pid);

                    final String ms02Id = saleNote.getTID();
                    final String price = ms531SaveDataModel.getPrice(skuStatus, pid);
                    final String suggestion = ms531SaveDataModel.getSuggestionPrice(skuStatus, pid);
                    final TS09_SaleNoteDetailEntity sd = TS09_SaleNoteDetailEntity.newEntity4Promotion(ms02Id, f_id_entity, ms531Id, ms31OrderNo, stockStatusFSC, price, suggestion, "09", productEntity, scannedSkuHolder, count, iDisplay, iEffective);
                    // A fresh random TID is given when copying or when rate entities are saved.
                    if (isCopy || needSaveRateEntity) {
                        //重新生成TID
                        sd.setTID(RandomUtils.getRrandomUUID());
                    }
                    // TS126 rows are added here only when needSaveRateEntity is false.
                    if (!needSaveRateEntity) {
                        DealerPriceRuleManager.saveTs126ToList(new ProductUnit(productEntity), sd, ts126);
                    }

                    // A missing or unparsable line amount counts as 0.0 in the total.
                    BigDecimal lineAmount = Utils.obj2BigDecimal(sd.getAmount(), 0.0);
                    totalAmount = totalAmount.add(lineAmount);
                    ts09.add(sd);
                    iDisplay++;
                    iEffective++;
                }
            }
        }

        return totalAmount;
    }
}
