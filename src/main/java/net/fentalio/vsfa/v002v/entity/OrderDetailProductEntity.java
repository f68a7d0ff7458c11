/*
 * Holds one order line's product data as strings in two parallel sets, a small unit and a "Big"
 * unit (ids, names, numbers, prices, price limits, counts, spec, batch, barcode). Four static
 * newEntity factories fill it from different source entities, each choosing which fields to copy
 * and which to leave null. The object is an expandable list item whose children are
 * OrderUseTypeDetailProduct rows, with a fixed item type and level of 1. A creation timestamp and
 * a name key built from product name plus StockSatus feed the timestamp and name comparators.
 * Parcel writing and reading use one fixed field order, sub-items included.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

/**
 * All values are kept as raw strings; prices are parsed to numbers only inside the two
 * isEnable...PriceLimits checks, so any parsing rule lives there.
 */
public class OrderDetailProductEntity extends AbstractExpandableItem<OrderUseTypeDetailProduct> implements Parcelable
        ,MultiItemEntity
        ,TimestampComparator.ITimestampComparator, NameComparator.INameComparator {
    private String ProductID;//货品编号
    private String ProductName;//货品名称
    private String ProductNumber;//货品编码
    private String StandardPrice;//销售价 ProductPrice
    private String Unit;//单位
    private String MinPrice;//最低变价
    private String MaxPrice;//最高变价
    private String BigProductID;//货品编号
    private String BigProductName;//货品名称
    private String BigProductNumber;//货品编码
    private String BigStandardPrice;//销售价 ProductPrice
    private String BigUnit;//单位
    private String BigMinPrice;//最低变价
    private String BigMaxPrice;//最高变价
    /**
     * Compared with "01" in the ProductV1Entity factory to decide whether fallback price limits
     * are kept, and appended to the product name in getName4Comparator.
     */
    private String StockSatus;// 是否是赠品
    /**
     * None of the four factories sets this; it is filled only through its setter or from a parcel.
     */
    private String TotalAmount;//货品单项的总金额
    private String BarCode;
    private String Spec;
    private String PromotionContent;//货品促销内容
    /**
     * Like BigCount below, left unset by every factory, unlike PlanCount and PlanBigCount, which
     * only the delivery-detail factory fills.
     */
    private String Count;//实际收货数
    private String PlanCount;//计划收货数
    private String BigCount;//实际收货数（大）
    private String PlanBigCount;//计划收货数(大)
    private String ProductTypeKey;//价格优先级
    private String BigCostPrice;
    private String CostPrice;
    /**
     * No factory copies a production date, so it stays null unless set afterwards or read from a
     * parcel.
     */
    private String ProductionDate;
    private String BigBarCode;
    private String Batch;
    private String BigSpec;
    private String BigBatch;

    /**
     * Builds a line from a delivery detail: this is the only factory that copies plan counts,
     * while product numbers and all four min/max limits are set to null.
     */
    public static OrderDetailProductEntity newEntity(ProductDeliveryDetailEntity productEntity){
        OrderDetailProductEntity result = new OrderDetailProductEntity();
        result.setStockSatus(productEntity.getStockStatus());
        result.setProductTypeKey(productEntity.getProductTypeKey());

        result.setPromotionContent(productEntity.getPromotion_Content());
        result.setSpec(productEntity.getSpec());
        result.setBatch(productEntity.getBatch());
        result.setBarCode(productEntity.getBarcode());
        result.setUnit(productEntity.getProductUnit());
        result.setProductID(productEntity.getProductID());
        result.setProductName(productEntity.getProductName());
        // The delivery detail's number is not read here; both ProductNumber and BigProductNumber
        // are set to null explicitly.
        result.setProductNumber(null);

        result.setBigSpec(productEntity.getBigSpec());
        result.setBigBatch(productEntity.getBigBatch());
        result.setBigBarCode(productEntity.getBigBarCode());
        result.setBigUnit(productEntity.getBigProductUnit());
        result.setBigProductID(productEntity.getBigProductID());
        result.setBigProductName(productEntity.getBigProductName());
        result.setBigProductNumber(null);

        // Plan counts come from the planned delivery counts; the other three factories set both to
        // null.
        result.setPlanBigCount(productEntity.getBigPlanDeliveryCount());
        result.setPlanCount(productEntity.getPlanDeliveryCount());
        result.setCostPrice(productEntity.getCostPrice());
        result.setBigCostPrice(productEntity.getBigCostPrice());

        result.setStandardPrice(productEntity.getProductPrice());
        // With both small limits null, isEnableSmallPriceLimits depends only on how
        // Utils.obj2double treats null with the 0.0 fallback.
        result.setMaxPrice(null);
        result.setMinPrice(null);

        result.setBigStandardPrice(productEntity.getBigProductPrice());
        result.setBigMaxPrice(null);
        result.setBigMinPrice(null);
        return result;
    }

    /**
     * Builds a line from a catalogue product plus optional customer-group price rows for the small
     * and big units. A non-null price row wins over the product's own prices, and each unit is
     * resolved on its own.
     */
    public static OrderDetailProductEntity newEntity(ProductV1Entity productEntity
            , RS10_ProductPrice_CustomerGroupEntity priceData
            , RS10_ProductPrice_CustomerGroupEntity bigPriceData
            , String stockSatus){
        OrderDetailProductEntity result = new OrderDetailProductEntity();
        result.setStockSatus(stockSatus);
        result.setProductTypeKey(productEntity.getProductTypeKey());

        result.setPromotionContent(productEntity.getPromotionContent());
        result.setSpec(productEntity.getSpec());
        result.setBatch(productEntity.getBatch());
        result.setBarCode(productEntity.getBarCode());
        result.setUnit(productEntity.getProductUnit());
        result.setProductID(productEntity.getProductID());
        result.setProductName(productEntity.getProductName());
        result.setProductNumber(productEntity.getProductNumber());

        result.setBigSpec(productEntity.getBigSpec());
        result.setBigBatch(productEntity.getBigBatch());
        result.setBigBarCode(productEntity.getBigBarCode());
        result.setBigUnit(productEntity.getBigProductUnit());
        result.setBigProductID(productEntity.getBigProductID());
        result.setBigProductName(productEntity.getBigProductName());
        result.setBigProductNumber(productEntity.getBigProductNumber());

        // Plan counts are cleared because this source carries none.
        result.setPlanBigCount(null);
        result.setPlanCount(null);
        result.setCostPrice(productEntity.getCostPrice());
        result.setBigCostPrice(productEntity.getBigCostPrice());

        // When a group price row exists, price, max and min are all taken from it, even if the
        // row's limits are empty, and stockSatus is not consulted.
        if(priceData != null){
            result.setStandardPrice(priceData.getProductPrice());
            result.setMaxPrice(priceData.getMaxPrice());
            result.setMinPrice(priceData.getMinPrice());
        }else {
            result.setStandardPrice(productEntity.getStandardPrice());
            // Fallback branch: the standard price always comes from the product, but limits are
            // kept only when stockSatus equals "01". Example: priceData null and stockSatus "02"
            // gives StandardPrice from the product with MaxPrice and MinPrice null. A null
            // stockSatus also takes the else branch without throwing.
            if ("01".equals(stockSatus)) {
                result.setMaxPrice(productEntity.getMaxPrice());
                result.setMinPrice(productEntity.getMinPrice());
            }else {
                result.setMaxPrice(null);
                result.setMinPrice(null);
            }
        }

        // Resolved separately from the small unit, so one line can hold a group price for the
        // small unit and the product's own price for the big unit.
        if(bigPriceData != null){
            result.setBigStandardPrice(bigPriceData.getProductPrice());
            result.setBigMaxPrice(bigPriceData.getMaxPrice());
            result.setBigMinPrice(bigPriceData.getMinPrice());
        }else {
            result.setBigStandardPrice(productEntity.getBigStandardPrice());
            if ("01".equals(stockSatus)) {
                result.setBigMaxPrice(productEntity.getBigMaxPrice());
                result.setBigMinPrice(productEntity.getBigMinPrice());
            }else {
                result.setBigMaxPrice(null);
                result.setBigMinPrice(null);
            }
        }
        return result;
    }

    /**
     * Copies an existing order product field for field, including all limits, with no stockSatus
     * condition; the given stockSatus only becomes the line's StockSatus.
     */
    public static OrderDetailProductEntity newEntity(OrderProductEntity productEntity
            , String stockSatus){
        OrderDetailProductEntity result = new OrderDetailProductEntity();
        result.setStockSatus(stockSatus);
        result.setProductTypeKey(productEntity.getProductTypeKey());

        result.setPromotionContent(productEntity.getPromotionContent());
        result.setSpec(productEntity.getSpec());
        result.setBatch(productEntity.getBatch());
        result.setBarCode(productEntity.getBarCode());
        result.setUnit(productEntity.getProductUnit());
        result.setProductID(productEntity.getProductID());
        result.setProductName(productEntity.getProductName());
        result.setProductNumber(productEntity.getProductNumber());

        result.setBigSpec(productEntity.getBigSpec());
        result.setBigBatch(productEntity.getBigBatch());
        result.setBigBarCode(productEntity.getBigBarCode());
        result.setBigUnit(productEntity.getBigProductUnit());
        result.setBigProductID(productEntity.getBigProductID());
        result.setBigProductName(productEntity.getBigProductName());
        result.setBigProductNumber(productEntity.getBigProductNumber());

        // Plan counts are not carried over from the order product.
        result.setPlanBigCount(null);
        result.setPlanCount(null);
        result.setCostPrice(productEntity.getCostPrice());
        result.setBigCostPrice(productEntity.getBigCostPrice());

        result.setStandardPrice(productEntity.getStandardPrice());
        result.setMaxPrice(productEntity.getMaxPrice());
        result.setMinPrice(productEntity.getMinPrice());

        result.setBigStandardPrice(productEntity.getBigStandardPrice());
        result.setBigMaxPrice(productEntity.getBigMaxPrice());
        result.setBigMinPrice(productEntity.getBigMinPrice());
        return result;
    }

    /**
     * Builds a line from a plain product: only small-unit fields are filled, so every Big* field,
     * BigCostPrice included, keeps its default null.
     */
    public static OrderDetailProductEntity newEntity(ProductEntity productEntity){
        OrderDetailProductEntity result = new OrderDetailProductEntity();
        result.setStockSatus(productEntity.getStockSatus());
        result.setProductTypeKey(productEntity.getProductTypeKey());

        result.setPromotionContent(productEntity.getPromotion_Content());
        result.setSpec(productEntity.getSpec());
        result.setBatch(productEntity.getBatch());
        result.setBarCode(productEntity.getBarCode());
        result.setUnit(productEntity.getProductUnit());
        // The product id is taken from getTID rather than a getProductID method as in the other
        // factories.
        result.setProductID(productEntity.getTID());
        result.setProductName(productEntity.getProductName());
        result.setProductNumber(productEntity.getProductNumber());

        result.setPlanBigCount(null);
        result.setPlanCount(null);
        result.setCostPrice(productEntity.getCostPrice());

        result.setStandardPrice(productEntity.getStandardPrice());
        result.setMaxPrice(productEntity.getMaxPrice());
        // The minimum price is read through getMinPrce, the accessor name the source entity uses.
        result.setMinPrice(productEntity.getMinPrce());
        return result;
    }

    /**
     * Every factory goes through this constructor, so each new line is stamped with its creation
     * time for timestamp ordering. The parcel constructor does not call it and restores the stored
     * value instead.
     */
    public OrderDetailProductEntity() {
        super();
        mTimestamp = System.currentTimeMillis();
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public String getBigBarCode() {
        return BigBarCode;
    }

    public void setBigBarCode(String bigBarCode) {
        BigBarCode = bigBarCode;
    }

    public String getBigBatch() {
        return BigBatch;
    }

    public void setBigBatch(String bigBatch) {
        BigBatch = bigBatch;
    }

    public String getBigCostPrice() {
        return BigCostPrice;
    }

    public void setBigCostPrice(String bigCostPrice) {
        BigCostPrice = bigCostPrice;
    }

    public String getBigCount() {
        return BigCount;
    }

    public void setBigCount(String bigCount) {
        BigCount = bigCount;
    }

    public String getBigMaxPrice() {
        return BigMaxPrice;
    }

    public void setBigMaxPrice(String bigMaxPrice) {
        BigMaxPrice = bigMaxPrice;
    }

    public String getBigMinPrice() {
        return BigMinPrice;
    }

    public void setBigMinPrice(String bigMinPrice) {
        BigMinPrice = bigMinPrice;
    }

    public String getBigProductID() {
        return BigProductID;
    }

    public void setBigProductID(String bigProductID) {
        BigProductID = bigProductID;
    }

    public String getBigProductName() {
        return BigProductName;
    }

    public void setBigProductName(String bigProductName) {
        BigProductName = bigProductName;
    }

    public String getBigProductNumber() {
        return BigProductNumber;
    }

    public void setBigProductNumber(String bigProductNumber) {
        BigProductNumber = bigProductNumber;
    }

    public String getBigSpec() {
        return BigSpec;
    }

    public void setBigSpec(String bigSpec) {
        BigSpec = bigSpec;
    }

    public String getBigStandardPrice() {
        return BigStandardPrice;
    }

    public void setBigStandardPrice(String bigStandardPrice) {
        BigStandardPrice = bigStandardPrice;
    }

    public String getBigUnit() {
        return BigUnit;
    }

    public void setBigUnit(String bigUnit) {
        BigUnit = bigUnit;
    }

    public String getCostPrice() {
        return CostPrice;
    }

    public void setCostPrice(String costPrice) {
        CostPrice = costPrice;
    }

    public String getCount() {
        return Count;
    }

    public void setCount(String count) {
        Count = count;
    }

    public String getMaxPrice() {
        return MaxPrice;
    }

    public void setMaxPrice(String maxPrice) {
        MaxPrice = maxPrice;
    }

    public String getMinPrice() {
        return MinPrice;
    }

    public void setMinPrice(String minPrice) {
        MinPrice = minPrice;
    }

    /**
     * The key is the product name, with null turned into a non-null string by
     * TextUtils.valueOfNoNull, followed by StockSatus. Example: name "Milk" and StockSatus "01"
     * give "Milk01". A null StockSatus is appended as the text "null" by Java string
     * concatenation, so the same product with two StockSatus values yields two distinct keys.
     */
    @NonNull
    @Override
    public String getName4Comparator() {
        return TextUtils.valueOfNoNull(getProductName()) + getStockSatus();
    }

    /**
     * Deliberately empty: the key is always derived from current fields, so values passed in are
     * discarded.
     */
    @Override
    public void setName4Comparator(@NonNull String name4Comparator) {

    }

    public String getPlanBigCount() {
        return PlanBigCount;
    }

    public void setPlanBigCount(String planBigCount) {
        PlanBigCount = planBigCount;
    }

    public String getPlanCount() {
        return PlanCount;
    }

    public void setPlanCount(String planCount) {
        PlanCount = planCount;
    }

    /**
     * Every instance reports type 1, so any adapter switching on item type renders all order lines
     * with one layout.
     */
    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Fixed level 1 for the expandable adapter, the same for every instance.
     */
    @Override
    public int getLevel() {
        return 1;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getProductName() {
        return ProductName;
    }

    public void setProductName(String productName) {
        ProductName = productName;
    }

    public String getProductNumber() {
        return ProductNumber;
    }

    public void setProductNumber(String productNumber) {
        ProductNumber = productNumber;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public String getProductionDate() {
        return ProductionDate;
    }

    public void setProductionDate(String productionDate) {
        ProductionDate = productionDate;
    }

    public String getPromotionContent() {
        return PromotionContent;
    }

    public void setPromotionContent(String promotionContent) {
        PromotionContent = promotionContent;
    }

    public String getSpec() {
        return Spec;
    }

    public void setSpec(String spec) {
        Spec = spec;
    }

    public String getStandardPrice() {
        return StandardPrice;
    }

    public void setStandardPrice(String standardPrice) {
        StandardPrice = standardPrice;
    }

    public String getStockSatus() {
        return StockSatus;
    }

    public void setStockSatus(String stockSatus) {
        StockSatus = stockSatus;
    }

    /**
     * Set by the no-arg constructor, replaced by setTimestamp, and restored from the parcel, where
     * it sits between ProductionDate and Batch.
     */
    private long mTimestamp;
    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getTotalAmount() {
        return TotalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        TotalAmount = totalAmount;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    /**
     * Big-unit limits count as active when either parsed bound is above zero, with 0.0 used as the
     * fallback value. Example: BigMaxPrice "0" and BigMinPrice "2.5" give true; "0" and "0" give
     * false.
     */
    public boolean isEnableBigPriceLimits(){
        return Utils.obj2double(getBigMaxPrice(),0.0) > 0
                || Utils.obj2double(getBigMinPrice(),0.0) > 0;
    }

    /**
     * Same rule for the small unit: a positive MaxPrice or MinPrice enables the limits, so a
     * single bound is enough.
     */
    public boolean isEnableSmallPriceLimits(){
        return Utils.obj2double(getMaxPrice(),0.0) > 0
                || Utils.obj2double(getMinPrice(),0.0) > 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same position in both methods, or every later value shifts into the wrong field. This
     * constructor sets mTimestamp only from the parcel.
     */
    protected OrderDetailProductEntity(Parcel in) {
        ProductID = in.readString();
        ProductName = in.readString();
        ProductNumber = in.readString();
        StandardPrice = in.readString();
        Unit = in.readString();
        MinPrice = in.readString();
        MaxPrice = in.readString();
        BigProductID = in.readString();
        BigProductName = in.readString();
        BigProductNumber = in.readString();
        BigStandardPrice = in.readString();
        BigUnit = in.readString();
        BigMinPrice = in.readString();
        BigMaxPrice = in.readString();
        StockSatus = in.readString();
        TotalAmount = in.readString();
        BarCode = in.readString();
        Spec = in.readString();
        PromotionContent = in.readString();
        Count = in.readString();
        PlanCount = in.readString();
        BigCount = in.readString();
        PlanBigCount = in.readString();
        ProductTypeKey = in.readString();
        BigCostPrice = in.readString();
        CostPrice = in.readString();
        ProductionDate = in.readString();
        mTimestamp = in.readLong();
        Batch = in.readString();
        BigSpec = in.readString();
        BigBatch = in.readString();
        BigBarCode = in.readString();
        // Children are rebuilt through OrderUseTypeDetailProduct.CREATOR and attached as the
        // expandable item's sub-items; Android returns null here when a null list was written.
        setSubItems(in.createTypedArrayList(OrderUseTypeDetailProduct.CREATOR));
    }

    /**
     * Write order mirrors the Parcel constructor field for field, with the timestamp as the single
     * long among the strings and the sub-item list last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ProductID);
        dest.writeString(ProductName);
        dest.writeString(ProductNumber);
        dest.writeString(StandardPrice);
        dest.writeString(Unit);
        dest.writeString(MinPrice);
        dest.writeString(MaxPrice);
        dest.writeString(BigProductID);
        dest.writeString(BigProductName);
        dest.writeString(BigProductNumber);
        dest.writeString(BigStandardPrice);
        dest.writeString(BigUnit);
        dest.writeString(BigMinPrice);
        dest.writeString(BigMaxPrice);
        dest.writeString(StockSatus);
        dest.writeString(TotalAmount);
        dest.writeString(BarCode);
        dest.writeString(Spec);
        dest.writeString(PromotionContent);
        dest.writeString(Count);
        dest.writeString(PlanCount);
        dest.writeString(BigCount);
        dest.writeString(PlanBigCount);
        dest.writeString(ProductTypeKey);
        dest.writeString(BigCostPrice);
        dest.writeString(CostPrice);
        dest.writeString(ProductionDate);
        dest.writeLong(mTimestamp);
        dest.writeString(Batch);
        dest.writeString(BigSpec);
        dest.writeString(BigBatch);
        dest.writeString(BigBarCode);
        // The sub-items are written last, matching the final read in the constructor; a null list
        // is written as a null marker by writeTypedList.
        dest.writeTypedList(getSubItems());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android Parcelable contract looks up this field by the name CREATOR to rebuild
     * instances, including those inside typed lists and arrays.
     */
    public static final Parcelable.Creator<OrderDetailProductEntity> CREATOR = new Parcelable.Creator<OrderDetailProductEntity>() {
        @Override
        public OrderDetailProductEntity createFromParcel(Parcel in) {
            return new OrderDetailProductEntity(in);
        }

        @Override
        public OrderDetailProductEntity[] newArray(int size) {
            return new OrderDetailProductEntity[size];
        }
    };
}
