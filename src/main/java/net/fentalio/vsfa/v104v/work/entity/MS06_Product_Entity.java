/*
 * Represents one product row with catalog, pricing and unit fields stored as strings by column
 * key, plus a Dao that loads products for the vehicle warehouse of the running application. Both
 * Dao methods run the same SQL resource with the same warehouse ID. One returns the rows as read
 * and the other indexes them by TID. The warehouse ID is read from VSfaConfig at each call, so the
 * results follow the current configuration.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MS06_Product_Entity extends BaseEntity {

    public String getBarCode() {
        return getValue("BarCode");
    }

    public void setBarCode(String value) {
        setValue("BarCode", value);
    }

    public String getCostPrice() {
        return getValue("CostPrice");
    }

    public void setCostPrice(String value) {
        setValue("CostPrice", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }

    public String getMaxPrice() {
        return getValue("MaxPrice");
    }

    public void setMaxPrice(String value) {
        setValue("MaxPrice", value);
    }

    /**
     * The key is spelled MinPrce, not MinPrice; a query must return a column with that exact name
     * for this getter and setter to match it.
     */
    public String getMinPrce() {
        return getValue("MinPrce");
    }

    public void setMinPrce(String value) {
        setValue("MinPrce", value);
    }

    public String getOrigin() {
        return getValue("Origin");
    }

    public void setOrigin(String value) {
        setValue("Origin", value);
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

    public String getProductName() {
        return getValue("ProductName");
    }

    public void setProductName(String value) {
        setValue("ProductName", value);
    }

    public String getProductNumber() {
        return getValue("ProductNumber");
    }

    public void setProductNumber(String value) {
        setValue("ProductNumber", value);
    }

    public String getProductUnit() {
        return getValue("ProductUnit");
    }

    public void setProductUnit(String value) {
        setValue("ProductUnit", value);
    }

    public String getProductUnitID() {
        return getValue("ProductUnitID");
    }

    public void setProductUnitID(String value) {
        setValue("ProductUnitID", value);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSKU() {
        return getValue("SKU");
    }

    public void setSKU(String value) {
        setValue("SKU", value);
    }

    public String getSpec() {
        return getValue("Spec");
    }

    public void setSpec(String value) {
        setValue("Spec", value);
    }

    public String getStandardPrice() {
        return getValue("StandardPrice");
    }

    public void setStandardPrice(String value) {
        setValue("StandardPrice", value);
    }

    /**
     * TID is the value getAllProductMap uses as each product's map key.
     */
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class Dao extends BaseEntityDao<MS06_Product_Entity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * A LinkedHashMap keeps iteration in the query's row order. A repeated TID replaces the
         * stored entity but keeps the position of its first occurrence, so the map can hold fewer
         * entries than the query returned.
         */
        public Map<String, MS06_Product_Entity> getAllProductMap() {
            Map<String, MS06_Product_Entity> map = new LinkedHashMap<>();
            for (MS06_Product_Entity product : getList(R.string.get_all_product_info, new Object[]{VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance())})) {
                map.put(product.getTID(), product);
            }
            return map;
        }

        /**
         * Same query and warehouse argument as getAllProductMap, but the rows come back unindexed,
         * so rows with the same TID are all kept.
         */
        public List<MS06_Product_Entity> getAllStockProductList() {
            return getList(R.string.get_all_product_info, new Object[]{VSfaConfig.getVehicleWarehouseID(VSfaApplication.getInstance())});
        }
    }
}
