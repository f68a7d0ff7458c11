/*
 * Wraps one product row as a key-value record on BaseEntity, with getters and setters for columns
 * such as SKU, unit, scale factor, prices and stock status. It also derives effective prices and
 * limits from whether the ProductPrice column is filled. The nested Dao runs product queries for
 * all products, for a customer, or for a warehouse's stock. It picks the SQL resource and the
 * extra join fragment from three things: whether a customer ID is given, whether CM01_LesseeCM
 * enables the RS11 customer-group switch, and whether a final price-group ID is supplied. The map
 * variants index the same rows by SKU, or by SKU plus stock status.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/**
 * Column names are passed as literal strings to BaseEntity's getValue/setValue, so a getter and
 * its setter must use exactly the same spelling. Several columns, such as Batch, Spec, BigSpec and
 * LastSalesPrice, have getters only.
 */
public class ProductV1Entity extends BaseEntity {

    public String getBarCode() {
        return getValueNoNull("BarCode");
    }
    public void setBarCode(String value) {
        setValue("BarCode", value);
    }

    public String getBatch() {
        return getValueNoNull("Batch");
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

    public String getBigCostPrice() {
        return getValueNoNull("BigCostPrice");
    }
    public void setBigCostPrice(String value) {
        setValue("BigCostPrice", value);
    }

    public String getBigMaxPrice() {
        return getValueNoNull("BigMaxPrice");
    }
    public void setBigMaxPrice(String value) {
        setValue("BigMaxPrice", value);
    }

    public String getBigMinPrice() {
        return getValueNoNull("BigMinPrice");
    }
    public void setBigMinPrice(String value) {
        setValue("BigMinPrice", value);
    }

    /** 该客户最近一次的销售价(按客户查询时才有) */
    public String getLastSalesPrice() {
        // Unlike most getters here, this and getBigLastSalesPrice call getValue rather than
        // getValueNoNull, so callers should not assume the same null handling as the other price
        // getters.
        return getValue("LastSalesPrice");
    }

    public String getBigLastSalesPrice() {
        return getValue("BigLastSalesPrice");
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

    public String getBigProductNumber() {
        return getValueNoNull("BigProductNumber");
    }
    public void setBigProductNumber(String value) {
        setValue("BigProductNumber", value);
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

    public String getBigStandardPrice() {
        return getValueNoNull("BigStandardPrice");
    }
    public void setBigStandardPrice(String value) {
            setValue("BigStandardPrice", value);
    }

    public String getCostPrice() { return getValueNoNull("CostPrice"); }
    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }

    public String getMaxPrice() { return getValueNoNull("MaxPrice"); }
    public void setMaxPrice(String value) {
        setValue("MaxPrice", value);
    }

    /**
     * MaxPrice2, MinPrce and MinPrce2 are private and are read only through getNewMaxPrice and
     * getNewMinPrice. Those methods choose between the plain and the "2" columns by whether
     * ProductPrice is filled.
     */
    private String getMaxPrice2() {
        return getValueNoNull("MaxPrice2");
    }

    /**
     * 最小限价
     */
    private String getMinPrce() {
        return getValueNoNull("MinPrce");
    }

    /**
     * 最小限价（ProductPrice 不为空时使用）
     */
    private String getMinPrce2() {
        return getValueNoNull("MinPrce2");
    }

    public String getMinPrice() {
        return getValueNoNull("MinPrice");
    }
    public void setMinPrice(String value) {
        setValue("MinPrice", value);
    }

    /**
     * 获取最新的最高限价
     * ProductPrice 为空时取 MaxPrice，否则取 MaxPrice2
     */
    public String getNewMaxPrice() {
        // Example: with ProductPrice "" and MaxPrice "12.5", the result is
        // NumberFormatUtils.getPrice("12.5"). With ProductPrice "10", MaxPrice2 is formatted
        // instead and MaxPrice is ignored.
        if (TextUtils.isEmpty(getProductPrice())) {
            return NumberFormatUtils.getPrice(getMaxPrice());
        } else {
            return NumberFormatUtils.getPrice(getMaxPrice2());
        }
    }

    /**
     * 获取最新的最低限价
     * ProductPrice 为空时取 MinPrce，否则取 MinPrce2
     */
    public String getNewMinPrice() {
        if (TextUtils.isEmpty(getProductPrice())) {
            return NumberFormatUtils.getPrice(getMinPrce());
        } else {
            return NumberFormatUtils.getPrice(getMinPrce2());
        }
    }

    /**
     * 获取最新的价格
     * ProductPrice 为空时取 StandardPrice，否则取 ProductPrice
     */
    public String getNewPrice() {
        // The same ProductPrice check drives all three getNew methods, so the price and its limits
        // always come from one source set. The standard columns are used when ProductPrice is
        // empty, and ProductPrice with MaxPrice2/MinPrce2 otherwise. Example: ProductPrice "8" and
        // StandardPrice "10" yields getPrice("8").
        if (TextUtils.isEmpty(getProductPrice())) {
            return NumberFormatUtils.getPrice(getStandardPrice());
        } else {
            return NumberFormatUtils.getPrice(getProductPrice());
        }
    }

    public String getProductBelongKey() {
        return getValueNoNull("ProductBelongKey");
    }

    public void setProductBelongKey(String value) {
        setValue("ProductBelongKey", value);
    }

    public String getProductCategoryKey() {
        return getValueNoNull("ProductCategoryKey");
    }

    public void setProductCategoryKey(String value) {
        setValue("ProductCategoryKey", value);
    }

    public String getProductID() {
        // Falls back to the TID column when ProductID is empty or only whitespace, so rows from
        // queries that expose the ID only as TID still return an ID. A non-blank ProductID always
        // wins.
        String pId =  getValueNoNull("ProductID");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(pId)) {
            pId = getValueNoNull("TID");
        }
        return pId;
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

    public String getProductNumber() {
        return getValueNoNull("ProductNumber");
    }
    public void setProductNumber(String value) {
        setValue("ProductNumber", value);
    }

    private String getProductPrice() {
        return getValueNoNull("ProductPrice");
    }

    public String getProductTypeKey() {
        return getValueNoNull("ProductTypeKey");
    }

    public boolean isGiftProductType(){
        // Exact string match against "02", so values such as "2" or " 02" do not count.
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }

    public void setProductTypeKey(String value) {
        setValue("ProductTypeKey", value);
    }

    public String getProductUnit() {
        return getValueNoNull("ProductUnit");
    }
    public void setProductUnit(String value) {
        setValue("ProductUnit", value);
    }

    @Deprecated
    public String getPromotionContent() {
        return getValueNoNull("PromotionContent");
    }

    public void setPromotionContent(String value) {
        setValue("PromotionContent", value);
    }

    public String getSKU() {
        return getValueNoNull("SKU");
    }
    public void setSKU(String value) {
        setValue("SKU", value);
    }

    public String getScaleFactor(){//大单位与小单位的转换因子
        return getValueNoNull("ScaleFactor");
    }
    public void setScaleFactor(String value){
        setValue("ScaleFactor", value);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public String getStandardPrice() { return getValueNoNull("StandardPrice"); }
    public void setStandardPrice(String value) {
        setValue("StandardPrice", value);
    }

    /**
     * 大单位是否要限制最大最小价
     */
    public boolean isEnableBigPriceLimits(){
        // Either limit above zero enables checking; 0 is the fallback passed to Utils.obj2double.
        // Example: BigMaxPrice "0" and BigMinPrice "3" gives true; "0" and "" gives false.
        return Utils.obj2double(getBigMaxPrice(),0)>0 || Utils.obj2double(getBigMinPrice(),0)>0;
    }

    /**
     * 小单位是否要限制最大最小价
     */
    public boolean isEnableSmallPriceLimits(){
        // Reads the raw MaxPrice and MinPrice columns rather than the ProductPrice-dependent
        // getNewMaxPrice/getNewMinPrice values.
        return Utils.obj2double(getMaxPrice(),0)>0 || Utils.obj2double(getMinPrice(),0)>0;
    }

    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }
    public void setStockSatus(String value) {
        setValue("StockSatus", value);
    }

    public static class Dao extends BaseEntityDao<ProductV1Entity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * CM01网络开关为false时无需考虑客户价格分组<br />
         * @param productPriceCustomerGroupIdFinal 为空时使用Rs09中的客户价格分组ID
         */
        @NonNull
        public List<ProductV1Entity> getAllSkuAndProductEntityList(@Nullable String customerId, @Nullable String productPriceCustomerGroupIdFinal) {
            List<ProductV1Entity> list;
            // The branch order matters. A blank customer ID skips every customer and group filter.
            // The RS11 switch is then checked before the group ID is considered, so a supplied
            // group ID is ignored while the switch is off.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
                list = getList(R.string.sql_getProductInfo4all);
                LogEx.d("getAllSkuAndProductEntityList", "customerId=", customerId, "productCustomerGroupIdDownloaded=", productPriceCustomerGroupIdFinal, "size=", list.size());
            }else if(!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()){
                // The customer query takes a format fragment; an empty string adds no join and
                // leaves customerId as the only bound argument.
                list = getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId,""), new String[]{customerId});
                LogEx.d("getAllSkuAndProductEntityList", "NoRs11", "customerId=", customerId, "productCustomerGroupIdDownloaded=", productPriceCustomerGroupIdFinal, "size=", list.size());
            }else if(!TextUtils.isEmptyOrOnlyWhiteSpace(productPriceCustomerGroupIdFinal)){
                // The InnerJoinRs11 fragment, formatted with "MS06.TID", adds the group filter as
                // a second placeholder. The args array must therefore carry customerId followed by
                // the group ID, in that order.
                list = getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId
                                ,TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "MS06.TID"))
                        , new String[]{customerId, productPriceCustomerGroupIdFinal});
                LogEx.d("getAllSkuAndProductEntityList", "UseGroupIdDownloaded", "customerId=", customerId, "productCustomerGroupIdDownloaded=", productPriceCustomerGroupIdFinal, "size=", list.size());
            }else{
                // The Rs09 variant takes the group from local data, so only customerId is bound
                // here. Passing the group ID would not match the fragment's placeholders.
                list = getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId
                                ,TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "MS06.TID"))
                        , new String[]{customerId});
                LogEx.d("getAllSkuAndProductEntityList", "UseLocalCusGroupId", "customerId=", customerId, "productCustomerGroupIdDownloaded=", productPriceCustomerGroupIdFinal, "size=", list.size());
            }
            return list;
        }

        /**
         * CM01网络开关为false时无需考虑客户价格分组
         */
        @NonNull
        public Map<String, ProductV1Entity> getAllSkuAndProductEntityMap() {
            // Empty customer ID and group ID route to the first branch of the list method, i.e.
            // the sql_getProductInfo4all query.
            return getAllSkuAndProductEntityMap("","");
        }

        /**
         * CM01网络开关为false时无需考虑客户价格分组
         */
        @NonNull
        public Map<String, ProductV1Entity> getAllSkuAndProductEntityMap(@Nullable String customerId, @Nullable String productCustomerGroupIdDownloaded) {
            // LinkedHashMap keeps query order. A duplicate SKU replaces the earlier entity's value
            // but keeps that entry's original position.
            Map<String, ProductV1Entity> map = new LinkedHashMap<>();
            for (ProductV1Entity entity : getAllSkuAndProductEntityList(customerId, productCustomerGroupIdDownloaded)) {
                map.put(entity.getSKU(), entity);
            }
            return map;
        }

        /**
         * RS11表对应的网络开关为false时无需考虑客户价格分组<br />
         * @param productPriceCustomerGroupIdFinal 为空时使用Rs09中的客户价格分组ID<br />
         */
        @NonNull
        public List<ProductV1Entity> getStockProductInfoList(@NonNull String warehouseId, @Nullable String productPriceCustomerGroupIdFinal) {
            // Null is turned into a non-null string before binding, as the query always binds
            // warehouseId.
            warehouseId = TextUtils.valueOfNoNull(warehouseId);
            if(!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()){
                return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo,"")
                        ,new String[]{warehouseId});
            }else if(!TextUtils.isEmptyOrOnlyWhiteSpace(productPriceCustomerGroupIdFinal)){
                // Same fragments as the customer query, but joined on "Product.SKU" instead of
                // "MS06.TID", because this query names the product column differently. Warehouse
                // ID is bound first, then the group ID.
                return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo
                                ,TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "Product.SKU"))
                        ,new String[]{warehouseId,productPriceCustomerGroupIdFinal});
            }else{
                return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo
                                ,TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "Product.SKU"))
                        ,new String[]{warehouseId});
            }
        }

        @NonNull
        public Map<String, ProductV1Entity> getStockProductInfoMap(@NonNull String warehouseId, @Nullable String productPriceCustomerGroupIdFinal) {
            Map<String, ProductV1Entity> map = new LinkedHashMap<>();
            for (ProductV1Entity entity : getStockProductInfoList(warehouseId, productPriceCustomerGroupIdFinal)) {
                // The key is SKU concatenated with stock status, so one SKU can appear once per
                // status. Example: SKU "P01" with StockSatus "N" gives key "P01N".
                map.put(entity.getSKU()+entity.getStockSatus(), entity);
            }
            return map;
        }
    }
}
