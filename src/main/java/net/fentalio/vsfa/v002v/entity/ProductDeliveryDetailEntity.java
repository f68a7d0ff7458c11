/*
 * Holds one delivery line item, carrying small-unit and big-unit details such as barcode, batch,
 * price, counts and unit, plus a nested DAO that loads these rows. Most properties are kept in
 * BaseEntity's keyed value store under the column name shown in each accessor. The product type
 * key and the four promotion fields are ordinary Java fields and never go through setValue. The
 * DAO runs SQL held in string resources, keyed by delivery order ID or customer ID, and can index
 * a customer's stock rows by product.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class ProductDeliveryDetailEntity extends BaseEntity
{
    public String getBarcode(){return  getValueNoNull("BarCode");}
    public void setBarcode(String barcode){setValue("BarCode", barcode);}

    public String getBatch(){return getValueNoNull("Batch");}
    public void setBatch(String batch){setValue("Batch", batch);}

    public String getBigBarCode(){return getValueNoNull("BigBarCode");}
    public void setBigBarCode(String bigBarCode){setValue("BigBarCode", bigBarCode);}

    public String getBigBatch(){return getValueNoNull("BigBatch");}
    public void setBigBatch(String bigBatch){setValue("BigBatch", bigBatch);}

    public String getBigCostPrice(){return getValueNoNull("BigCostPrice");}
    public void setBigCostPrice(String bigCostPrice){setValue("BigCostPrice", bigCostPrice);}

    /**
     * Counts are read with getValue rather than getValueNoNull, unlike most text fields, so do not
     * assume they share the same empty-value handling.
     */
    public String getBigDeliveryCount(){return getValue("BigDeliveryCount");}
    public void setBigDeliveryCount(String bigDeliveryCount){setValue("BigDeliveryCount", bigDeliveryCount);}

    public String getBigPlanDeliveryCount(){return getValue("BigPlanDeliveryCount");}
    public void setBigPlanDeliveryCount(String bigPlanDeliveryCount){setValue("BigPlanDeliveryCount", bigPlanDeliveryCount);}

    public String getBigProductID(){return getValueNoNull("BigProductID");}
    public void setBigProductID(String bigProductId){setValue("BigProductID", bigProductId);}

    public String getBigProductName(){return getValueNoNull("BigProductName");}
    public void setBigProductName(String bigProductName){setValue("BigProductName", bigProductName);}

    public String getBigProductPrice(){return getValueNoNull("BigProductPrice");}
    public void setBigProductPrice(String bigProductPrice){setValue("BigProductPrice", bigProductPrice);}

    public String getBigProductUnit(){return getValueNoNull("BigProductUnit");}
    public void setBigProductUnit(String bigProductUnit){setValue("BigProductUnit", bigProductUnit);}

    public String getBigSpec(){return getValueNoNull("BigSpec");}
    public void setBigSpec(String bigSpec){setValue("BigSpec", bigSpec);}

    public String getCostPrice(){return getValueNoNull("CostPrice");}
    public void setCostPrice(String costPrice){setValue("CostPrice", costPrice);}

    public String getDeliveryCount(){return getValue("DeliveryCount");}
    public void setDeliveryCount(String deliveryCount){setValue("DeliveryCount", deliveryCount);}

    public String getPlanDeliveryCount(){return getValue("PlanDeliveryCount");}
    public void setPlanDeliveryCount(String planDeliveryCount){setValue("PlanDeliveryCount", planDeliveryCount);}

    public String getProductID(){return getValueNoNull("ProductID");}
    public void setProductID(String productId){setValue("ProductID", productId);}

    public String getProductName(){return getValueNoNull("ProductName");}
    public void setProductName(String productName){setValue("ProductName", productName);}

    public String getProductPrice(){return getValueNoNull("ProductPrice");}
    public void setProductPrice(String productPrice){setValue("ProductPrice", productPrice);}

    /**
     * Held in a plain field, not the value store, so it is only set in memory by callers and is
     * never filled by getValue.
     */
    private String ProductTypeKey;
    public String getProductTypeKey(){return ProductTypeKey;}
    public void setProductTypeKey(String productTypeKey){ProductTypeKey = productTypeKey;}

    public String getProductUnit(){return getValueNoNull("ProductUnit");}
    public void setProductUnit(String productUnit){setValue("ProductUnit", productUnit);}

    /**
     * The promotion fields are likewise plain fields outside the value store, set only in memory.
     */
    private String mPromotionContent;
    public String getPromotion_Content() {return mPromotionContent;}
    public void setPromotion_Content(String promotionContent) {mPromotionContent = promotionContent;}

    private String mPromotionEndDateTime;
    public String getPromotion_EndDateTime() {return mPromotionEndDateTime;}
    public void setPromotion_EndDateTime(String promotionEndDateTime) {mPromotionEndDateTime = promotionEndDateTime;}

    private String mPromotionIsEnabled;
    public String getPromotion_IsEnabled() {return mPromotionIsEnabled;}
    public void setPromotion_IsEnabled(String promotionIsEnabled) {mPromotionIsEnabled = promotionIsEnabled;}

    private String mPromotionStartDateTime;
    public String getPromotion_StartDateTime() {return mPromotionStartDateTime;}
    public void setPromotion_StartDateTime(String promotionStartDateTime) {mPromotionStartDateTime = promotionStartDateTime;}

    /**
     * Read-only here: there is no setter, so Remark is written only through setValue under the
     * "Remark" column.
     */
    public String getRemark(){return  getValueNoNull("Remark");}

    /**
     * Also read with getValue rather than getValueNoNull, like the count fields.
     */
    public String getScaleFactor(){return getValue("ScaleFactor");}
    public void setScaleFactor(String scaleFactor){setValue("ScaleFactor", scaleFactor);}

    public String getSpec(){return getValueNoNull("Spec");}
    public void setSpec(String spec){setValue("Spec", spec);}

    public String getStockStatus(){return getValueNoNull("StockStatus");}
    public void setStockStatus(String stockStatus){setValue("StockStatus", stockStatus);}

    public String getUseTypeKey(){return getValueNoNull("UseTypeKey");}
    public void setUseTypeKey(String useTypeKey){setValue("UseTypeKey", useTypeKey);}

    /**
     * Every query maps result rows onto ProductDeliveryDetailEntity through the BaseEntityDao list
     * helpers.
     */
    public static class DAO extends BaseEntityDao<ProductDeliveryDetailEntity>{
        public DAO(Context context) {
            super(context);
        }

        public List<ProductDeliveryDetailEntity> getDeliveryOrderDetails(String deliveryOrderID)
        {
            return this.getList(R.string.sql_get_delivery_order_details, deliveryOrderID);
        }

        /**
         * Uses a different SQL resource and passes the order ID in an explicit String array
         * through getListByArgs instead of the varargs getList.
         */
        public List<ProductDeliveryDetailEntity> getDeliveryOrderDetails_MPU(String deliveryOrderID)
        {
            return this.getListByArgs(R.string.sql_get_delivery_order_details_mpu, new String[]{deliveryOrderID});
        }

        public List<ProductDeliveryDetailEntity> getCustomerStockProductList(String customerID) {
            return this.getList(R.string.get_customer_stock_product, customerID);
        }
        /**
         * Indexes the customer's stock rows by product ID plus "01", the same ID-plus-price-group
         * concatenation PriceManager uses for its map keys. If several rows share a product ID,
         * the last one wins, and an empty list gives an empty map.
         */
        public Map<String,ProductDeliveryDetailEntity> getCustomerStockProductMap(String customerID) {
            List<ProductDeliveryDetailEntity> list=getCustomerStockProductList(customerID);
            Map<String,ProductDeliveryDetailEntity> map=new HashMap<>();
            for (ProductDeliveryDetailEntity d:list){
                map.put(d.getProductID()+"01",d);
            }
            return map;
        }

        @Nullable
        public ProductDeliveryDetailEntity getEmptyProduct(String customerID, String emptyType)
        {
            // The query takes the customer ID and the configured language code. Only the first row
            // is used, and its stock status is overwritten with emptyType before it is returned.
            List<ProductDeliveryDetailEntity> list = getList(R.string.sql_get_empty_product, customerID, VSfaConfig.getLanguageCode());
            if(list.isEmpty())
            {
                // No matching row gives null rather than an empty entity, so callers must check
                // the result.
                return null;
            }
            ProductDeliveryDetailEntity item = list.get(0);
            item.setStockStatus(emptyType);
            return item;
        }
    }
}
