/*
 * Builds list items that each pair one product (SKU plus stock status) with one use type, and hold
 * clones of the product's units with prices, default counts and a remark filled in at creation.
 * Every public factory passes into the eleven-argument newInstanceInternal. They differ in item
 * type (2 or 4), in which price-map loader they pass, in whether prices are computed, and in
 * whether the dealer price rule runs. Counts set on units are reserved through
 * StockOperationPresentation_MPU.changeUseCount. restoreStockCount and
 * restoreStockCountAsReturnMode hand those reservations back and zero the units.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesType;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;

public class OrderUseTypeDetailProduct_MPU implements MultiItemEntity {
    /**
     * Value reported to the multi-item adapter. It is fixed at construction: the factories use 2
     * for single products and 4 for product-group entries.
     */
    private final int mItemType;

    private String SKU;
    private String SKUName;
    private String StockStatus;
    private String ProductTypeKey;
    private String UseTypeKey;
    private String UseTypeName;
    private String Remark;
    private String Lot;
    private List<ProductUnit> mUnits;
    /**
     * Index from product ID to unit, built by the first getUnit call and never rebuilt afterwards.
     */
    private LinkedHashMap<String,ProductUnit> mProductIDAndUnitMap;

    /**
     * Private, so instances come only from the factories and the item type cannot change later.
     */
    private OrderUseTypeDetailProduct_MPU(int itemType) {
        this.mItemType = itemType;
    }

    @NonNull
    public static String getPidStatusUseTypeAsKey(OrderUseTypeDetailProduct_MPU product) {
        // Uses the item's own current use type key as the last part of the key.
        return getPidStatusUseTypeAsKey(product,product.getUseTypeKey());
    }

    @NonNull
    public static String getPidStatusUseTypeAsKey(OrderUseTypeDetailProduct_MPU product, String useTypeKey) {
        String pStatus = product.getSKU() + TextUtils.valueOfNoNull(product.getStockStatus());
        return pStatus + useTypeKey;
    }


    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance(@Nullable final String useTypeKey, @NonNull OrderDetailProductEntity_MPU productEntity) {
        // Without a group the price group of the product's customer is used.
        return newInstance(useTypeKey, productEntity, null);
    }

    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance(@Nullable final String useTypeKey, @NonNull OrderDetailProductEntity_MPU productEntity, @Nullable final String priceGroupdId) {
        // Derives the display name from the key with UseType.getUseTypeLongName.
        return newInstance(useTypeKey,UseType.getUseTypeLongName(useTypeKey),productEntity,priceGroupdId);
    }

    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance(@Nullable final String useTypeKey,@Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU productEntity, @Nullable final String priceGroupdId) {

        // Prices are computed only when UseType reports a valid price and a non-gift type for this
        // use type and product type. The customer-group price map is loaded only in that case,
        // inside newInstanceInternal.
        return newInstanceInternal(2, useTypeKey,useTypeName,productEntity,true,
                UseType.isHadValidPriceAndNotGiftType(useTypeKey,productEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId( productEntity.getCustomerId(), priceGroupdId);
                    }
                }
        );
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4ReturnSales(@Nullable final String useTypeKey,@Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU productEntity, @Nullable final String priceGroupdId, @Nullable ReturnSalesPriceCountEditorDialog.UseTypeModel useTypeModel4ReturnSales) {
        String stockStatus;
        // When the lessee setting is on, prices are looked up under a fixed status code. The
        // item's StockStatus and every stock reservation still use the product's own status, which
        // is set later from productEntity.
        if(CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice()){
            stockStatus = "01";
        }else{
            stockStatus = productEntity.getStockStatus();
        }
        // Prices are computed unless ReturnSalesType marks the use type as priceless. Passing the
        // return model applies its remark, counts and prices, and those counts are reserved as
        // negative use.
        return newInstanceInternal(2, useTypeKey, useTypeName, productEntity, true,
                !ReturnSalesType.isHadNoPrice(useTypeKey),
                null, useTypeModel4ReturnSales,null,
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance())
                                .getPricingByGropId(productEntity.getCustomerId(), priceGroupdId);
                    }
                },
                stockStatus
        );
    }

    /**
     * 从 经销商 获取 价格 的产品
     */
    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstanceByDealerId(@Nullable final String useTypeKey, @Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU productEntity, @Nullable final String priceGroupdId, @Nullable final String dealerId) {

        // Same path as newInstance, except that the price map loader also filters by dealer ID.
        return newInstanceInternal(2, useTypeKey,useTypeName,productEntity,true,
                UseType.isHadValidPriceAndNotGiftType(useTypeKey,productEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGroupIdAndDealerId( productEntity.getCustomerId(), priceGroupdId,dealerId);
                    }
                }
        );
    }

    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance4VOL(@Nullable final String useTypeKey, @NonNull OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String priceGroupdId) {
        // Fills in the use type name from the key and passes the third argument on as the fourth.
        return newInstance4VOL(useTypeKey,UseType.getUseTypeLongName(useTypeKey), orderDetailProductEntity,priceGroupdId);
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4VOL(@Nullable final String useTypeKey, @Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String customerId) {
        // Passing false skips the dealer price rule. Price validity uses the VOL variant of the
        // UseType check, and the map comes from OrderVOLPriceManager keyed by customerId.
        return newInstanceInternal(2, useTypeKey,useTypeName,orderDetailProductEntity,false,
                UseType.isHadValidPriceAndNotGiftTypeOfVOL(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return OrderVOLPriceManager.getProductIDStatusAndRS10Map(customerId);
                    }
                }
            );
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4ProductGroup4VOL(@Nullable final String useTypeKey, @NonNull final OrderDetailProductEntity_MPU productEntity, @Nullable final String customerId) {
        // Product-group item (type 4) priced from the VOL map, with the dealer price rule skipped.
        return newInstanceInternal(4, useTypeKey,UseType.getUseTypeLongName(useTypeKey),productEntity,false,
                UseType.isHadValidPriceAndNotGiftTypeOfVOL(useTypeKey,productEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return OrderVOLPriceManager.getProductIDStatusAndRS10Map(customerId);
                    }
                }
        );
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4ProductGroup(@Nullable final String useTypeKey, @NonNull final OrderDetailProductEntity_MPU productEntity, @Nullable final String priceGroupdId) {

        // Product-group item (type 4) priced from the customer-group map, with the dealer price
        // rule enabled.
        return newInstanceInternal(4, useTypeKey,UseType.getUseTypeLongName(useTypeKey),productEntity,true,
                UseType.isHadValidPriceAndNotGiftType(useTypeKey,productEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId( productEntity.getCustomerId(), priceGroupdId);
                    }
                }
        );
    }

    private static OrderUseTypeDetailProduct_MPU newInstanceInternal(int itemType, @Nullable final String useTypeKey, @Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU productEntity, boolean isForPreSell,boolean calcPrice, @Nullable Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>> callable) {
        // Passes no editor models, so no remark is set and counts come only from defaults. Prices
        // are looked up under the product's own stock status.
        return newInstanceInternal(itemType, useTypeKey,useTypeName,productEntity,isForPreSell,calcPrice, null,null,null,callable,productEntity.getStockStatus());
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4SellInputDataUseTypeModel(SellEditorUseTypeModel useTypeModel, OrderDetailProductEntity_MPU productEntity, final String priceGroupdId) {

        // Passing the sell editor model applies the remark, counts and prices entered in that
        // editor. Its counts are reserved against stock before they are set.
        return newInstanceInternal(2, useTypeModel.getUseTypeKey(),UseType.getUseTypeLongName(useTypeModel.getUseTypeKey()),productEntity,true,
                UseType.isHadValidPriceAndNotGiftType(useTypeModel.getUseTypeKey(),productEntity.getProductTypeKey()),
                useTypeModel, null,null,
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId( productEntity.getCustomerId(), priceGroupdId);
                    }
                },
                productEntity.getStockStatus()
        );
    }

    /**
     * @param calcPrice 是否 计算价格
     */
    private static OrderUseTypeDetailProduct_MPU newInstanceInternal(int itemType, @Nullable final String useTypeKey, @Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU productEntity, boolean calcSizeAndStock, boolean calcPrice, @Nullable SellEditorUseTypeModel sellEditorUseTypeModel, @Nullable ReturnSalesPriceCountEditorDialog.UseTypeModel returnSalesUseTypeModel, @Nullable SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userSelectedUseTypeModel, @Nullable Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>> callable, String stockStatus) {
        final OrderUseTypeDetailProduct_MPU useTypeEntity = new OrderUseTypeDetailProduct_MPU(itemType);
        Map<String, RS10_ProductPrice_CustomerGroupEntity> mRSPsPID = null;

        useTypeEntity.setSKU(productEntity.getSKU());
        useTypeEntity.setSKUName(productEntity.getSKUName());
        // The remark comes from the first non-null model, checked in the order sell, return,
        // user-selected. This happens only when the select-and-edit setting is on; otherwise the
        // remark is null.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            if(sellEditorUseTypeModel!=null){ // 销售 选择产品 时,能够立即录入数量,价格的功能
                useTypeEntity.setRemark(sellEditorUseTypeModel.getRemark());
            }else if(returnSalesUseTypeModel!=null){ // 退货回收 选择产品 时,能够立即录入数量,价格的功能
                useTypeEntity.setRemark(returnSalesUseTypeModel.getRemark());
            }else if(userSelectedUseTypeModel!=null){ // 选择产品 时,能够立即录入数量,价格 及备注的功能
                useTypeEntity.setRemark(userSelectedUseTypeModel.getRemark());
            }else{
                useTypeEntity.setRemark(null);
            }
        }else{
            useTypeEntity.setRemark(null);
        }
        // Comes from productEntity rather than the stockStatus argument, which affects only price
        // lookup.
        useTypeEntity.setStockStatus(productEntity.getStockStatus());
        useTypeEntity.setProductTypeKey(productEntity.getProductTypeKey());

        useTypeEntity.setUseTypeKey(useTypeKey);
        useTypeEntity.setUseTypeName(useTypeName);

        // A loader that throws is logged and ignored, so mRSPsPID stays null and is passed to
        // fillAllPrices as null. The loader is not called at all when prices are not computed.
        if(calcPrice && callable!=null){
            try {
                mRSPsPID = callable.call();
            } catch (Exception e) {
                LogEx.w("mCustomerProductPricingRunnable.call",e);
            }
        }
        // Each source unit is cloned and its count reset to "0" before any reservation. This makes
        // the old count 0, which is what every changeUseCount call below passes.
        for (ProductUnit product : productEntity.getUnits()) {
            ProductUnit unit = product.clone();
            unit.setProductCount("0");
            useTypeEntity.getUnits().add(unit);
            if (calcPrice){
                // The dealer rule runs after fillAllPrices, so it sees the prices already filled.
                // It runs only when calcSizeAndStock is true, which is false for the VOL
                // factories.
                PriceManager.fillAllPrices(productEntity.getCustomerId(), mRSPsPID,unit, stockStatus);
                if(calcSizeAndStock){
                    //经销商获取价格
                    DealerPriceRuleManager.setProductPrice(unit);
                }
            }else{
                // Without price computation, all four prices are set to the string "0".
                unit.setMaxPrice("0");
                unit.setMinPrice("0");
                unit.setProductPrice("0");
                unit.setSuggestionPrice("0");
            }
            // 默认设置为已填好的库存量
            if(BuildConfig.IS_DEV_FOR_JMLMP) {
                // Reserves the source unit's filled count as the default.
                newInstanceInternal_fillDefaultCount(productEntity, unit, product.getProductCount());
            }else {// 设置为 测量结果
                // Outside the JMLMP build, a default count is taken only from a non-blank OCR
                // result for this unit. Otherwise the count stays "0".
                String strOcrCount = productEntity.getProductUnitIdAndAiOcrCount(unit.getProductID());
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(strOcrCount)) {
                    newInstanceInternal_fillDefaultCount(productEntity, unit, strOcrCount);
                }
            }
            // Editor model values are applied after the default count, so they overwrite it.
            if(CM01_LesseeCM.isEnableSelectProductAndEditNow()){
                if(sellEditorUseTypeModel!=null){ // 销售 选择产品 时,能够立即录入数量,价格的功能
                    String strCount = sellEditorUseTypeModel.getCount(unit.getProductID());
                    // Reserves from an old count of 0 to the editor count. If that fails, the
                    // count keeps its current value and an error is logged, but the editor price
                    // is still applied below.
                    if(StockOperationPresentation_MPU.getInstance().changeUseCount(productEntity.getSKU(),productEntity.getStockStatus(),unit.getProductID(),0, Utils.obj2int(strCount))){
                        unit.setProductCount(strCount);
                    }else{
                        LogEx.e("销售 选择产品 时,能够立即录入数量,价格的功能", "理论上不应该出现实际添加后库存却不足的情况,明明之前编辑时已经检查了库存!","pId=",unit.getProductID(),"Count=",strCount);
                    }
                    unit.setProductPrice(sellEditorUseTypeModel.getPrice(unit.getProductID()));
                }else if(returnSalesUseTypeModel!=null){ // 退货回收 选择产品 时,能够立即录入数量,价格的功能
                    String strCount = returnSalesUseTypeModel.getCount(unit.getProductID());
                    // A return count is reserved as negative use. For example, a count of 3
                    // changes use from 0 to -3, and restoreStockCountAsReturnMode later passes the
                    // old count negated in the same way.
                    if(StockOperationPresentation_MPU.getInstance().changeUseCount(productEntity.getSKU(),productEntity.getStockStatus(),unit.getProductID(),0, -1 * Utils.obj2int(strCount))){
                        unit.setProductCount(strCount);
                    }else{
                        LogEx.e("退货回收 选择产品 时,能够立即录入数量,价格的功能", "理论上不应该出现实际添加后库存却不足的情况,明明之前编辑时已经检查了库存!","pId=",unit.getProductID(),"Count=",strCount);
                    }
                    unit.setProductPrice(returnSalesUseTypeModel.getPrice(unit.getProductID()));
                }else if(userSelectedUseTypeModel!=null){
                    // The user-selected model sets count and price directly, with no stock
                    // reservation.
                    unit.setProductCount(userSelectedUseTypeModel.getCount(unit.getProductID()));
                    unit.setProductPrice(userSelectedUseTypeModel.getPrice(unit.getProductID()));

                }
            }
        }
        return useTypeEntity;
    }

    /**
     * Tries to reserve the requested count (unparsable text reads as 0). If that fails, it
     * reserves whatever stock total exists instead. For example, with a request of 12 and stock of
     * 8 the first call fails, 8 is reserved and the count becomes 8. With stock 0 the count stays
     * "0".
     */
    private static void newInstanceInternal_fillDefaultCount(OrderDetailProductEntity_MPU productEntity, ProductUnit unit, String strOcrCount) {
        if(StockOperationPresentation_MPU.getInstance().changeUseCount(productEntity.getSKU(),
                productEntity.getStockStatus(),
                unit.getProductID(),0, Utils.obj2int(strOcrCount,0))){
            unit.setProductCount(strOcrCount);
        }else{ // 如果加上后,库存是不足的,则只设置库存最大的值
            int totalStockCount = StockOperationPresentation_MPU.getInstance().getCount(productEntity.getSKU(),
                    productEntity.getStockStatus(),
                    unit.getProductID());
            // The fallback runs only when stock is positive, and the count changes only if that
            // second reservation also succeeds.
            if(totalStockCount>0 && StockOperationPresentation_MPU.getInstance().changeUseCount(productEntity.getSKU(),
                        productEntity.getStockStatus(),
                        unit.getProductID(),0, totalStockCount)){
                unit.setProductCount(totalStockCount);
            }
        }
    }

    @Override
    public int getItemType() {
        return mItemType;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public String getSKUName() {
        return SKUName;
    }

    public void setSKUName(String SKUName) {
        this.SKUName = SKUName;
    }

    public String getStockStatus() {
        return StockStatus;
    }

    public void setStockStatus(String stockStatus) {
        StockStatus = stockStatus;
    }

    /**
     * 根据 idProduct 返回 对应 包装
     * @return null 表示在此产品下找不到对应的包装
     */
    @Nullable
    public ProductUnit getUnit(String idProduct){
        // Built once from the current units. Units added or replaced later, including through
        // setUnits, are not seen. If two units share a product ID, put keeps the later one.
        if(mProductIDAndUnitMap==null){
            mProductIDAndUnitMap = new LinkedHashMap<>();
            for(ProductUnit unit : getUnits()){
                mProductIDAndUnitMap.put(unit.getProductID(),unit);
            }
        }
        return mProductIDAndUnitMap.get(idProduct);
    }

    /**
     * Defaults to false, so only the first unit is expanded until this is set.
     */
    private boolean mNeedShowSmallUnits;

    /**
     * 是否展开显示第一个单位之外的(较小的)单位
     */
    public boolean isNeedShowSmallUnits() {
        return mNeedShowSmallUnits;
    }

    public void setNeedShowSmallUnits(boolean needShowSmallUnits) {
        mNeedShowSmallUnits = needShowSmallUnits;
    }

    /**
     * 第index个单位是否显示：第一个单位总是显示，其余单位在展开时或已填数量时显示
     */
    public boolean isTheUnitNeedShow(int index, OrderDetailProductEntity_MPU parent) {
        if (index == 0 || mNeedShowSmallUnits) return true;
        // With three units and the list collapsed: index 2 with count "5" gives true, index 1 with
        // count "0" gives false, and index 3 gives false. Index 0 gives true even when there are
        // no units.
        return index < getUnits().size() && Utils.obj2int(getUnits().get(index).getProductCount(), 0) != 0;
    }

    @NonNull
    public List<ProductUnit> getUnits() {
        // Never returns null: a null list, including one set through setUnits(null), is replaced
        // by a new empty list that is stored.
        if(mUnits==null)mUnits=new ArrayList<>();
        return mUnits;
    }

    public void setUnits(List<ProductUnit> units) {
        this.mUnits = units;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String useTypeKey) {
        UseTypeKey = useTypeKey;
    }
    public String getUseTypeName() {
        return UseTypeName;
    }

    public void setUseTypeName(String useTypeName) {
        UseTypeName = useTypeName;
    }
    /**
     * True when every count reads as 0 (unparsable text falls back to 0), and also when there are
     * no units.
     */
    public boolean isHadNoCount() {
        for (ProductUnit unit : getUnits()) {
            if(Utils.obj2int(unit.getProductCount(),0) != 0) return false;
        }
        return true;
    }

    /**
     * Same test as isHadNoCount, applied to plan counts.
     */
    public boolean isHadNoPlanCount() {
        for (ProductUnit unit : getUnits()) {
            if(Utils.obj2int(unit.getProductPlanCount(),0) != 0) return false;
        }
        return true;
    }

    /**
     * Re-evaluated from the current keys, so it follows any later setUseTypeKey.
     */
    public boolean isHadValidPriceAndNotGiftType() {
        return UseType.isHadValidPriceAndNotGiftType(UseTypeKey,ProductTypeKey);
    }

    /**
     * Uses the VOL rule that the VOL factories applied at creation.
     */
    public boolean isHadValidPriceAndNotGiftTypeOfVOL() {
        return UseType.isHadValidPriceAndNotGiftTypeOfVOL(UseTypeKey,ProductTypeKey);
    }

    public boolean isNotTeJiaAndNeedCtrlPrice() {
        return CM01_LesseeCM.isNotTeJiaAndNeedCtrlPrice(UseTypeKey);
    }

    /**
     * For each unit, changes reserved use from its current count to 0 and zeroes the count only if
     * that succeeds. A failure is logged with the displayed stock total, the loop continues, and
     * the method returns false. An empty unit list returns true.
     */
    public boolean restoreStockCount() {
        boolean isChanged = true;
        for(ProductUnit unit : getUnits()){
            if(StockOperationPresentation_MPU.getInstance().changeUseCount(getSKU(),getStockStatus(),unit.getProductID(), unit.getProductCountAsInt(), 0)){
                unit.setProductCount("0");
            }else {
                LogEx.i("StockOperationPresentation_MPU", "restoreStockCount.UseType.changeUseCount失败", getSKU(), getSKUName(), getStockStatus(),"Pid=",unit.getProductID(), "Count=", unit.getProductCountAsInt(), "当前库存=", StockOperationPresentation_MPU.getInstance().getTotalCount4Display(getSKU(), getStockStatus(),null));
                isChanged = false;
            }
        }
        return isChanged;
    }

    /**
     * Mirror of the return reservation: a unit with count 3 calls changeUseCount with old count -3
     * and new count 0. A failure leaves that count unchanged and makes the result false.
     */
    public boolean restoreStockCountAsReturnMode() {
        boolean isChanged = true;
        for(ProductUnit unit : getUnits()){
            // 需要 swap 增减数量
            if(StockOperationPresentation_MPU.getInstance().changeUseCount(getSKU(),getStockStatus(),unit.getProductID(),unit.getProductCountAsInt() * -1, 0)){
                unit.setProductCount("0");
            }else {
                isChanged = false;
            }
        }
        return isChanged;
    }
}
