/*
 * Row entity for the TS34_DeliveryOrderDetail table. Most properties live in the BaseEntity value
 * map under column-named keys. The big-pack link, DuiHuanTypeKey and the four promotion values are
 * plain Java fields on the object instead. getEntity builds a new detail line from a
 * ProductEntity, and the nested DAO saves a list either as it is or after numbering each item's
 * Sort by its list position.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v002v.entity.ProductEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class DeliveryOrderDetailEntity_TS34 extends BaseEntity{
    public static final String TABLE_NAME = "TS34_DeliveryOrderDetail";
    /**
     * Another detail line linked to this one. This class only stores and returns it.
     */
    private DeliveryOrderDetailEntity_TS34 mBigPackEntity;
    /**
     * Kept outside the value map; getDuiHuanTypeKey turns null into an empty string.
     */
    private String mDuiHuanTypeKey;


    /**
     * The promotion values below are plain fields, not map values, and their getters return null
     * until a setter has run.
     */
    private String mPromotionContent;
    private String mPromotionEndDateTime;
    private String mPromotionIsEnabled;
    private String mPromotionStartDateTime;

    public DeliveryOrderDetailEntity_TS34(){
        // Every instance starts with IsDelete "0", including those built by getEntity.
        setIsDelete("0");
    }


    public static DeliveryOrderDetailEntity_TS34 getEntity(ProductEntity productEntity) {
        DeliveryOrderDetailEntity_TS34 entity = new DeliveryOrderDetailEntity_TS34();
        entity.setIsDelete("0");
        // Each line built from a product gets a fresh random UUID as its TID.
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setProductID(productEntity.getTID());
        entity.setProductName(productEntity.getProductName());
        entity.setProductUnit(productEntity.getProductUnit());
        entity.setSpec(productEntity.getSpec());
        entity.setSum("0");
        entity.setCount("0");
        // Price comes from the product's getNewPrice, while Count and Sum start at "0".
        entity.setPrice(productEntity.getNewPrice());
        entity.setSalePromotionID("");
        // setDeliveryOrderID writes the OrderID key, so this empties the same value that
        // setOrderID sets.
        entity.setDeliveryOrderID("");
        entity.setUseTypeKey("");
        entity.setDuiHuanTypeKey("");
        return entity;
    }

    public DeliveryOrderDetailEntity_TS34 getBigPackEntity() {
        return mBigPackEntity;
    }

    public void setBigPackEntity(DeliveryOrderDetailEntity_TS34 bigPackEntity) {
        mBigPackEntity = bigPackEntity;
    }

    public String getCount() {
        // Count is passed through NumberUtils.getInt before it is returned, not handed back as the
        // raw stored text.
        return NumberUtils.getInt(getValue("Count"));
    }

    public void setCount(String count) {
        setValue("Count", count);
    }

    public String getDuiHuanTypeKey() {
        return mDuiHuanTypeKey == null ? "":mDuiHuanTypeKey;
    }

    public void setDuiHuanTypeKey(String duiHuanTypeKey) {
        mDuiHuanTypeKey = duiHuanTypeKey;
    }

    public static class DAO extends BaseEntityDao<DeliveryOrderDetailEntity_TS34> {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Sets Sort to each item's zero-based index before saving it, so the third item gets Sort
         * "2". Items are saved one at a time, so if one save throws, the items before it have
         * already been passed to save.
         */
        public void sortSave(List<DeliveryOrderDetailEntity_TS34> data) throws Exception {
            int count = data.size();
            for (int index = 0; index < count; index++) {
                DeliveryOrderDetailEntity_TS34 item = data.get(index);
                item.setSort(String.valueOf(index));
                save(TABLE_NAME, item);
            }
        }
        public void save(List<DeliveryOrderDetailEntity_TS34> data) throws Exception {
            save(TABLE_NAME, data);
        }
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

    public void setPromotion_Content(String content) {
        mPromotionContent = content;
    }

    public String getPromotion_EndDateTime() {
        return mPromotionEndDateTime;
    }

    public void setPromotion_EndDateTime(String endDateTime) {
        mPromotionEndDateTime = endDateTime;
    }

    public String getPromotion_IsEnabled() {
        return mPromotionIsEnabled;
    }

    public void setPromotion_IsEnabled(String isEnabled) {
        mPromotionIsEnabled = isEnabled;
    }

    public String getPromotion_StartDateTime() {
        return mPromotionStartDateTime;
    }

    public void setPromotion_StartDateTime(String startDateTime) {
        mPromotionStartDateTime = startDateTime;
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



    public String getShowPrice() {
        // Formats the stored Price through NumberUtils.getPrice for display and leaves the stored
        // value as it is.
        return NumberUtils.getPrice(getPrice());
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
     * StockSatus is spelled this way in both the method names and the stored key, so any caller or
     * column must use the same spelling.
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

    public void setUseTypeKey(String useTypeKey) {
        setValue("UseTypeKey", useTypeKey);
    }

    /**
     * Writes the same OrderID key as setOrderID, so both setters change one value.
     */
    public void setDeliveryOrderID(String orderID) {
        setValue("OrderID",orderID);
    }

}
