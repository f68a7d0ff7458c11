/*
 * Product records are held as string fields in BaseEntity's key-value storage, each reached
 * through getters and setters keyed by its column name, with a parallel set of Big-prefixed price,
 * id, name, unit and spec fields. The nested Dao builds product lists by picking among SQL string
 * resources. Which query it uses depends on whether a customer id is given, whether the lessee's
 * RS11 product/customer-group setting is enabled, and whether a customer group is given. Its map
 * methods index those lists by SKU, or by SKU plus stock status, in the order the query returns
 * the rows.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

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
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Every field is read and written as a String, so any numeric handling of prices or ScaleFactor is
 * left to callers. Name, number, unit, spec, promotion and stock-status getters go through
 * getValueNoNull, while the others use getValue.
 */
public class ProductEntity extends BaseEntity {
    public String getBarCode() {
        return getValue("BarCode");
    }

    public void setBarCode(String value) {
        setValue("BarCode", value);
    }

    /**
     * Batch has only a getter here, as do BigBatch, BigSpec and Spec, so this class cannot set
     * those four fields.
     */
    public String getBatch() {
        return getValue("Batch");
    }

    public String getBigBarCode() {
        return getValue("BigBarCode");
    }

    public void setBigBarCode(String value) {
        setValue("BigBarCode", value);
    }

    public String getBigBatch() {
        return getValue("BigBatch");
    }

    public String getBigCostPrice() {
        return getValue("BigCostPrice");
    }

    public void setBigCostPrice(String value) {
        setValue("BigCostPrice", value);
    }

    public String getBigLastSalesPrice() {
        return getValue("BigLastSalesPrice");
    }

    public void setBigLastSalesPrice(String value) {
        setValue("BigLastSalesPrice", value);
    }

    public String getBigMaxPrice() {
        return getValue("BigMaxPrice");
    }

    public void setBigMaxPrice(String value) {
        setValue("BigMaxPrice", value);
    }

    public String getBigMinPrice() {
        return getValue("BigMinPrice");
    }

    public void setBigMinPrice(String value) {
        setValue("BigMinPrice", value);
    }

    public String getBigProductID() {
        return getValue("BigProductID");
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
        return getValue("BigProductNumber");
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
        return getValue("BigStandardPrice");
    }

    public void setBigStandardPrice(String value) {
        setValue("BigStandardPrice", value);
    }

