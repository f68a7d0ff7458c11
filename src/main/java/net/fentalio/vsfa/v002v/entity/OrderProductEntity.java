/*
 * Holds one order line for a product, with its small-unit fields and a parallel set of
 * Big-prefixed fields for the larger package, nearly all kept as strings. Four newEntity factories
 * fill it from a vehicle load detail, a stock product, an order detail or another order line. Each
 * factory decides the starting selected state and whether the source timestamp is kept. The
 * timestamp and product name serve the two comparator interfaces. Price-limit checks and promotion
 * visibility parse the string fields on demand. writeToParcel and the Parcel constructor must keep
 * exactly the same field order.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.text.ParseException;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v110v.vehicle.stock.StockProductEntity;

/**
 * Every value is stored as a String, including counts and prices, so callers parse them where
 * numbers are needed, as the price-limit methods do with Utils.obj2double.
 */
public class OrderProductEntity implements Parcelable,TimestampComparator.ITimestampComparator,NameComparator.INameComparator {
    /**
     * Android calls this to rebuild instances from a Parcel through the protected constructor,
     * which must read fields in writeToParcel's order.
     */
    public static final Creator<OrderProductEntity> CREATOR = new Creator<OrderProductEntity>() {
        @Override
        public OrderProductEntity createFromParcel(Parcel in) {
            return new OrderProductEntity(in);
        }

        @Override
        public OrderProductEntity[] newArray(int size) {
            return new OrderProductEntity[size];
        }
    };
    /**
     * Builds a line that starts out selected. It takes the count from the source's fact load count
     * and copies no prices, last sales prices, scale factor or promotion data, so those stay null.
     * The timestamp is the construction time set by the default constructor.
     */
    public static OrderProductEntity newEntity(VehicleProductDetailEntity sourceEntity){
        OrderProductEntity targetEntity = new OrderProductEntity();
        targetEntity.setSKU(sourceEntity.getSKU());
        targetEntity.setSelected(true);
        targetEntity.setStockSatus(sourceEntity.getStockSatus());
        targetEntity.setProductTypeKey(sourceEntity.getProductTypeKey());
        targetEntity.setProductBelongKey(sourceEntity.getProductBelongKey());
        targetEntity.setProductCategoryKey(sourceEntity.getProductCategoryKey());

        targetEntity.setSpec(sourceEntity.getSpec());
        targetEntity.setBatch(sourceEntity.getBatch());
        targetEntity.setBarCode(sourceEntity.getBarcode());
        targetEntity.setProductID(sourceEntity.getProductID());
        targetEntity.setProductName(sourceEntity.getProductName());
        targetEntity.setProductUnit(sourceEntity.getProductUnit());

        // The quantity comes from getFactLoadCount, not from a product count getter, because that
        // is the only count this source type provides here.
        targetEntity.setProductCount(sourceEntity.getFactLoadCount());

        // The larger package is a separate nested entity on this source; when it is null, every
        // Big field keeps its null default.
        VehicleProductDetailEntity bigPackEntity= sourceEntity.getBigPackEntity();
        if(bigPackEntity != null){
            targetEntity.setBigSpec(bigPackEntity.getSpec());
            targetEntity.setBigBatch(bigPackEntity.getBatch());
            targetEntity.setBigBarCode(bigPackEntity.getBarcode());
            targetEntity.setBigProductID(bigPackEntity.getProductID());
            targetEntity.setBigProductName(bigPackEntity.getProductName());
            targetEntity.setBigProductUnit(bigPackEntity.getProductUnit());

            targetEntity.setBigProductCount(bigPackEntity.getFactLoadCount());
        }
        return targetEntity;
    }
    /**
     * Builds an unselected line from a stock product. Big-unit values are read as flat fields on
     * the source rather than from a nested entity. Prices, scale factor and the full promotion
     * window are copied, but last sales prices are not. The timestamp is the construction time,
     * not a value from the source.
     */
    public static OrderProductEntity newEntity(StockProductEntity sourceEntity){
        OrderProductEntity targetEntity = new OrderProductEntity();
        targetEntity.setSKU(sourceEntity.getSKU());
        targetEntity.setSelected(false);
        targetEntity.setStockSatus(sourceEntity.getStockSatus());
        targetEntity.setScaleFactor(sourceEntity.getScaleFactor());
        targetEntity.setProductTypeKey(sourceEntity.getProductTypeKey());
        targetEntity.setProductBelongKey(sourceEntity.getProductBelongKey());
        targetEntity.setProductCategoryKey(sourceEntity.getProductCategoryKey());

        targetEntity.setSpec(sourceEntity.getSpec());
        targetEntity.setBatch(sourceEntity.getBatch());
        targetEntity.setBarCode(sourceEntity.getBarCode());
        targetEntity.setProductID(sourceEntity.getProductID());
        targetEntity.setProductName(sourceEntity.getProductName());
        targetEntity.setProductUnit(sourceEntity.getProductUnit());
        targetEntity.setProductCount(sourceEntity.getProductCount());

        targetEntity.setProductNumber(sourceEntity.getProductNumber());
        targetEntity.setCostPrice(sourceEntity.getCostPrice());
        targetEntity.setStandardPrice(sourceEntity.getStandardPrice());
        targetEntity.setMaxPrice(sourceEntity.getMaxPrice());
        targetEntity.setMinPrice(sourceEntity.getMinPrice());

        targetEntity.setBigSpec(sourceEntity.getBigSpec());
        targetEntity.setBigBatch(sourceEntity.getBigBatch());
        targetEntity.setBigBarCode(sourceEntity.getBigBarCode());
        targetEntity.setBigProductID(sourceEntity.getBigProductID());
        targetEntity.setBigProductName(sourceEntity.getBigProductName());
        targetEntity.setBigProductUnit(sourceEntity.getBigProductUnit());
        targetEntity.setBigProductCount(sourceEntity.getBigProductCount());

        targetEntity.setBigProductNumber(sourceEntity.getBigProductNumber());
        targetEntity.setBigCostPrice(sourceEntity.getBigCostPrice());
        targetEntity.setBigStandardPrice(sourceEntity.getBigStandardPrice());
        targetEntity.setBigMaxPrice(sourceEntity.getBigMaxPrice());
        targetEntity.setBigMinPrice(sourceEntity.getBigMinPrice());

        // The source getters use underscore names, but the values land in the same promotion
        // fields that isNeedShowPromotion reads.
        targetEntity.setPromotionContent(sourceEntity.getPromotion_Content());
        targetEntity.setPromotionEndDateTime(sourceEntity.getPromotion_EndDateTime());
        targetEntity.setPromotionStartDateTime(sourceEntity.getPromotion_StartDateTime());
        targetEntity.setPromotionIsEnabled(sourceEntity.getPromotion_IsEnabled());
        return targetEntity;
    }
    /**
     * Builds a selected line from an order detail and keeps the detail's timestamp, so timestamp
     * ordering matches the detail rather than the copy's creation time. SKU, belong and category
     * keys, scale factor and the promotion dates and enabled flag are not copied. Example: the
     * enabled flag stays null, "1".equals(null) is false, so isNeedShowPromotion on such a line
     * always returns false.
     */
    public static OrderProductEntity newEntity(OrderDetailProductEntity sourceEntity){
        OrderProductEntity targetEntity = new OrderProductEntity();
        targetEntity.setSelected(true);

        targetEntity.setTimestamp(sourceEntity.getTimestamp());
        targetEntity.setStockSatus(sourceEntity.getStockSatus());
        targetEntity.setProductTypeKey(sourceEntity.getProductTypeKey());

        targetEntity.setSpec(sourceEntity.getSpec());
        targetEntity.setBatch(sourceEntity.getBatch());
        targetEntity.setBarCode(sourceEntity.getBarCode());

        targetEntity.setProductID(sourceEntity.getProductID());
        targetEntity.setProductName(sourceEntity.getProductName());
        // This source names its unit and count getUnit and getCount, and the big variants
        // getBigUnit and getBigCount.
        targetEntity.setProductUnit(sourceEntity.getUnit());
        targetEntity.setProductCount(sourceEntity.getCount());

        targetEntity.setProductNumber(sourceEntity.getProductNumber());
        targetEntity.setCostPrice(sourceEntity.getCostPrice());
        targetEntity.setStandardPrice(sourceEntity.getStandardPrice());
        targetEntity.setMaxPrice(sourceEntity.getMaxPrice());
        targetEntity.setMinPrice(sourceEntity.getMinPrice());

        targetEntity.setBigSpec(sourceEntity.getBigSpec());
        targetEntity.setBigBatch(sourceEntity.getBigBatch());
        targetEntity.setBigBarCode(sourceEntity.getBigBarCode());

        targetEntity.setBigProductID(sourceEntity.getBigProductID());
        targetEntity.setBigProductName(sourceEntity.getBigProductName());
        targetEntity.setBigProductUnit(sourceEntity.getBigUnit());
        targetEntity.setBigProductCount(sourceEntity.getBigCount());

        targetEntity.setBigProductNumber(sourceEntity.getBigProductNumber());
        targetEntity.setBigCostPrice(sourceEntity.getBigCostPrice());
        targetEntity.setBigStandardPrice(sourceEntity.getBigStandardPrice());
        targetEntity.setBigMaxPrice(sourceEntity.getBigMaxPrice());
        targetEntity.setBigMinPrice(sourceEntity.getBigMinPrice());

        targetEntity.setPromotionContent(sourceEntity.getPromotionContent());
        return targetEntity;
    }

