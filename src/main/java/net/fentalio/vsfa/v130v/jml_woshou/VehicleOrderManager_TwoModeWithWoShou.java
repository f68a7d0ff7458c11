/*
 * Extends the vehicle order manager with WoShou features. WoShou state is kept under string keys
 * through the inherited get/put helpers: rules to save, photos, totals, promotion IDs and the last
 * add-product click. Some of these values are cached in fields after the first read. During
 * saving, the order header total gets the WoShou amount added and the detail list gets one row per
 * non-zero SKU of the saved rules. After the base save, WoShouManager.saveAndUpload runs for the
 * same order. Validation adds WoShouManager's check only when WoShou is enabled for the customer.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderManager_MPU;
import net.fentalio.vsfa.v132v.promotion.TS331_SalesPromotion_UseRecordEntity;
import net.fentalio.vsfa.v132v.promotion.h5.TS345_OrderPromotionDetailEntity;

public class VehicleOrderManager_TwoModeWithWoShou extends VehicleOrderManager_MPU implements IWoShouStateManager
{
    public VehicleOrderManager_TwoModeWithWoShou() {
    }

    public VehicleOrderManager_TwoModeWithWoShou(String orderManagerID) {
        super(orderManagerID);
    }

    @Override
    public List<String> check(Context context, Bundle args) {
        // For customers without WoShou, only the base check runs; otherwise the base result is
        // passed to WoShouManager.checkIsOk to be extended.
        if(!WoShouManager.isCurrentCustomerEnable(this, getCustomerId(args))){
            return super.check(context, args);
        }
        return WoShouManager.checkIsOk(this, super.check(context, args), false);
    }

    @Override
    public List<KeyValueEntity> getAllAiOcrProductList() {
        // Reads the stored JSON only while the cached field is null, so a null result is read
        // again on the next call.
        return mAllAiOcrProductList != null ? mAllAiOcrProductList : (mAllAiOcrProductList = getObjectFromJson("AllAiOcrProductList", new TypeToken<ArrayList<KeyValueEntity>>(){}.getType()));
    }

    @Override
    public void setAllAiOcrProductList(List<KeyValueEntity> mAllAiOcrProductList) {
        this.mAllAiOcrProductList = mAllAiOcrProductList;
        // Updates the cache and the stored copy together, so the getter's cache never disagrees
        // with the stored value.
        putObjectAsJson("AllAiOcrProductList", mAllAiOcrProductList).commit();
    }

    @Override
    public String getLastClickAddProductJML135Tid() {
        return getString("LastClickAddProductJML135Tid", null);
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setLastClickAddProductJML135Tid(String lastClickAddProductJML135_1_Tid) {
        putString("LastClickAddProductJML135Tid", lastClickAddProductJML135_1_Tid);
        return this;
    }

    @Override
    public String getMP_WSXY_Rules() {
        return getString("MP_WSXY_Rules", null);
    }

    public void setMP_WSXY_Rules(String MP_WSXY_Rules) {
        this.putString("MP_WSXY_Rules", MP_WSXY_Rules).apply();
    }

    @Override
    public List<WoShouNeedSaveData_Rule> getNeedSavedRuleList()
    {
        // Lazy load: after the first non-null read, later calls return the cached list, and only
        // the setter replaces it.
        if(mNeedSavedRuleList == null) {
            mNeedSavedRuleList = getObjectFromJson("NeedSavedRuleList",
                    new TypeToken<ArrayList<WoShouNeedSaveData_Rule>>() {
                    }.getType());
        }
        return mNeedSavedRuleList;
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setNeedSavedRuleList(List<WoShouNeedSaveData_Rule> needSavedRuleList) {
        mNeedSavedRuleList = needSavedRuleList;
        putObjectAsJson("NeedSavedRuleList", mNeedSavedRuleList);
        return this;
    }

    /**
     * Lazily filled caches for values that are otherwise read from storage; each setter overwrites
     * both the field and the stored value.
     */
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfoOfWoShou;
    private ProductUnitEntity.Dao mUnitDao;
    private List<KeyValueEntity> mAllAiOcrProductList;
    private Set<String> mValidPromotionTidList;
    private List<WoShouNeedSaveData_Rule> mNeedSavedRuleList;

    private static final String KEY_TakedPhotoList = "TakedPhotoList";
    @Override
    @Nullable
    public List<PhotoPanelEntity> getTakedPhotoList() {
        // Not cached, so each call reads the stored JSON afresh.
        return getObjectFromJson(KEY_TakedPhotoList, new TypeToken<ArrayList<PhotoPanelEntity>>() {
        }.getType());
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setTakedPhotoList(List<PhotoPanelEntity> takedPhotoList) {
        putObjectAsJson(KEY_TakedPhotoList, takedPhotoList);
        return this;
    }

    public String getTotalAmountOfWoShou() {
        return getString("TotalAmountOfWoShou",null);
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setTotalAmountOfWoShou(String totalAmountOfWoShou) {
        putString("TotalAmountOfWoShou", totalAmountOfWoShou);
        return this;
    }

    public ProductTotalInfoHelper.TotalInfo4All getTotalInfoOfWoShou() {
        if(mTotalInfoOfWoShou == null){
            // Deserialized once and then served from the field until setTotalInfoOfWoShou replaces
            // it.
            mTotalInfoOfWoShou = getObjectFromJson("TotalInfoOfWoShou", ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfoOfWoShou;
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setTotalInfoOfWoShou(ProductTotalInfoHelper.TotalInfo4All totalInfoOfWoShou) {
        mTotalInfoOfWoShou = totalInfoOfWoShou;
        putObjectAsJson("TotalInfoOfWoShou", mTotalInfoOfWoShou);
        return this;
    }

    @Override
    public ProductUnitEntity.Dao getUnitDao() {
        if(mUnitDao == null){
            mUnitDao = new ProductUnitEntity.Dao();
        }
        return mUnitDao;
    }

    @NonNull
    @Override
    public Set<String> getValidPromotionTidList() {
        if(mValidPromotionTidList == null) {
            // Passes an empty HashSet as the default for when nothing is stored under the key.
            mValidPromotionTidList = getStringSet("ValidPromotionTidList", new HashSet<>());
        }
        return mValidPromotionTidList;
    }

    @Override
    public void setValidPromotionTidList(Set<String> validPromotionTidList) {
        mValidPromotionTidList = validPromotionTidList;
        putStringSet("ValidPromotionTidList", validPromotionTidList).commit();
    }

    @Override
    public boolean isLastClickAddProductIsGiftMode() {
        return getBoolean("LastClickAddProductIsGiftMode", false);
    }

    @Override
    public VehicleOrderManager_TwoModeWithWoShou setLastClickAddProductIsGiftMode(boolean value) {
        putBoolean("LastClickAddProductIsGiftMode", value);
        return this;
    }

    @Override
    protected void save_Ms92AndTs34_saveAndUpload(Context context, String customerId, List<TS34_DeliveryOrderDetailEntity> ts34List, MS92_DeliveryOrderEntity ms92) throws Exception {
        // The base save runs first, so the WoShou data is saved and uploaded only after the order
        // and details were handled without an exception; "02" and the order TID link it to this
        // order.
        super.save_Ms92AndTs34_saveAndUpload(context, customerId, ts34List, ms92);
        WoShouManager.saveAndUpload(context, this, customerId, ms92.getCustomerID(), "02", ms92.getTID());
    }

    @NonNull
    @Override
    protected MS92_DeliveryOrderEntity save_getMS92(Bundle args, String customerId) {
        MS92_DeliveryOrderEntity ms92 = super.save_getMS92(args, customerId);
        // The WoShou amount is added on top of the base total, for example 100.00 + 25.50 =
        // 125.50, then formatted by NumberUtils.getPrice.
        ms92.setTotalSum(NumberUtils.getPrice(Utils.obj2BigDecimal(ms92.getTotalSum()).add(Utils.obj2BigDecimal(getTotalAmountOfWoShou()))));
        return ms92;
    }

    @NonNull
    @Override
    protected List<TS34_DeliveryOrderDetailEntity> save_getTS34List(Bundle args, String customerId, MS92_DeliveryOrderEntity ms92, String orderID, List<TS345_OrderPromotionDetailEntity> ts345List, List<TS331_SalesPromotion_UseRecordEntity> ts331List) {
        List<TS34_DeliveryOrderDetailEntity> ts34List = super.save_getTS34List(args, customerId, ms92, orderID, ts345List, ts331List);
        // Starts the UUID index after the base rows, so with 3 base rows the first WoShou row uses
        // index 3 and its TID does not match any base row's.
        int autoID = ts34List.size();

        //沃售功能:
        List<WoShouNeedSaveData_Rule> ruleList = getNeedSavedRuleList();
        if (ruleList != null && ruleList.size() > 0) {
            for (WoShouNeedSaveData_Rule rule : ruleList) {
                for (WoShouNeedSaveData_ProductList productList : rule.ProductList) {
                    String useTypeKey = productList.isGiftList ? "02" : "01";
                    for (WoShouNeedSaveData_SkuStatus skuStatus : productList.SkuStatusList) {
                        // SKUs with a zero count get no detail row.
                        if(Utils.obj2int(skuStatus.Count) == 0){ continue; }
                        final TS34_DeliveryOrderDetailEntity ts34 = new TS34_DeliveryOrderDetailEntity();
                        // The row is added before its fields are set; this works because the list
                        // holds the same object that the following lines fill in.
                        ts34List.add(ts34);
                        ts34.setTID(RandomUtils_getFixedUUID(args, customerId, autoID++));
                        ts34.setIsDelete("0");
                        ts34.setOrderID(orderID);
                        ts34.setSalePromotionID(skuStatus.JML135Tid);
                        ts34.setRemark(skuStatus.Remark);
                        ts34.setUseTypeKey(useTypeKey);
                        // Converts the SKU status into the stock status key used on detail rows.
                        ts34.setStockSatus(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus));
                        // Spec, ID, unit and name come from the product looked up by the SKU's
                        // ProductUnitId, not from the SKU data.
                        ProductUnitEntity product = getUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                        ts34.setSpec(product.getSpec());
                        ts34.setProductID(product.getProductID());
                        ts34.setProductUnit(product.getUnit());
                        ts34.setProductName(product.getProductName());
                        ts34.setCount(skuStatus.Count);
                        // Gift rows are priced at zero regardless of the SKU price.
                        ts34.setPrice(productList.isGiftList?"0":skuStatus.Price);
                        // Non-gift sum is count × price, for example 4 × 2.50 = 10.00, formatted
                        // by NumberUtils.getPrice; gift rows get "0".
                        ts34.setSum(productList.isGiftList?"0":NumberUtils.getPrice(Utils.obj2BigDecimal(skuStatus.Count).multiply(Utils.obj2BigDecimal(skuStatus.Price))));
                        ts34.setSourceType("0");
                    }
                }
            }
        }

        return ts34List;
    }
}
