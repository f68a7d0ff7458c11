/*
 * Builds the row objects for an order's product list: each row holds one SKU at one stock status,
 * its sellable units with prices filled in, and any preset or recognised counts per unit. The
 * public factories differ only in how they obtain the price map, whether from the customer group,
 * the dealer, or the volume price manager. All of them then pass it to newInstanceInternal, which
 * loads the SKU's units and prices each one. Rows made by newInstanceAsProductGroup are group
 * headers with item type 3 and no units loaded. The use-type rows attached as sub items sit below
 * each product row.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_QianHuo_MPU;

public class OrderDetailProductEntity_MPU extends AbstractExpandableItem<OrderUseTypeDetailProduct_MPU> implements MultiItemEntity, TimestampComparator.ITimestampComparator, NameComparator.INameComparator
{
    /**
     * Fixed at construction: 1 for rows built through the default constructor and 3 for product
     * group headers, which isProductGroup tests.
     */
    private final int mItemType;

    /**
     * Null for every row built through the default constructor; only group rows receive a value.
     */
    private final SellFragment_QianHuo_MPU.ProductGroupInfo mProductGroupInfo;

    private String SKU;
    private String ProductBelongKey;
    private String ProductCategoryKey;
    private String ProductTypeKey;
    private String CustomerId;
    private String ProductionDate;
    private String SKUName;
    private String StockStatus;
    private List<ProductUnit> mUnits;
    /**
     * Set when the object is created and replaceable through setTimestamp, so two rows built
     * moments apart already carry different values.
     */
    private long timestamp = System.currentTimeMillis();

    /**
     * Static form of the instance method for callers that hold the entity as an argument; it adds
     * nothing else.
     */
    @NonNull
    public static String getPidStatusUseTypeAsKey(OrderDetailProductEntity_MPU entity, String UseTypeKey){
        return entity.getPidStatusUseTypeAsKey(UseTypeKey);
    }

    /**
     * Concatenates SKU, stock status and use-type key with null parts turned into empty text. For
     * example, SKU "A100", status "01" and use type "03" give "A1000103".
     */
    @NonNull
    public String getPidStatusUseTypeAsKey(String UseTypeKey){
        return getSKUAndStatusAsKey() + TextUtils.valueOfNoNull(UseTypeKey);
    }

    /**
     * Reported to the expandable adapter as this row's depth; the use-type sub items hang below
     * it.
     */
    @Override
    public int getLevel() {return 1;}

    /**商品单位ID与AI识别数量的对应关系*/
    private final Map<String,String> mProductUnitIdAndAiOcrCountMap = new HashMap<>();

    /**
     * Protected so that only the static factories and subclasses create rows, and each factory
     * then fills in the fields it needs.
     */
    protected OrderDetailProductEntity_MPU(int itemType, SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo) {
        mItemType = itemType;
        mProductGroupInfo = productGroupInfo;
    }

    /**
     * Produces an ordinary product row (item type 1) with no group info, which newInstanceInternal
     * relies on.
     */
    protected OrderDetailProductEntity_MPU() {
        this(1, null);
    }
    /**
     * 创建一个OrderDetailProductEntity_MPU实例
     * @param mStockStatus 要设置的库存类型，如01-良品，02-不良品
     * @param customerId 要设置单价的客户ID
     * @param useTypeKey 要设置单价的用途类型
     */
    public static OrderDetailProductEntity_MPU newInstance(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus, @Nullable String customerId)
    {
        // Without a group the customer's own price group is used.
        return newInstance(pSKU, mStockStatus, customerId, null);
    }

    /**
     * Looks up the price rows for the customer and use type, then builds the row from that map;
     * the map may be null or partial, and PriceManager receives it as it is.
     */
    public static OrderDetailProductEntity_MPU newInstance(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus, @Nullable String customerId, @Nullable String useTypeKey)
    {
        Map<String, RS10_ProductPrice_CustomerGroupEntity> pricingByDomainIdRowMap =
                new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(customerId,useTypeKey);
        return newInstanceInternal(pSKU, mStockStatus, customerId, pricingByDomainIdRowMap);
    }

    /**
     * 创建一个OrderDetailProductEntity_MPU实例
     * @see CM01_LesseeCM#isEnableReturnSalesOnlyUseNormalPrice()
     * @param mStockStatus 要设置的库存类型，如01-良品，02-不良品
     * @param customerId 要设置单价的客户ID
     * @param useTypeKey 要设置单价的用途类型
     */
    public static OrderDetailProductEntity_MPU newInstance4ReturnSales(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus, @Nullable String customerId, @Nullable String useTypeKey)
    {
        // When this lessee setting is on, return lines are priced as stock status "01" whatever
        // status was requested.
        if(CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice())
        {
            // Prices are filled inside this call using status "01". The real status is then
            // written afterwards, so the row reports the requested status while keeping the "01"
            // prices.
            OrderDetailProductEntity_MPU entity = newInstance(pSKU, "01", customerId, useTypeKey);
            entity.setStockStatus(mStockStatus);
            return entity;
        }
        else
        {
            return newInstance(pSKU, mStockStatus, customerId, useTypeKey);
        }
    }

    /**
     * 创建一个OrderDetailProductEntity_MPU实例
     * 与newInstance()的区别在于使用了特殊的价格
     * @param mStockStatus 要设置的库存类型，如01-良品，02-不良品
     * @param customerId 要设置单价的客户ID
     * @param useTypeKey 要设置单价的用途类型
     */
    public static OrderDetailProductEntity_MPU newInstance4VOL(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus, @Nullable String customerId, @Nullable String useTypeKey)
    {
        // Same construction path as the other factories, but the price map comes from the volume
        // price manager keyed by customer only; useTypeKey is not used here.
        return newInstanceInternal(pSKU, mStockStatus, customerId, OrderVOLPriceManager.getProductIDStatusAndRS10Map(customerId));
    }

    /**
     * 创建一个作为商品组的OrderDetailProductEntity_MPU实例
     * @return OrderDetailProductEntity_MPU
     */
    public static OrderDetailProductEntity_MPU newInstanceAsProductGroup(String mSKU,String mSKUName, SellFragment_QianHuo_MPU.ProductGroupInfo productGroupInfo) {
        // Group header rows get only an SKU and a name, with no units, prices or customer, so
        // getUnits stays empty until set.
        OrderDetailProductEntity_MPU detailEntity = new OrderDetailProductEntity_MPU(3, productGroupInfo);
        detailEntity.setSKU(mSKU);
        detailEntity.setSKUName(mSKUName);
        return detailEntity;
    }

    public static OrderDetailProductEntity_MPU newInstanceByDealerId(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus, @Nullable String customerId, @Nullable String useTypeKey, @Nullable String dealerId)
    {
        // Price rows are narrowed by dealer as well as customer and use type; everything after the
        // lookup is the shared construction path.
        Map<String, RS10_ProductPrice_CustomerGroupEntity> pricingByDomainIdRowMap =
                new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGroupIdAndDealerId(customerId,useTypeKey,dealerId);
        return newInstanceInternal(pSKU, mStockStatus, customerId, pricingByDomainIdRowMap);

    }


    /**
     * Shared builder behind all priced factories. It copies the SKU's keys and names, loads every
     * unit of the SKU, and prices each unit for the given customer and stock status. It also
     * records per-unit AI counts and default input counts read from the SKU entity.
     */
    private static OrderDetailProductEntity_MPU newInstanceInternal(@NonNull ProductSKUEntity pSKU, @NonNull String mStockStatus,
                                                                    @Nullable String customerId,
                                                                    @Nullable Map<String, RS10_ProductPrice_CustomerGroupEntity> pricingByDomainIdRowMap)
    {
        // The default constructor gives item type 1 and a null group, marking this as a plain
        // product row.
        OrderDetailProductEntity_MPU detailEntity = new OrderDetailProductEntity_MPU();
        detailEntity.setStockStatus(mStockStatus);

        detailEntity.setProductTypeKey(pSKU.getProductTypeKey());
        detailEntity.setProductBelongKey(pSKU.getProductBelongKey());
        detailEntity.setProductCategoryKey(pSKU.getProductCategoryKey());

        detailEntity.setSKU(pSKU.getSKU());
        detailEntity.setSKUName(pSKU.getSKUName());
        detailEntity.setCustomerId(customerId);

        // The unit list is fetched by the SKU just set above, so setSKU must come before this
        // call.
        List<ProductUnitEntity> UnitRowList = new ProductUnitEntity.Dao().getUnitList(detailEntity.getSKU());

        //设置价格
        for (ProductUnitEntity pUnitRow : UnitRowList)
        {
            // Each database unit row becomes a fresh ProductUnit, so rows built from the same SKU
            // do not share unit objects.
            ProductUnit pu = new ProductUnit(pUnitRow);

            // Prices are chosen with the stock status passed in, which is why the return-sales
            // factory can force "01" here and change the status afterwards.
            PriceManager.fillAllPrices(customerId, pricingByDomainIdRowMap,pu, mStockStatus);

            detailEntity.getUnits().add(pu);

            // 记录AI识别数量
            String aiCount = pSKU.getValue("AI_OCR_COUNT" + pUnitRow.getProductNumber().toUpperCase());
            // The lookup key is the prefix plus the unit's product number in upper case, e.g.
            // product number "pcs" reads "AI_OCR_COUNTPCS". Blank values are skipped, so only
            // units with a real count appear in the map.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(aiCount)) {
                detailEntity.putProductUnitIdAndAiOcrCount(pUnitRow.getProductID(), aiCount);
            }

            //设置默认数量
            String defaultInputCount = pSKU.getValue("DefaultInputCount" + pUnitRow.getProductNumber().toUpperCase());
            // A default count is applied only when the SKU carries a non-blank value for this
            // unit; otherwise the unit keeps whatever count ProductUnit starts with.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(defaultInputCount)) {
                pu.setProductCount(defaultInputCount);
            }
        }

        return detailEntity;
    }




    @Override
    public int getItemType() {
        return mItemType;
    }

    public String getCustomerId() {
        return CustomerId;
    }

    public void setCustomerId(String CustomerId) {
        this.CustomerId = CustomerId;
    }

    /**
     * The sort name is the SKU name followed by the stock status, so the same product at two
     * statuses sorts as adjacent but distinct entries.
     */
    @Override
    @NonNull
    public String getName4Comparator()
    {
        return TextUtils.valueOfNoNull(getSKUName()) + getStockStatus();
    }

    /**
     * The comparator name is always derived from SKU name and status, so the value passed here is
     * not stored.
     */
    @Override
    public void setName4Comparator(@NonNull String name) {
    }

    public String getProductBelongKey() {
        return ProductBelongKey;
    }

    public void setProductBelongKey(String ProductBelongKey) {
        this.ProductBelongKey = ProductBelongKey;
    }

    public String getProductCategoryKey() {
        return ProductCategoryKey;
    }

    public void setProductCategoryKey(String ProductCategoryKey) {
        this.ProductCategoryKey = ProductCategoryKey;
    }

    /**
     * Returns the group info given to newInstanceAsProductGroup, or null for ordinary product
     * rows.
     */
    public SellFragment_QianHuo_MPU.ProductGroupInfo getProductGroupInfo() {
        return mProductGroupInfo;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String ProductTypeKey) {
        this.ProductTypeKey = ProductTypeKey;
    }

    /**
     * Keyed by product unit ID; putting a second count for the same ID replaces the first.
     */
    public void putProductUnitIdAndAiOcrCount(String productUnitId ,String countStr) {
        mProductUnitIdAndAiOcrCountMap.put(productUnitId ,countStr);
    }

    /**
     * @return 该商品单位对应的AI识别数量
     */
    public String getProductUnitIdAndAiOcrCount(String productUnitId) {
        // Null when no count was recorded for this unit ID.
        return mProductUnitIdAndAiOcrCountMap.get(productUnitId);
    }

    public String getProductionDate() {
        return ProductionDate;
    }

    public void setProductionDate(String ProductionDate) {
        this.ProductionDate = ProductionDate;
    }

    /**返回SKU，为null时返回空串*/
    @NonNull
    public String getSKU() {
        // Never null, so key building and comparisons can concatenate it directly.
        return TextUtils.valueOfNoNull(SKU);
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    /**返回SKU与库存状态拼接的键值*/
    @NonNull
    public String getSKUAndStatusAsKey(){
        // Identifies one SKU at one stock status, e.g. "A100" with "02" gives "A10002". It is the
        // prefix of getPidStatusUseTypeAsKey.
        return getSKU()+getStockStatus();
    }

    public String getSKUName() {
        return SKUName;
    }

    public void setSKUName(String SKUName) {
        this.SKUName = SKUName;
    }

    @NonNull
    public String getStockStatus() {
        // Empty text instead of null, which keeps the concatenated keys and sort names free of the
        // text "null".
        return TextUtils.valueOfNoNull(StockStatus);
    }

    public void setStockStatus(String StockStatus) {
        this.StockStatus = StockStatus;
    }

    /**
     * Reports the creation time unless setTimestamp has replaced it.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * One entry per unit, in the same order as getUnits; the list is sized to the unit count up
     * front.
     */
    @NonNull
    public List<String> getUnitBarCodeList(){
        List<String> result = new ArrayList<>(getUnits().size());
        for (ProductUnit pu:  getUnits())
        {
            result.add(pu.getBarCode());
        }
        return result;
    }

    /**
     * Created on first access, so callers may add to the result directly; setUnits(null) just
     * causes a new empty list on the next call.
     */
    @NonNull
    public List<ProductUnit> getUnits() {
        if(mUnits == null){
            mUnits = new ArrayList<>();
        }
        return mUnits;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this row.
     */
    public void setUnits(List<ProductUnit> Units) {
        this.mUnits = Units;
    }

    /**
     * @return 是否为商品组
     * @see #newInstanceAsProductGroup
     */
    public boolean isProductGroup(){
        // Matches the item type that newInstanceAsProductGroup passes to the constructor.
        return getItemType() == 3;
    }
    /**
     * @return 是否为赠品类型
     */
    public boolean isGiftProductType() {
        // A null product type key counts as not a gift.
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }
    /**
     * 是否有AI计数
     */
    public boolean isHadAiOcrCount() {
        // True as soon as any unit had a non-blank AI count recorded during construction or
        // through putProductUnitIdAndAiOcrCount.
        return mProductUnitIdAndAiOcrCountMap.size() > 0;
    }

    /**
     * Delegates to each use-type sub item; a row with no sub items, or a null list, is left
     * untouched.
     */
    public void restoreStockCount(){
        if(getSubItems() !=null && !getSubItems().isEmpty())
        {
            for (OrderUseTypeDetailProduct_MPU child:getSubItems())
            {
                child.restoreStockCount();
            }
        }
    }

    /**
     * Always returns null.
     */
    @Deprecated
    public String getPromotionContent() {
        return null;
    }

}