    /**
     * Copies every field of an existing line, timestamp included, with two changes: the stock
     * status becomes newStockSatus and the copy is always unselected, whatever the source's
     * selected state.
     */
    public static OrderProductEntity newEntity(OrderProductEntity sourceEntity,String newStockSatus){
        OrderProductEntity targetEntity = new OrderProductEntity();
        targetEntity.setSKU(sourceEntity.getSKU());
        targetEntity.setSelected(false);
        targetEntity.setTimestamp(sourceEntity.getTimestamp());
        targetEntity.setStockSatus(newStockSatus);
        targetEntity.setScaleFactor(sourceEntity.getScaleFactor());
        targetEntity.setProductTypeKey(sourceEntity.getProductTypeKey());
        targetEntity.setProductBelongKey(sourceEntity.getProductBelongKey());
        targetEntity.setProductCategoryKey(sourceEntity.getProductCategoryKey());

        targetEntity.setSpec(sourceEntity.getSpec());
        targetEntity.setBatch(sourceEntity.getBatch());
        targetEntity.setBarCode(sourceEntity.getBarCode());
        targetEntity.setProductID(sourceEntity.getProductID());
        targetEntity.setProductName(sourceEntity.getProductName());
        targetEntity.setProductUnit(sourceEntity.getProductUnit());
        targetEntity.setProductCount(sourceEntity.getProductCount());

        targetEntity.setProductNumber(sourceEntity.getProductNumber());
        targetEntity.setCostPrice(sourceEntity.getCostPrice());
        targetEntity.setStandardPrice(sourceEntity.getStandardPrice());
        targetEntity.setMaxPrice(sourceEntity.getMaxPrice());
        targetEntity.setMinPrice(sourceEntity.getMinPrice());

        targetEntity.setBigSpec(sourceEntity.getBigSpec());
        targetEntity.setBigBatch(sourceEntity.getBigBatch());
        targetEntity.setBigBarCode(sourceEntity.getBigBarCode());
        targetEntity.setBigProductID(sourceEntity.getBigProductID());
        targetEntity.setBigProductName(sourceEntity.getBigProductName());
        targetEntity.setBigProductUnit(sourceEntity.getBigProductUnit());
        targetEntity.setBigProductCount(sourceEntity.getBigProductCount());

        targetEntity.setBigProductNumber(sourceEntity.getBigProductNumber());
        targetEntity.setBigCostPrice(sourceEntity.getBigCostPrice());
        targetEntity.setBigStandardPrice(sourceEntity.getBigStandardPrice());
        targetEntity.setBigMaxPrice(sourceEntity.getBigMaxPrice());
        targetEntity.setBigMinPrice(sourceEntity.getBigMinPrice());
        targetEntity.setLastSalesPrice(sourceEntity.getLastSalesPrice());
        targetEntity.setBigLastSalesPrice(sourceEntity.getBigLastSalesPrice());

        targetEntity.setPromotionContent(sourceEntity.getPromotionContent());
        targetEntity.setPromotionEndDateTime(sourceEntity.getPromotionEndDateTime());
        targetEntity.setPromotionStartDateTime(sourceEntity.getPromotionStartDateTime());
        targetEntity.setPromotionIsEnabled(sourceEntity.getPromotionIsEnabled());
        return targetEntity;
    }

