/*
 * Carries one product line of a delivery document, with product, big-unit, price, batch, barcode
 * and stock-status columns stored by name in BaseEntity's value map. Most getters use
 * getValueNoNull, which per the getBatch note yields an empty string on failure. The count and
 * ScaleFactor getters use getValue and may hand back null. ProductTypeKey and the four promotion
 * values are ordinary Java fields, kept outside that map. The nested DAO loads lines for a
 * customer's stock, for a delivery order, or a single empty product, all through SQL held in
 * string resources.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class ProductDeliveryDetailEntity extends BaseEntity {
    //region get/set
    /*注：发货单属性Set/Get函数，一般要么全都指定别名，要么全都不指定别名，混合使用时比较容易引起错误*/
    public String getBarcode() {
        return getValueNoNull("BarCode");
    }
    public void setBarcode(String value) {
        setValue("BarCode", value);
    }

    /**
     * @see BaseEntity
     * @return 失败返回空字符，成功返回指定属性的值
     */
    public String getBatch() {
        return getValueNoNull("Batch");
    }
    /**
     * @see BaseEntity
     * @param value 设置BaseEntity中指定属性的值
     */
    public void setBatch(String value) {
        setValue("Batch", value);
    }
    public String getBigBarCode() {
        return getValueNoNull("BigBarCode");
    }
    public void setBigBarCode(String value) {
        setValue("BigBarCode", value);
    }
    public String getBigBatch() {
        return getValueNoNull("BigBatch");
    }
    public void setBigBatch(String value) {
        setValue("BigBatch", value);
    }
    public String getBigCostPrice() {
        return getValueNoNull("BigCostPrice");
    }
    public void setBigCostPrice(String value) {
        setValue("BigCostPrice", value);
    }
    public String getBigDeliveryCount() {
        // The count getters use getValue rather than getValueNoNull, so an absent count can come
        // back null; check before parsing it as a number.
        return getValue("BigDeliveryCount");
    }
    public void setBigDeliveryCount(String value) {
        setValue("BigDeliveryCount", value);
    }
    public String getBigPlanDeliveryCount() {
        return getValue("BigPlanDeliveryCount");
    }
    public void setBigPlanDeliveryCount(String value) {
        setValue("BigPlanDeliveryCount", value);
    }
    public String getBigProductID() {
        return getValueNoNull("BigProductID");
    }
    public void setBigProductID(String value) {
        setValue("BigProductID", value);
    }
    public String getBigProductName() {
        return getValueNoNull("BigProductName");
    }
    public void setBigProductName(String value) {
        setValue("BigProductName", value);
    }
    public String getBigProductPrice() {
        return getValueNoNull("BigProductPrice");
    }
    public void setBigProductPrice(String value) {
        setValue("BigProductPrice", value);
    }
    public String getBigProductUnit() {
        return getValueNoNull("BigProductUnit");
    }
    public void setBigProductUnit(String value) {
        setValue("BigProductUnit", value);
    }
    public String getBigSpec() {
        return getValueNoNull("BigSpec");
    }
    public void setBigSpec(String value) {
        setValue("BigSpec", value);
    }
    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }
    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }
    public String getDeliveryCount() {
        return getValue("DeliveryCount");
    }
    public void setDeliveryCount(String value) {
        setValue("DeliveryCount", value);
    }
    public String getPlanDeliveryCount() {
        return getValue("PlanDeliveryCount");
    }
    public void setPlanDeliveryCount(String value) {
        setValue("PlanDeliveryCount", value);
    }
    public String getProductID() {
        return getValueNoNull("ProductID");
    }
    public void setProductID(String value) {
        setValue("ProductID", value);
    }
    public String getProductName() {
        return getValueNoNull("ProductName");
    }
    public void setProductName(String value) {
        setValue("ProductName", value);
    }
    public String getProductPrice() {
        return getValueNoNull("ProductPrice");
    }
    public void setProductPrice(String value) {
        setValue("ProductPrice", value);
    }

    /**
     * This value is held as a plain field, not through setValue, so it lives outside the value map
     * that the other accessors share.
     */
    private String ProductTypeKey;

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }
    public void setProductUnit(String value) {
        setValue("ProductUnit", value);
    }

    /**促销发货单数据项*/
    private String mPromotionContent;
    /**
     * The promotion getters and setters work on private fields only, so these values stay on this
     * object and are not read from or written to BaseEntity's map.
     */
    public String getPromotion_Content() {return mPromotionContent;}
    public void setPromotion_Content(String value) {mPromotionContent = value;}

    private String mPromotionEndDateTime;
    public String getPromotion_EndDateTime() {return mPromotionEndDateTime;}
    public void setPromotion_EndDateTime(String value) {mPromotionEndDateTime = value;}

    private String mPromotionStartDateTime;
    public String getPromotion_StartDateTime() {return mPromotionStartDateTime;}
    public void setPromotion_StartDateTime(String value) {mPromotionStartDateTime = value;}

    private String mPromotionIsEnabled;
    public String getPromotion_IsEnabled() {return mPromotionIsEnabled;}
    public void setPromotion_IsEnabled(String value) {mPromotionIsEnabled = value;}

    public String getRemark() {
        // Remark uses getValueNoNull, so a line without a remark returns an empty string.
        return getValueNoNull("Remark");
    }
    public String getScaleFactor() {
        // Like the counts, ScaleFactor uses getValue and may be null when the column is absent.
        return getValue("ScaleFactor");
    }
    public void setScaleFactor(String value) {
        setValue("ScaleFactor", value);
    }
    public String getSpec() {
        return getValueNoNull("Spec");
    }
    public void setSpec(String value) {
        setValue("Spec", value);
    }

    /**商品库存状态*/
    public String getStockStatus() {
        // getEmptyProduct overwrites this value with the caller's stockStatus after loading the
        // row.
        return getValueNoNull("StockStatus");
    }
    public void setStockStatus(String value) {
        setValue("StockStatus", value);
    }
    public String getUseTypeKey() {
        return getValueNoNull("UseTypeKey");
    }
    public void setUseTypeKey(String value) {
        setValue("UseTypeKey", value);
    }
    //endregion

    public static class DAO extends BaseEntityDao<ProductDeliveryDetailEntity> {
        public DAO(Context context) {
            super(context);
        }

        public List<ProductDeliveryDetailEntity> getCustomerStockProductList(String customerID) {
            return getList(R.string.get_customer_stock_product, new Object[]{customerID});
        }

        public Map<String, ProductDeliveryDetailEntity> getCustomerStockProductMap(String customerID) {
            // The map is built from getCustomerStockProductList, so it reflects the same query.
            List<ProductDeliveryDetailEntity> productList = getCustomerStockProductList(customerID);
            Map<String, ProductDeliveryDetailEntity> result = new HashMap<>();
            for(ProductDeliveryDetailEntity product:productList) {
                // The key is ProductID plus "01": product P100 gives key P10001. If two rows share
                // a ProductID, the later row replaces the earlier one in the map, and an empty
                // ProductID gives key "01".
                result.put(product.getProductID() + "01", product);//key使用 ProductID + UseTypeKey，这里UseTypeKey固定为01
            }
            return result;
        }

        public List<ProductDeliveryDetailEntity> getDeliveryOrderDetails(String deliveryOrderID) {
            return getList(R.string.sql_get_delivery_order_details, new Object[]{deliveryOrderID});
        }

        public List<ProductDeliveryDetailEntity> getDeliveryOrderDetails_MPU(String deliveryOrderID) {
            // This variant uses a different SQL resource and calls getListByArgs with a String
            // array, rather than getList with an Object array.
            return getListByArgs(R.string.sql_get_delivery_order_details_mpu, new String[]{deliveryOrderID});
        }

        @Nullable
        public ProductDeliveryDetailEntity getEmptyProduct(String customerID, String stockStatus) {
            // The query arguments are the customer ID and the current language code from
            // VSfaConfig, in that order.
            List<ProductDeliveryDetailEntity> result = getList(R.string.sql_get_empty_product,
                    new Object[]{customerID, VSfaConfig.getLanguageCode()});
            // Returns null when nothing matches, as the Nullable annotation warns; otherwise only
            // the first row is used.
            if(result.isEmpty()) {
                return null;
            } else {
                ProductDeliveryDetailEntity productDeliveryDetailEntity = result.get(0);
                // The stock status is set on the returned row itself, so the caller's value
                // replaces whatever the query loaded.
                productDeliveryDetailEntity.setStockStatus(stockStatus);
                return productDeliveryDetailEntity;
            }
        }
    }
}
