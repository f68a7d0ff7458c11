/*
 * Maps one product row onto named columns of the BaseEntity value store, with a nested Dao that
 * loads these rows through SQL kept in string resources. Each getter and setter reads or writes a
 * single column key through getValue or getValueNoNull and setValue. The Dao chooses among query
 * templates based on two things: whether the lessee setting for customer-group product limits is
 * on, and whether a sub trade ID is given. Its map methods build lookups keyed by product ID
 * joined with stock status.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Declares no fields of its own, since every value lives in the column map kept by BaseEntity.
 * Each accessor's key string must therefore match the column name the loading query returns.
 */
public class StockProductEntity extends BaseEntity
{

    public String getBarCode() {return getValue("BarCode");}
    public void setBarCode(String barCode) {setValue("BarCode",barCode);}//条码


    public String getBatch() {return getValue("Batch");}//批次

    public String getBigBarCode() {return getValue("BigBarCode");}
    public void setBigBarCode(String bigBarCode) {setValue("BigBarCode",bigBarCode);}//大包装条码

    public String getBigBatch(){
        return getValue("BigBatch");
    }
    public String getBigCostPrice() {return getValue("BigCostPrice");}
    public void setBigCostPrice(String bigCostPrice) {setValue("BigCostPrice",bigCostPrice);}

    public String getBigMaxPrice() {return getValue("BigMaxPrice");}
    public void setBigMaxPrice(String bigMaxPrice) {setValue("BigMaxPrice",bigMaxPrice);}

    public String getBigMinPrice() {return getValue("BigMinPrice");}
    public void setBigMinPrice(String bigMinPrice) {setValue("BigMinPrice",bigMinPrice);}

    public String getBigProductCount() {return getValue("BigProductCount");}
    public void setBigProductCount(String bigProductCount) {setValue("BigProductCount",bigProductCount);}

    public String getBigProductID() {return getValue("BigProductID");}
    public void setBigProductID(String bigProductID) {setValue("BigProductID",bigProductID);}

    public String getBigProductName() {return getValue("BigProductName");}
    public void setBigProductName(String bigProductName) {setValue("BigProductName",bigProductName);}

    /**
     * Read through getValueNoNull, like ProductNumber, the promotion fields, SKU, Spec and
     * StockSatus. All other getters here use getValue.
     */
    public String getBigProductNumber() {return getValueNoNull("BigProductNumber");}
    public void setBigProductNumber(String bigProductNumber) {setValue("BigProductNumber",bigProductNumber);}

    public String getBigProductUnit() {return getValue("BigProductUnit");}
    public void setBigProductUnit(String bigProductUnit) {setValue("BigProductUnit",bigProductUnit);}

    public String getBigSpec() {return getValue("BigSpec");}

    public String getBigStandardPrice() {return getValue("BigStandardPrice");}
    public void setBigStandardPrice(String bigStandardPrice) {setValue("BigStandardPrice",bigStandardPrice);}

    public String getCostPrice() {return getValue("CostPrice");} // 成本价,进货价
    public void setCostPrice(String costPrice) {setValue("CostPrice",costPrice);}

    public String getMaxPrice() {return getValue("MaxPrice");} // 最高售价
    public void setMaxPrice(String maxPrice) {setValue("MaxPrice",maxPrice);}

    public String getMinPrice() {return getValue("MinPrice");} // 最低售价
    public void setMinPrice(String minPrice) {setValue("MinPrice",minPrice);}

    public String getProductBelongKey() {return getValue("ProductBelongKey");}
    public void setProductBelongKey(String productBelongKey) {setValue("ProductBelongKey",productBelongKey);}

    public String getProductCategoryKey() {return getValue("ProductCategoryKey");}
    public void setProductCategoryKey(String productCategoryKey) {setValue("ProductCategoryKey",productCategoryKey);}

    public String getProductCount() {return getValue("ProductCount");}  // 单位数量
    public void setProductCount(String productCount) {setValue("ProductCount",productCount);}