    /**
     * The next fields mirror the small-unit side; the Big-prefixed group further down repeats them
     * for the larger package.
     */
    private String SKU;//库存sku
    private String StockSatus;//库存类型

    private String ProductTypeKey;//分类key
    private String ProductCategoryKey;//分类key
    private String ProductBelongKey;//分类key

    private String ProductID;//产品ID
    private String ProductName;//产品名称

    private String Spec;//规格：小包装/1箱
    private String Batch;//批次

    private String ProductUnit;//单位
    /**
     * Kept as text, like all counts and prices here; callers convert it when they need a number.
     */
    private String ProductCount;//产品数量

    private String ProductNumber;//包装规格值
    private String CostPrice;//成本价格
    private String StandardPrice;//标准价格
    private String MaxPrice;//最大可售价
    private String MinPrice;//最小可售价

    /**
     * Each Big field pairs with a small-unit field above. A factory may leave the whole group null
     * when its source has no larger package.
     */
    private String BigSpec;//规格：小包装/1箱
    private String BigBatch;//批次
    private String BigBarCode;//条码
    private String BigProductID;//产品ID
    private String BigProductName;//产品名称
    private String BigProductUnit;//单位
    private String BigProductCount;//产品数量

    private String BigProductNumber;//包装规格值
    private String BigCostPrice;//成本价格
    private String BigStandardPrice;//标准价格
    private String BigMaxPrice;//最大可售价
    private String BigMinPrice;//最小可售价
    private String LastSalesPrice;//上次销售价格
    private String BigLastSalesPrice;//上次销售价格(大单位)

