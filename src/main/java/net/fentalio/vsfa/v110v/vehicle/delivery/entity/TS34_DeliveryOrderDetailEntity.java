/*
 * Represents one product line of a delivery order as a BaseEntity whose column values are read and
 * written by key through getValue and setValue, plus a few values kept only in instance fields.
 * getEntity seeds a new line from a ProductEntity, and the nested DAO saves a list of lines to
 * TS34_DeliveryOrderDetail after numbering them by list position. The order ID can be written
 * through either setOrderID or setDeliveryOrderID, because both set the same OrderID key.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class TS34_DeliveryOrderDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS34_DeliveryOrderDetail";

    /**
     * Kept in an instance field rather than through setValue; getDuiHuanTypeKey turns a null here
     * into an empty string.
     */
    private String mDuiHuanTypeKey;
    /**
     * Links this line to another line object of the same type; it is only set and read through its
     * own accessor pair.
     */
    private TS34_DeliveryOrderDetailEntity mBigPackEntity;
    /**
     * The four promotion values are plain instance fields, returned exactly as set, null included.
     */
    private String mPromotionContent;
    private String mPromotionEndDateTime;
    private String mPromotionIsEnabled;
    private String mPromotionStartDateTime;

    /**
     * Every new line starts with IsDelete "0", so it is not marked deleted unless a caller changes
     * it.
     */
    public TS34_DeliveryOrderDetailEntity() {
        setIsDelete("0");
    }

    /**
     * Builds a new line from a product: a fresh random UUID as TID, the product's ID, name, unit
     * and spec copied over, Sum and Count set to "0", and Price taken from the product's new
     * price. Promotion ID, order ID, use type key and DuiHuanTypeKey start null for the caller to
     * fill.
     */
    public static TS34_DeliveryOrderDetailEntity getEntity(ProductEntity product){
        TS34_DeliveryOrderDetailEntity newEntity = new TS34_DeliveryOrderDetailEntity();
        newEntity.setIsDelete("0");
        newEntity.setTID(RandomUtils.getRrandomUUID());
        newEntity.setProductID(product.getTID());
        newEntity.setProductName(product.getProductName());
        newEntity.setProductUnit(product.getProductUnit());
        newEntity.setSpec(product.getSpec());
        newEntity.setSum("0");
        newEntity.setCount("0");
        newEntity.setPrice(product.getNewPrice());
        newEntity.setSalePromotionID(null);
        newEntity.setDeliveryOrderID(null);
        newEntity.setUseTypeKey(null);
        newEntity.setDuiHuanTypeKey(null);
        return newEntity;
    }
    public TS34_DeliveryOrderDetailEntity getBigPackEntity() {
        return mBigPackEntity;
    }

    public void setBigPackEntity(TS34_DeliveryOrderDetailEntity mBigPackEntity) {
        this.mBigPackEntity = mBigPackEntity;
    }

    /**
     * Passes the stored Count through NumberUtils.getInt before returning it, while setCount
     * stores the string exactly as given.
     */
    public String getCount() {
        return NumberUtils.getInt(getValue("Count"));
    }

    public void setCount(String count) {
        setValue("Count", count);
    }

    /**
     * Returns "" instead of null, so callers can compare the key without a null check.
     */
    public String getDuiHuanTypeKey() {
        return mDuiHuanTypeKey==null?"":mDuiHuanTypeKey;
    }

    public void setDuiHuanTypeKey(String mDuiHuanTypeKey) {
        this.mDuiHuanTypeKey = mDuiHuanTypeKey;
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getOrderID() {
        return getValue("OrderID");
    }

    public void setOrderID(String orderID) {
        setValue("OrderID", orderID);
    }

    public String getPrice() {
        return getValue("Price");
    }

    public void setPrice(String price) {
        setValue("Price", price);
    }


    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String productName) {
        setValue("ProductName", productName);
    }

    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String productUnit) {
        setValue("ProductUnit", productUnit);
    }

    public String getPromotion_Content() {
        return mPromotionContent;
    }

    public void setPromotion_Content(String mPromotionContent) {
        this.mPromotionContent = mPromotionContent;
    }

    public String getPromotion_EndDateTime() {
        return mPromotionEndDateTime;
    }

    public void setPromotion_EndDateTime(String mPromotionEndDateTime) {
        this.mPromotionEndDateTime = mPromotionEndDateTime;
    }

    public String getPromotion_IsEnabled() {
        return mPromotionIsEnabled;
    }

    public void setPromotion_IsEnabled(String mPromotionIsEnabled) {
        this.mPromotionIsEnabled = mPromotionIsEnabled;
    }

    public String getPromotion_StartDateTime() {
        return mPromotionStartDateTime;
    }

    public void setPromotion_StartDateTime(String mPromotionStartDateTime) {
        this.mPromotionStartDateTime = mPromotionStartDateTime;
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getSalePromotionID() {
        return getValue("SalePromotionID");
    }

    public void setSalePromotionID(String salePromotionID) {
        setValue("SalePromotionID", salePromotionID);
    }

    /**
     * Formats the raw Price string through NumberUtils.getPrice for display; getPrice itself
     * returns the stored value unchanged.
     */
    public String getShowPrice() {
        return NumberUtils.getPrice(getPrice());
    }
    /**
     * Writes the same OrderID key as setOrderID, so getOrderID reads back whichever of the two
     * setters was called last.
     */
    public void setDeliveryOrderID(String deliveryOrderID) {
        setValue("OrderID", deliveryOrderID);
    }

    public String getSort() {
        return getValueNoNull("Sort");
    }

    public void setSort(String sort) {
        setValue("Sort", sort);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public void setSpec(String spec) {
        setValue("Spec", spec);
    }

    /**
     * The getter and setter share the key StockSatus, so renaming it means changing both.
     */
    public String getStockSatus() {
        return getValue("StockSatus");
    }

    public void setStockSatus(String stockSatus) {
        setValue("StockSatus", stockSatus);
    }

    public String getSum() {
        return getValue("Sum");
    }

    public void setSum(String sum) {
        setValue("Sum", sum);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getUseTypeKey() {
        return getValue("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey",value);
    }

    /**
     * No getter for SourceType is defined in this class; the value is only written under that key.
     */
    public void setSourceType(String sourceType) {
        setValue("SourceType",sourceType);
    }

    public static class DAO extends BaseEntityDao2<TS34_DeliveryOrderDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        /**
         * Stamps each item's Sort with its list index as a string, then saves it to
         * TS34_DeliveryOrderDetail; for three items the rows get "0", "1" and "2" in list order.
         * An empty list saves nothing. The first exception from save ends the loop, leaving
         * earlier items saved and later items untouched.
         */
        public void sortSave(List<TS34_DeliveryOrderDetailEntity> items) throws Exception {
            for(int i=0,len=items.size();i<len;i++){
                TS34_DeliveryOrderDetailEntity item = items.get(i);
                item.setSort(String.valueOf(i));
                save(TS34_DeliveryOrderDetailEntity.TABLE_NAME,item);
            }
        }
    }
}