    public String getProductID() {return getValue("ProductID");}
    public void setProductID(String productID) {setValue("ProductID",productID);}

    public String getProductName() {return getValue("ProductName");}
    public void setProductName(String productName) {setValue("ProductName",productName);}

    public String getProductNumber() {return getValueNoNull("ProductNumber");} // 数量
    public void setProductNumber(String productNumber) {setValue("ProductNumber",productNumber);}

    public String getProductTypeKey() {return getValue("ProductTypeKey");}
    public void setProductTypeKey(String productTypeKey) {setValue("ProductTypeKey",productTypeKey);}

    public String getProductUnit() {return getValue("ProductUnit");}
    public void setProductUnit(String productUnit) {setValue("ProductUnit",productUnit);}

    /**
     * The promotion accessors map to the bare columns Content, EndDateTime, IsEnabled and
     * StartDateTime, with no Promotion prefix, so queries must return those exact names.
     */
    public String getPromotion_Content() {return getValueNoNull("Content");}
    public void setPromotion_Content(String promotion_Content) {setValue("Content",promotion_Content);}

    public String getPromotion_EndDateTime() {return getValueNoNull("EndDateTime");}
    public void setPromotion_EndDateTime(String promotion_EndDateTime) {setValue("EndDateTime",promotion_EndDateTime);}

    public String getPromotion_IsEnabled() {return getValueNoNull("IsEnabled");}
    public void setPromotion_IsEnabled(String promotion_IsEnabled) {setValue("IsEnabled",promotion_IsEnabled);}

    public String getPromotion_StartDateTime() {return getValueNoNull("StartDateTime");}
    public void setPromotion_StartDateTime(String promotion_StartDateTime) {setValue("StartDateTime",promotion_StartDateTime);}

    public String getSKU() {return getValueNoNull("SKU");}
    public void setSKU(String SKU) {setValue("SKU",SKU);}

    public String getScaleFactor() {return getValue("ScaleFactor");} // 转换系数
    public void setScaleFactor(String scaleFactor) {setValue("ScaleFactor",scaleFactor);}


    public String getSpec(){ return getValueNoNull("Spec");}
    public void setSpec(String value) { setValue("Spec",value); }
    public String getStandardPrice(){ return getValue("StandardPrice");}
    public void setStandardPrice(String value) { setValue("StandardPrice",value); }


    /**
     * Getter and setter must share this exact key, because the Dao's map keys and isGood both read
     * it through this getter.
     */
    public String getStockSatus() {return getValueNoNull("StockSatus");}

    public void setStockSatus(String StockSatus) {setValue("StockSatus",StockSatus);}


    //非实体方法
    public boolean isGood(){return "01".equals(getStockSatus());}


    /**
     * Each query method builds its SQL from string resources and returns entities through
     * BaseEntityDao. No method keeps results between calls.
     */
    public static class Dao extends BaseEntityDao<StockProductEntity>{


        public Dao(Context context) {super(context);}


