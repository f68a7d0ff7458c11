/*
 * Adds WoShou handling to the sales-order manager: stores WoShou state (rules, photos, totals,
 * promotion IDs, last-click flags) under fixed keys in the manager's inherited key-value store and
 * serializes lists as JSON. The list, total-info and promotion-set getters load lazily into fields
 * that their setters overwrite, so reads and writes go through the same cache. check only routes
 * validation through WoShouManager when the current customer has WoShou enabled. On save, WoShou
 * product rows are added after the rows built by the superclass, and the WoShou data is uploaded
 * only after the main note has been saved.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS06_ProductEntity;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.sell.MS31_SaleNoteEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;
import net.fentalio.vsfa.v104v.work.sell.TS09_SaleNoteDetailEntity;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;
import net.fentalio.vsfa.v128v.dealer_price_rule.TS126_SaleNoteRateEntity;
import net.fentalio.vsfa.v132v.promotion.TS331_SalesPromotion_UseRecordEntity;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

public class SellManager_TwoModeWithWoShou extends SellManager_MPU implements IWoShouStateManager {

    public SellManager_TwoModeWithWoShou()
    {
        super();
    }
    public SellManager_TwoModeWithWoShou(String name)
    {
        super(name);
    }

    @Override
    public List<String> check(Context context, Bundle options) {
        String customerId = getCustomerId(options);
        if(!WoShouManager.isCurrentCustomerEnable(this, customerId))
        {
            return super.check(context, options);
        }
        else
        {
            return WoShouManager.checkIsOk(this, super.check(context, options), true);
        }
    }

    /**
     * Null means the list has not yet been read from the stored JSON under "AllAiOcrProductList".
     */
    private List<KeyValueEntity> mAllAiOcrProductList;

    /**
     * 获取所有的AiOcr产品列表
     */
    @Override
    public List<KeyValueEntity> getAllAiOcrProductList() {
        // If the stored JSON gives null, the field stays null, so the next call tries the load
        // again.
        if(mAllAiOcrProductList == null) {
            mAllAiOcrProductList = getObjectFromJson("AllAiOcrProductList", new TypeToken<ArrayList<KeyValueEntity>>() {
            }.getType());
        }
        return mAllAiOcrProductList;
    }
    @Override
    public void setAllAiOcrProductList(List<KeyValueEntity> value) {
        // The field is replaced before the write, so a following get returns this exact list
        // without reading the JSON again.
        mAllAiOcrProductList = value;
        putObjectAsJson("AllAiOcrProductList", value).commit();
    }

    @Override
    public String getLastClickAddProductJML135Tid() {
        return getString("LastClickAddProductJML135Tid", null);
    }

    @Override
    public SellManager_TwoModeWithWoShou setLastClickAddProductJML135Tid(String value) {
        putString("LastClickAddProductJML135Tid", value);
        return this;
    }

    @Override
    public String getMP_WSXY_Rules() {
        return getString("MP_WSXY_Rules", null);
    }

    public void setMP_WSXY_Rules(String value) {
        putString("MP_WSXY_Rules", value).apply();
    }

    /**
     * Cached WoShou rules whose SKU counts become extra sale-note detail rows in
     * saveMS31AndTS09_getTs09AndTotalAmount.
     */
    private List<WoShouNeedSaveData_Rule> mNeedSavedRuleList;

    @Override
    public List<WoShouNeedSaveData_Rule> getNeedSavedRuleList() {
        if(mNeedSavedRuleList == null) {
            mNeedSavedRuleList = getObjectFromJson("NeedSavedRuleList", new TypeToken<ArrayList<WoShouNeedSaveData_Rule>>() {
            }.getType());
        }
        return mNeedSavedRuleList;
    }

    @Override
    public SellManager_TwoModeWithWoShou setNeedSavedRuleList(List<WoShouNeedSaveData_Rule> value) {
        mNeedSavedRuleList = value;
        putObjectAsJson("NeedSavedRuleList", value);
        return this;
    }

    @Nullable
    @Override
    public List<PhotoPanelEntity> getTakedPhotoList() {
        // This getter keeps no cache and deserializes on every call, so changes to the returned
        // list are kept only if it is passed back to setTakedPhotoList.
        return getObjectFromJson("TakedPhotoList", new TypeToken<ArrayList<PhotoPanelEntity>>() {}.getType());
    }

    @Override
    public SellManager_TwoModeWithWoShou setTakedPhotoList(List<PhotoPanelEntity> photoList) {
        putObjectAsJson("TakedPhotoList", photoList);
        return this;
    }

    /**
     * 获取 订单总金额与 WoShou 总金额之和
     */
    public String getTotalAmountOfCombine() {
        // Adds the order total and the WoShou total as BigDecimal values before formatting. For
        // example, "120.50" plus "30" gives 150.50, which NumberUtils.getPrice then formats.
        return NumberUtils.getPrice(Utils.obj2BigDecimal(getTotalAmount()).add(Utils.obj2BigDecimal(getTotalAmountOfWoShou())));
    }

    /**
     * 获取 WoShou 部分的总金额
     */
    public String getTotalAmountOfWoShou() {
        return getString("TotalAmountOfWoShou", null);
    }
    @Override
    public SellManager_TwoModeWithWoShou setTotalAmountOfWoShou(String value) {
        putString("TotalAmountOfWoShou", value);return this;
    }


    /**
     * WoShou 部分的总体统计信息
     */
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfoOfWoShou;
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfoOfWoShou() {
        if(mTotalInfoOfWoShou == null) {
            mTotalInfoOfWoShou = getObjectFromJson("TotalInfoOfWoShou", ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfoOfWoShou;
    }
    @Override
    public SellManager_TwoModeWithWoShou setTotalInfoOfWoShou(ProductTotalInfoHelper.TotalInfo4All value) {
        mTotalInfoOfWoShou = value;
        putObjectAsJson("TotalInfoOfWoShou", value);
        return this;
    }

    private ProductUnitEntity.Dao mUnitDao;

    @Override
    public ProductUnitEntity.Dao getUnitDao() {
        // Creates one DAO per manager the first time it is needed and reuses it for every unit
        // lookup in the save loop.
        if (mUnitDao == null) mUnitDao = new ProductUnitEntity.Dao();
        return mUnitDao;
    }

    private Set<String> mValidPromotionTidList;
    /**
     * 获取本订单有效的促销活动的TID的列表
     */
    @Override
    @NonNull
    public Set<String> getValidPromotionTidList() {
        if(mValidPromotionTidList == null) {
            // Falls back to an empty HashSet when nothing is stored, which keeps the @NonNull
            // contract.
            mValidPromotionTidList = getStringSet("ValidPromotionTidList", new HashSet<>());
        }
        return mValidPromotionTidList;
    }
    @Override
    public void setValidPromotionTidList(Set<String> value) {
        mValidPromotionTidList = value;
        putStringSet("ValidPromotionTidList", value).commit();
    }

    @Override
    public boolean isLastClickAddProductIsGiftMode() {
        return getBoolean("LastClickAddProductIsGiftMode", false);
    }

    @Override
    public SellManager_TwoModeWithWoShou setLastClickAddProductIsGiftMode(boolean value) {
        putBoolean("LastClickAddProductIsGiftMode", value);
        return this;
    }

    @Override
    protected BigDecimal saveMS31AndTS09_getTs09AndTotalAmount(Bundle options, boolean isTidFromStartWork, int dataVersion,
                                                               boolean isPreSell, List<OrderDetailProductEntity_MPU> alOrderDetail,
                                                               ScannedSkuHolder ScannedSku, MS31_SaleNoteEntity saleNoteInfo,
                                                               List<TS09_SaleNoteDetailEntity> TS09List,
                                                               List<TS126_SaleNoteRateEntity> TS126List,
                                                               List<TS345_OrderPromotionDetailEntity> TS345List,
                                                               List<TS331_SalesPromotion_UseRecordEntity> TS331List, Map<String,MS06_ProductEntity> product_map) {
        // The superclass fills TS09List, TS126List and the other lists and returns the amount of
        // the normal rows. WoShou rows are then added to the same lists and to that amount.
        BigDecimal amount = super.saveMS31AndTS09_getTs09AndTotalAmount(options, isTidFromStartWork, dataVersion, isPreSell, alOrderDetail, ScannedSku, saleNoteInfo, TS09List, TS126List, TS345List, TS331List, product_map);

        // Display numbers continue from the current row count, and sort numbers start 6 above it.
        // For example, with 3 existing rows the first WoShou row gets display number 3 and sort
        // number 9, and each later row increments both.
        int sort_no = TS09List.size() + 6;
        int displayNoOffset =TS09List.size();
        List<WoShouNeedSaveData_Rule> NeedSavedRuleList = getNeedSavedRuleList();
        // With no stored rules, the superclass amount is returned unchanged.
        if (NeedSavedRuleList != null && NeedSavedRuleList.size() > 0) {
            for (WoShouNeedSaveData_Rule rule : NeedSavedRuleList) {
                for (WoShouNeedSaveData_ProductList productList : rule.ProductList) {
                    for (WoShouNeedSaveData_SkuStatus skuStatus : productList.SkuStatusList) {
                        int count = Utils.obj2int(skuStatus.Count);
                        // SKUs with a count of zero are skipped before any number is used, so they
                        // leave no gaps in the display or sort sequences.
                        if (count == 0) continue;
                        ProductUnitEntity productUnit = getUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                        // Gift lists are tagged "02" and regular lists "01". The post-increments
                        // give each created row its own display and sort number.
                        TS09_SaleNoteDetailEntity saleNoteProduct = TS09_SaleNoteDetailEntity.newEntityOfWoShou(
                                saleNoteInfo.getTID(), product_map,
                                skuStatus,
                                productList.isGiftList ? "02" : "01",
                                productUnit, ScannedSku,
                                count, displayNoOffset++, sort_no++);
                        TS09List.add(saleNoteProduct);
                        saleNoteProduct.setDataVersion(dataVersion);
                        // For notes started from the work flow or for presales, the TID set by
                        // newEntityOfWoShou is replaced with a fresh random UUID.
                        if (isTidFromStartWork || isPreSell) {
                            saleNoteProduct.setTID(RandomUtils.getRrandomUUID());
                        }
                        // Dealer rate rows (TS126) are only produced for non-presale orders,
                        // matching the presale branch above.
                        if (!isPreSell) {
                            DealerPriceRuleManager.saveTs126ToList(new ProductUnit(productUnit), saleNoteProduct,
                                    TS126List);
                        }
                        // saleNoteProduct.getAmount() is converted with 0.0 as the fallback
                        // argument before it is added to the running total.
                        amount = amount.add(Utils.obj2BigDecimal(saleNoteProduct.getAmount(), 0.0));
                    }
                }
            }
        }
        return amount;
    }

    @Override
    protected void saveMS31AndTS09_saveAndUpload(Context context, final String fromPageName, MS31_SaleNoteEntity MS31Entity, List<TS09_SaleNoteDetailEntity> listOfTS09Saving, List<TS126_SaleNoteRateEntity> listOfTS126Saving) throws Exception {
        // The main note and its rows are saved first. If that throws, the WoShou save below does
        // not run. Otherwise WoShou data is saved with type "01" under the note's TID.
        super.saveMS31AndTS09_saveAndUpload(context, fromPageName, MS31Entity, listOfTS09Saving, listOfTS126Saving);
        WoShouManager.saveAndUpload(context, this, fromPageName, MS31Entity.getCustomer(), "01", MS31Entity.getTID());
    }
}