    public String getCostPrice() {
        return getValue("CostPrice");
    }

    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }

    public String getLastSalesPrice() {
        return getValue("LastSalesPrice");
    }

    public void setLastSalesPrice(String value) {
        setValue("LastSalesPrice", value);
    }

    public String getMaxPrice() {
        return getValue("MaxPrice");
    }

    public void setMaxPrice(String value) {
        setValue("MaxPrice", value);
    }

    public String getMinPrice() {
        return getValue("MinPrice");
    }

    public void setMinPrice(String value) {
        setValue("MinPrice", value);
    }

    public String getProductBelongKey() {
        return getValue("ProductBelongKey");
    }

    public void setProductBelongKey(String value) {
        setValue("ProductBelongKey", value);
    }

    public String getProductCategoryKey() {
        return getValue("ProductCategoryKey");
    }

    public void setProductCategoryKey(String value) {
        setValue("ProductCategoryKey", value);
    }

    public String getProductID() {
        return getValue("ProductID");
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

    public String getProductTypeKey() {
        return getValue("ProductTypeKey");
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

    public String getPromotionContent() {
        return getValueNoNull("PromotionContent");
    }

    public void setPromotionContent(String value) {
        setValue("PromotionContent", value);
    }

    public String getSKU() {
        return getValue("SKU");
    }

    public void setSKU(String value) {
        setValue("SKU", value);
    }

    public String getScaleFactor() {
        return getValue("ScaleFactor");
    }

    public void setScaleFactor(String value) {
        setValue("ScaleFactor", value);
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public String getStandardPrice() {
        return getValue("StandardPrice");
    }

    public void setStandardPrice(String value) {
        setValue("StandardPrice", value);
    }

    /**
     * The key "StockSatus" is used exactly as spelled in both accessors and must match the column
     * name the queries return.
     */
    public String getStockSatus() {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String value) {
        setValue("StockSatus", value);
    }

    /**
     * Each query method returns a list built by the inherited getList or getListByArgs from a
     * resource SQL string, and the map methods are built on top of those lists.
     */
    public static class Dao extends BaseEntityDao<ProductEntity> {
        public Dao(Context context) {
            super(context);
        }

        @NonNull
        public List<ProductEntity> getAllSkuAndProductEntityList(@Nullable String customerId, @Nullable String customerGroup) {
            // Branches are checked in order. A blank customerId returns every product and ignores
            // customerGroup. If not blank and the RS11 setting is off, the customer query runs
            // with no join. If RS11 is on and a group is given, the RS11 join is used. Otherwise
            // the RS11-and-RS09 join is used.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
                return getList(R.string.sql_getProductInfo4all, new Object[0]);
            } else if (!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()) {
                // The customer query's placeholder is filled with an empty string, so no join
                // fragment is inserted and only customerId is bound.
                return getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId, ""), new String[]{customerId});
            }
            if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerGroup)) {
                // The join fragment is formatted with "MS06.TID" as its join column and then
                // inserted into the customer query. The argument array order, customerId then
                // customerGroup, must match the order of the bind markers in the combined SQL.
                return getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "MS06.TID")), new String[]{customerId, customerGroup});
            }
            // When no group is given, the RS11-and-RS09 fragment is used and only customerId is
            // bound.
            return getListByArgs(TextUtils.getString(R.string.sql_getProductInfoByCustomerId, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "MS06.TID")), new String[]{customerId});
        }

        @NonNull
        public Map<String, ProductEntity> getAllSkuAndProductEntityMap() {
            // Passing two empty strings sends the list method down its first branch, so this
            // returns every product.
            return getAllSkuAndProductEntityMap("", "");
        }

        @NonNull
        public Map<String, ProductEntity> getAllSkuAndProductEntityMap(@Nullable String customerId, @Nullable String customerGroup) {
            // LinkedHashMap keeps the query's row order. If two rows share a SKU, the later row
            // replaces the earlier value but keeps the first row's position.
            Map<String, ProductEntity> map = new LinkedHashMap();
            for (ProductEntity productEntity : getAllSkuAndProductEntityList(customerId, customerGroup)) {
                map.put(productEntity.getSKU(), productEntity);
            }
            return map;
        }

        @NonNull
        public List<ProductEntity> getStockProductInfoList(@NonNull String customerId, @Nullable String customerGroup) {
            // Unlike the customer query above, there is no branch for a blank customerId here, and
            // customerId is always bound as the first argument.
            if (!CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()) {
                return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo, ""), new String[]{customerId});
            } else if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerGroup)) {
                // The same join fragments are used here, but they are formatted with "Product.SKU"
                // as the join column instead of "MS06.TID".
                return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "Product.SKU")), new String[]{customerId, customerGroup});
            }
            return getListByArgs(TextUtils.getString(R.string.sql_getStockProductInfo, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09, "Product.SKU")), new String[]{customerId});
        }

        @NonNull
        public Map<String, ProductEntity> getStockProductInfoMap(@NonNull String customerId, @Nullable String customerGroup) {
            Map<String, ProductEntity> result = new LinkedHashMap();
            for (ProductEntity product : getStockProductInfoList(customerId, customerGroup)) {
                // The key is the SKU joined directly to the stock status, so one SKU with two
                // statuses yields two entries. For example, SKU "A1" with status "0" is stored
                // under "A10".
                result.put(product.getSKU() + product.getStockSatus(), product);
            }
            return result;
        }
    }
}
