/*
 * Extends the parent order manager so that saving an order also stores extra detail rows taken
 * from a saved rule list, and runs WoShouManager's own save and upload. save_getTS34List adds
 * these rows after the parent's rows and folds their sums into the order total.
 * save_Ms92AndTs34_saveAndUpload then hands the saved order to WoShouManager. The other members
 * keep values in the manager's key-value store under fixed keys: strings, booleans, a string set
 * and JSON-encoded objects. Some of them are also cached in fields, which are filled on first read
 * and replaced on each set. check adds WoShouManager's checks to the parent's only when the
 * current customer is enabled.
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
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.MS92_DeliveryOrderEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.order.OrderAllInOneManager_MPU;
import net.fentalio.vsfa.v110v.vehicle.delivery.entity.TS34_DeliveryOrderDetailEntity;

public class OrderAllInOneManager_TwoModeWithWoShou extends OrderAllInOneManager_MPU implements IWoShouStateManager
{
    public OrderAllInOneManager_TwoModeWithWoShou()
    {
        super();
    }
    public OrderAllInOneManager_TwoModeWithWoShou(String tableName)
    {
        super(tableName);
    }

    @Override
    protected void save_Ms92AndTs34_saveAndUpload(Context context, String tid, MS92_DeliveryOrderEntity ms92, List<TS34_DeliveryOrderDetailEntity> ts34List) throws Exception {
        // The parent saves and uploads the order and its detail rows first. Only after that is
        // WoShouManager called, with the customer id, the "02" key and the order's TID.
        super.save_Ms92AndTs34_saveAndUpload(context, tid, ms92, ts34List);
        WoShouManager.saveAndUpload(context, this, tid, ms92.getCustomerID(), "02", ms92.getTID());
    }

    @NonNull
    @Override
    protected List<TS34_DeliveryOrderDetailEntity> save_getTS34List(ScannedSkuHolder scannedSkuHolder, String tid, MS92_DeliveryOrderEntity ms92) {
        // The parent builds the normal rows first. Numbering then starts at the size of that list,
        // so each added row gets its own index for getFixedUUID. For example, if the parent
        // returns 3 rows, the added rows use indices 3, 4 and so on.
        List<TS34_DeliveryOrderDetailEntity> result = super.save_getTS34List(scannedSkuHolder, tid, ms92);
        // The running total starts from the order's current TotalSum and is written back at the
        // end. With no saved rules, the total is only reformatted by NumberUtils.getPrice.
        BigDecimal totalSum = Utils.obj2BigDecimal(ms92.getTotalSum());
        int index = result.size();
        List<WoShouNeedSaveData_Rule> needSavedRuleList = getNeedSavedRuleList();
        if (needSavedRuleList != null && needSavedRuleList.size() > 0)
        {
            for(WoShouNeedSaveData_Rule rule : needSavedRuleList)
            {
                for(WoShouNeedSaveData_ProductList productList : rule.ProductList)
                {
                    // Rows from a gift list get use type "02", and all other rows get "01". The
                    // gift flag also forces price and sum to zero below.
                    String useType = productList.isGiftList ? "02" : "01";
                    for(WoShouNeedSaveData_SkuStatus skuStatus : productList.SkuStatusList)
                    {
                        // Zero-count entries make no row, so they add nothing to the total.
                        if(Utils.obj2int(skuStatus.Count) == 0)continue;
                        TS34_DeliveryOrderDetailEntity ts34 = new TS34_DeliveryOrderDetailEntity();
                        result.add(ts34);
                        ts34.setTID(RandomUtils.getFixedUUID(tid, index++));
                        ts34.setIsDelete("0");
                        ts34.setOrderID(tid);
                        ts34.setSalePromotionID(skuStatus.JML135Tid);
                        ts34.setRemark(skuStatus.Remark);
                        ts34.setUseTypeKey(useType);
                        ts34.setStockSatus(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus.SkuStatus));
                        // Spec, product id, unit and name are copied from the product-unit record
                        // that the lazily created DAO looks up by ProductUnitId.
                        ProductUnitEntity unitEntity = getUnitDao().getProductEntityByProductId(skuStatus.ProductUnitId);
                        ts34.setSpec(unitEntity.getSpec());
                        ts34.setProductID(unitEntity.getProductID());
                        ts34.setProductUnit(unitEntity.getUnit());
                        ts34.setProductName(unitEntity.getProductName());
                        ts34.setCount(skuStatus.Count);
                        ts34.setPrice(productList.isGiftList ? "0" : skuStatus.Price);
                        // For a non-gift row the sum is Count times Price, formatted by
                        // NumberUtils.getPrice. For example, count 2 at price 5.5 gives 11, which
                        // is added to totalSum.
                        ts34.setSum(productList.isGiftList ? "0" : NumberUtils.getPrice(Utils.obj2BigDecimal(skuStatus.Count).multiply(Utils.obj2BigDecimal(skuStatus.Price))));
                        ts34.setSourceType("0");
                        totalSum = totalSum.add(Utils.obj2BigDecimal(ts34.getSum()));
                    }
                }
            }
        }
        ms92.setTotalSum(NumberUtils.getPrice(totalSum));
        return result;
    }

    /**
     * Holds the list in memory once it has been read from JSON under "AllAiOcrProductList". While
     * the field is null, the getter reads the store again.
     */
    private List<KeyValueEntity> mAllAiOcrProductList;
    @Override
    public List<KeyValueEntity> getAllAiOcrProductList() {

        if(mAllAiOcrProductList == null)
        {
            mAllAiOcrProductList = getObjectFromJson("AllAiOcrProductList", new TypeToken<ArrayList<KeyValueEntity>>() {}.getType());
        }
        return mAllAiOcrProductList;
    }
    @Override
    public void setAllAiOcrProductList(List<KeyValueEntity> value) {
        // Updates the cache and the stored JSON together, and commits right away, so the next
        // getter call and the store agree.
        mAllAiOcrProductList = value;
        putObjectAsJson("AllAiOcrProductList", value).commit();
    }

    @Override
    public String getLastClickAddProductJML135Tid() {
        return getString("LastClickAddProductJML135Tid", null);
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setLastClickAddProductJML135Tid(String value) {
        putString("LastClickAddProductJML135Tid", value);
        return this;
    }


    @Override
    public String getMP_WSXY_Rules() {
        return getString("MP_WSXY_Rules", null);
    }
    public void setMP_WSXY_Rules(String value)
    {
        this.putString("MP_WSXY_Rules", value).apply();
    }

    /**
     * Cached copy of the rules that save_getTS34List turns into extra detail rows. It is loaded
     * from JSON under "NeedSavedRuleList" on first read.
     */
    private List<WoShouNeedSaveData_Rule> mNeedSavedRuleList;
    @Override
    public List<WoShouNeedSaveData_Rule> getNeedSavedRuleList() {
        if(mNeedSavedRuleList == null)
        {
            mNeedSavedRuleList = getObjectFromJson("NeedSavedRuleList", new TypeToken<ArrayList<WoShouNeedSaveData_Rule>>() {}.getType());
        }
        return mNeedSavedRuleList;
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setNeedSavedRuleList(List<WoShouNeedSaveData_Rule> value) {
        this.mNeedSavedRuleList = value;
        putObjectAsJson("NeedSavedRuleList", value);
        return this;
    }


    @Nullable
    @Override
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return getObjectFromJson("TakedPhotoList", new TypeToken<ArrayList<PhotoPanelEntity>>() {}.getType());
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setTakedPhotoList(List<PhotoPanelEntity> value) {
        putObjectAsJson("TakedPhotoList", value);
        return this;
    }


    /**
     * Adds the parent's total amount to the separately stored WoShou amount and formats the result
     * with NumberUtils.getPrice. For example, 80 plus 20 gives 100.
     */
    public String getTotalAmountOfCombine() {
        return NumberUtils.getPrice(Utils.obj2BigDecimal(getTotalAmount())
                .add(Utils.obj2BigDecimal(getTotalAmountOfWoShou())));
    }
    public String getTotalAmountOfWoShou() {
        return getString("TotalAmountOfWoShou", null);
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setTotalAmountOfWoShou(String value) {
        putString("TotalAmountOfWoShou", value);
        return this;
    }


    /**
     * Cached value stored as JSON under "TotalInfoOfWoShou". It is read once while the field is
     * null and replaced by the setter.
     */
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfoOfWoShou;
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfoOfWoShou() {
        if(mTotalInfoOfWoShou == null)
        {
            mTotalInfoOfWoShou = getObjectFromJson("TotalInfoOfWoShou", ProductTotalInfoHelper.TotalInfo4All.class);
        }
        return mTotalInfoOfWoShou;
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setTotalInfoOfWoShou(ProductTotalInfoHelper.TotalInfo4All value) {
        this.mTotalInfoOfWoShou = value;
        putObjectAsJson("TotalInfoOfWoShou", value);
        return this;
    }


    private ProductUnitEntity.Dao mUnitDao;
    /**
     * One DAO is created on first use and reused for every product-unit lookup made by this
     * manager.
     */
    @Override
    public ProductUnitEntity.Dao getUnitDao() {
        if(mUnitDao == null)
        {
            mUnitDao = new ProductUnitEntity.Dao();
        }
        return mUnitDao;
    }

    private Set<String> mValidPromotionTidList;
    @NonNull
    @Override
    public Set<String> getValidPromotionTidList() {
        if(mValidPromotionTidList == null)
        {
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
    public List<String> check(Context context, Bundle originalBundle) {
        // Whether the customer is enabled is decided from originalBundle before the parent check
        // runs. Only then is the parent's error list passed to WoShouManager.checkIsOk.
        boolean isWoShou = WoShouManager.isCurrentCustomerEnable(this, getCustomerId(originalBundle));
        List<String> errorList = super.check(context,originalBundle);
        return isWoShou ? WoShouManager.checkIsOk(this, errorList, false) : errorList;
    }

    @Override
    public boolean isLastClickAddProductIsGiftMode() {
        return super.getBoolean("LastClickAddProductIsGiftMode", false);
    }
    @Override
    public OrderAllInOneManager_TwoModeWithWoShou setLastClickAddProductIsGiftMode(boolean value) {
        super.putBoolean("LastClickAddProductIsGiftMode", value);
        return this;
    }

}