        @Deprecated
        @NonNull
        public List<StockProductEntity> getAllSaleProductList() { return getList(R.string.get_all_product); }
        /**
         * 获取车辆和仓库的商品列表， 只会去取商品表
         * 
         * */
        @Deprecated
        public List<StockProductEntity> getAllSaleProductList(@NonNull String customerID, @Nullable String merchandiserSubTradeID) { 
            // With customer-group limits off, the template's placeholder is filled with an empty
            // string, so no extra fragment is added and only customerID is bound.
            if(!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()){
                return getListByArgs(TextUtils.getString(R.string.sql_getAllProductForCustomer, ""), customerID);
            }else{
                // A non-blank sub trade ID selects the Rs11 fragment, formatted with Product.SKU,
                // and binds merchandiserSubTradeID as the second argument.
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(merchandiserSubTradeID)) {
                    return getListByArgs(TextUtils.getString(R.string.sql_getAllProductForCustomer,
                            TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "Product.SKU")), customerID, merchandiserSubTradeID);
                } else {
                    // A blank or null sub trade ID uses the Rs11-and-Rs09 fragment instead,
                    // binding only customerID.
                    return getListByArgs(TextUtils.getString(R.string.sql_getAllProductForCustomer,
                            TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "Product.SKU")), customerID);
                }
            }
        }
        @Deprecated
        public List<StockProductEntity> getAllSaleProductListForCustomer(@NonNull String customerID, @Nullable String merchandiserSubTradeID) {
            // Same three-way choice as getAllSaleProductList, but this template binds the current
            // database-format time as its second argument and formats its fragments with MS06.TID.
            if(!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()){
                return getListByArgs(TextUtils.getString(R.string.sql_getAllSaleProductListForCustomer, ""), customerID
                        ,VSfaInnerClock.getCurrentDateTime4DB()
                );
            }else{
                if(!TextUtils.isEmptyOrOnlyWhiteSpace(merchandiserSubTradeID)) {
                    String part = TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "MS06.TID");
                            // Here ?2 is already taken by the current time, so the fragment's ?2
                            // is renumbered to ?3. The bound order becomes customerID (?1), time
                            // (?2), merchandiserSubTradeID (?3). Without this step the sub trade
                            // filter would be compared against the time value.
                            part = part.replace("?2","?3");
                    return getListByArgs(TextUtils.getString(R.string.sql_getAllSaleProductListForCustomer,part), customerID
                            ,VSfaInnerClock.getCurrentDateTime4DB()
                            ,merchandiserSubTradeID
                    );
                } else {
                    return getListByArgs(TextUtils.getString(R.string.sql_getAllSaleProductListForCustomer,
                            TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "MS06.TID")), customerID
                            ,VSfaInnerClock.getCurrentDateTime4DB()
                    );
                }
            }
        }

        //键为 商品ID + 库存状态
        @Deprecated
        public Map<String,StockProductEntity> getVehicleStockProductMap(){
            // LinkedHashMap keeps rows in query order. A later row with the same key replaces the
            // earlier value but keeps the first row's position.
            LinkedHashMap<String, StockProductEntity> stockProductList = new LinkedHashMap<>();
            for (StockProductEntity item : getList(R.string.sql_get_vechile_stock)){
                // Key example: product ID P7 with status 01 gives key P701, so one product can
                // appear once per stock status.
                stockProductList.put(item.getProductID()+ item.getStockSatus(),item);
            }
            return stockProductList;
        }
        /** 车仓库存中该客户可销售的商品(开启客户组商品限定时只留客户可售的), 键为 商品ID + 库存状态 */
        @Deprecated
        public Map<String,StockProductEntity> getVehicleStockProductMapForCustomer(@NonNull String customerID){
            Map<String,StockProductEntity> stockProductMap = getVehicleStockProductMap();
            // With customer-group limits off, the whole vehicle stock map is returned unfiltered.
            if(!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()) return stockProductMap;
            java.util.Set<String> saleProductIds = new java.util.HashSet<>();
            // Passes null for the sub trade ID, so only customerID selects the sale list. Only
            // product IDs are collected; stock status plays no part in the filter.
            for (StockProductEntity item : getAllSaleProductList(customerID, null)) saleProductIds.add(item.getProductID());
            // Removing through the values view deletes whole entries from the map. This drops
            // every status entry of a product absent from the customer's sale list.
            stockProductMap.values().removeIf(item -> !saleProductIds.contains(item.getProductID()));
            return stockProductMap;
        }
        /**
         * Requires a last login entity to exist, since the favorite query binds its account ID.
         */
        @Deprecated
        public List<StockProductEntity> getAllFavoriteProductList() { return getList(R.string.sql_get_all_favorite_product, VSfaConfig.getLastLoginEntity().getAccountID()); }
        @Deprecated
        public List<StockProductEntity> getAllNotFavoriteProductList() { return getList(R.string.sql_get_all_not_favorite_product); }

    }

}