    /**
     * Promotion state is kept as raw text. isNeedShowPromotion treats the line as promoted only
     * when the enabled flag is "1" and both dates parse as "yyyy-MM-dd HH:mm:ss".
     */
    private String mPromotionContent;
    private String mPromotionStartDateTime;
    private String mPromotionEndDateTime;
    private String mPromotionIsEnabled;
    private String BarCode;
    private String ScaleFactor;//大包装规格比例
    /**
     * Set from the boot-relative clock at construction. It is overwritten when a factory copies a
     * source timestamp, when setTimestamp is called, or by the Parcel read.
     */
    private long mTimestamp;
    /**
     * Reads one byte, then 30 strings, one long, then six more strings, in the same order
     * writeToParcel writes them. Any field added, removed or moved must change both methods at the
     * same position, or every later field is read into the wrong member.
     */
    protected OrderProductEntity(Parcel in) {
        // On API 17 and above this is elapsedRealtimeNanos in nanoseconds; below that it is
        // elapsedRealtime in milliseconds. Both count from device boot, so timestamps compare
        // meaningfully only among entities created on the same device since its last boot.
        mTimestamp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtimeNanos() : SystemClock.elapsedRealtime());
        // writeToParcel stores the flag as byte 1 or 0, so any non-zero byte reads back as
        // selected.
        isSelected = in.readByte() != 0;
        ProductID = in.readString();
        ProductName = in.readString();
        BarCode = in.readString();
        MaxPrice = in.readString();
        MinPrice = in.readString();
        ProductCount = in.readString();
        ProductUnit = in.readString();
        StandardPrice = in.readString();
        Spec = in.readString();
        CostPrice = in.readString();
        ProductNumber = in.readString();
        BigProductID = in.readString();
        BigProductName = in.readString();
        BigBarCode = in.readString();
        BigMaxPrice = in.readString();
        BigMinPrice = in.readString();
        BigProductCount = in.readString();
        BigProductUnit = in.readString();
        BigStandardPrice = in.readString();
        BigCostPrice = in.readString();
        BigProductNumber = in.readString();
        ScaleFactor = in.readString();
        StockSatus = in.readString();
        ProductTypeKey = in.readString();
        ProductBelongKey = in.readString();
        ProductCategoryKey = in.readString();
        mPromotionContent = in.readString();
        mPromotionEndDateTime = in.readString();
        mPromotionIsEnabled = in.readString();
        mPromotionStartDateTime = in.readString();
        // The long sits between the promotion strings and SKU. Reading it with readString or at
        // another position would shift every field after it.
        mTimestamp= in.readLong();
        SKU=in.readString();
        BigSpec=in.readString();
        BigBatch=in.readString();
        Batch=in.readString();
        LastSalesPrice=in.readString();
        BigLastSalesPrice=in.readString();
    }

    /**
     * A new line starts unselected with all text fields null; only the timestamp is filled here.
     */
    public OrderProductEntity() {
        mTimestamp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtimeNanos() : SystemClock.elapsedRealtime());
    }

    /**
     * Sorting by name uses the product name. It goes through valueOfNoNull so the method can
     * return a non-null value when the name is null.
     */
    @NonNull
    public String getName4Comparator() {
        return TextUtils.valueOfNoNull(getProductName());
    }

    /**
     * The body is empty, so the comparator name cannot be set through this method; it always comes
     * from getProductName, and setProductName is what changes it.
     */
    @Override
    public void setName4Comparator(@NonNull String name) {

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

    public String getBigProductCount() {
        return BigProductCount;
    }

    public void setBigProductCount(String bigProductCount) {
        BigProductCount = bigProductCount;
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

    public String getBigProductUnit() {
        return BigProductUnit;
    }

    public void setBigProductUnit(String bigProductUnit) {
        BigProductUnit = bigProductUnit;
    }

    public String getBigSpec() {
        return BigSpec;
    }

    public void setBigSpec(String bigSpec) {
        BigSpec = bigSpec;
    }

    public String getLastSalesPrice() {
        return LastSalesPrice;
    }

    public void setLastSalesPrice(String lastSalesPrice) {
        LastSalesPrice = lastSalesPrice;
    }

    public String getBigLastSalesPrice() {
        return BigLastSalesPrice;
    }

    public void setBigLastSalesPrice(String bigLastSalesPrice) {
        BigLastSalesPrice = bigLastSalesPrice;
    }

    public String getBigStandardPrice() {
        return BigStandardPrice;
    }

    public void setBigStandardPrice(String bigStandardPrice) {
        BigStandardPrice = bigStandardPrice;
    }

    public String getCostPrice() {
        return CostPrice;
    }

    public void setCostPrice(String costPrice) {
        CostPrice = costPrice;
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

    public String getProductBelongKey() {
        return ProductBelongKey;
    }

    public void setProductBelongKey(String productBelongKey) {
        ProductBelongKey = productBelongKey;
    }

    public String getProductCategoryKey() {
        return ProductCategoryKey;
    }

    public void setProductCategoryKey(String productCategoryKey) {
        ProductCategoryKey = productCategoryKey;
    }

    public String getProductCount() {
        return ProductCount;
    }

    public void setProductCount(String productCount) {
        ProductCount = productCount;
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

    public String getProductUnit() {
        return ProductUnit;
    }

    public void setProductUnit(String productUnit) {
        ProductUnit = productUnit;
    }

    public String getPromotionContent() {return mPromotionContent; }
    public void setPromotionContent(String mPromotionContent) { this.mPromotionContent = mPromotionContent; }

    public String getPromotionEndDateTime() { return mPromotionEndDateTime; }
    public void setPromotionEndDateTime(String promotionEndDateTime) { mPromotionEndDateTime = promotionEndDateTime; }

    public String getPromotionIsEnabled() { return mPromotionIsEnabled; }
    public void setPromotionIsEnabled(String promotionIsEnabled) { mPromotionIsEnabled = promotionIsEnabled; }

    public String getPromotionStartDateTime() { return mPromotionStartDateTime; }
    public void setPromotionStartDateTime(String promotionStartDateTime) { mPromotionStartDateTime = promotionStartDateTime; }

    public String getSKU() {
        return SKU;
    }
    /**
     * The parameter shadows the field, which is why this setter needs this.SKU.
     */
    public void setSKU(String SKU) {this.SKU = SKU;}

    public String getScaleFactor() {return ScaleFactor; }
    public void setScaleFactor(String scaleFactor) { ScaleFactor = scaleFactor; }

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
     * Factories that copy a source's timestamp keep the new line in the same position as its
     * source under timestamp comparison.
     */
    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Big-unit limits count as enabled when either BigMaxPrice or BigMinPrice parses to more than
     * zero, with 0 used as the fallback default. Example: max "12.5" and min "0" gives true, and
     * both "0" gives false.
     */
    public boolean isEnableBigPriceLimits() { return  (Utils.obj2double(getBigMaxPrice(), 0) > 0) || (Utils.obj2double(getBigMinPrice(), 0) > 0);  }
    /**
     * The small-unit check works the same way on MaxPrice and MinPrice; a limit on one side alone
     * enables the check.
     */
    public boolean isEnableSmallPriceLimits() { return  (Utils.obj2double(getMaxPrice(), 0) > 0) || (Utils.obj2double(getMinPrice(), 0) > 0);  }


    /**
     * Returns true only when the enabled flag equals "1" exactly, both dates and the content are
     * present, and VSfaInnerClock.isContainTime returns true for the parsed window. Example: an
     * enabled flag of "true" or "01" gives false at the first check.
     */
    public boolean isNeedShowPromotion() {
        if(!"1".equals(getPromotionIsEnabled()))
            return false;
        // Dates are rejected when empty or only whitespace, but the content only when empty, so
        // content made of spaces still passes.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getPromotionStartDateTime())
                || TextUtils.isEmptyOrOnlyWhiteSpace(getPromotionEndDateTime())
                || TextUtils.isEmpty(getPromotionContent()))
            return false;
        // Both dates must match "yyyy-MM-dd HH:mm:ss". A date-only string throws ParseException
        // and ends in the logged false path below.
        try {
            return VSfaInnerClock.isContainTime(
                    DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss",getPromotionStartDateTime()),
                    DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss",getPromotionEndDateTime()));
        } catch (ParseException e) {
            // The raw start and end strings are logged with the exception so a bad date can be
            // traced. Control then falls through to return false, so a parse failure never shows
            // the promotion.
            LogEx.e(getClass().getSimpleName(),"isNeedShowPromotion","getPromotionStartDateTime=",getPromotionStartDateTime()
                    ,"getPromotionEndDateTime=",getPromotionEndDateTime(),e);
        }
        return false;
    }

     /**
      * The selected flag is not a constructor parameter. Each factory sets it explicitly, and it
      * is the first value in the Parcel layout.
      */
     private boolean isSelected ;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Zero signals that the parceled data holds no file descriptors; every field is a string, a
     * long or a boolean byte.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field: the selected byte, 30 strings, the timestamp as a long, then SKU,
     * BigSpec, BigBatch, Batch, LastSalesPrice and BigLastSalesPrice. Null strings are allowed
     * because readString returns them as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(ProductID);
        dest.writeString(ProductName);
        dest.writeString(BarCode);
        dest.writeString(MaxPrice);
        dest.writeString(MinPrice);
        dest.writeString(ProductCount);
        dest.writeString(ProductUnit);
        dest.writeString(StandardPrice);
        dest.writeString(Spec);
        dest.writeString(CostPrice);
        dest.writeString(ProductNumber);
        dest.writeString(BigProductID);
        dest.writeString(BigProductName);
        dest.writeString(BigBarCode);
        dest.writeString(BigMaxPrice);
        dest.writeString(BigMinPrice);
        dest.writeString(BigProductCount);
        dest.writeString(BigProductUnit);
        dest.writeString(BigStandardPrice);
        dest.writeString(BigCostPrice);
        dest.writeString(BigProductNumber);
        dest.writeString(ScaleFactor);
        dest.writeString(StockSatus);
        dest.writeString(ProductTypeKey);
        dest.writeString(ProductBelongKey);
        dest.writeString(ProductCategoryKey);
        dest.writeString(mPromotionContent);
        dest.writeString(mPromotionEndDateTime);
        dest.writeString(mPromotionIsEnabled);
        dest.writeString(mPromotionStartDateTime);
        // Writing the timestamp keeps the sender's value after unparceling, so sorting by
        // timestamp gives the same order on both sides.
        dest.writeLong(mTimestamp);
        dest.writeString(SKU);
        dest.writeString(BigSpec);
        dest.writeString(BigBatch);
        dest.writeString(Batch);
        dest.writeString(LastSalesPrice);
        dest.writeString(BigLastSalesPrice);
    }
}
