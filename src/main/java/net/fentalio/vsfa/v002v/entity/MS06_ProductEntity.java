/*
 * Wraps one product row as an entity whose getters and setters read and write values by column
 * name. Its Dao loads every product for the current vehicle warehouse into a map keyed by TID.
 * That map is built once per warehouse ID and kept in WhenFullInitSyncThenAutoClearCache, so later
 * calls return the stored map until that cache is cleared.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class MS06_ProductEntity extends BaseEntity {
    public String getBarCode() {
        return this.getValue("BarCode");
    }

    public void setBarCode(String value) {
        this.setValue("BarCode", value);
    }

    public String getCostPrice() {
        return this.getValue("CostPrice");
    }

    public void setCostPrice(String value) {
        this.setValue("CostPrice", value);
    }

    public String getIsDelete() {
        return this.getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        this.setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return this.getValue("IsEnabled");
    }

    public void setIsEnabled(String value) {
        this.setValue("IsEnabled", value);
    }

    public String getMaxPrice() {
        return this.getValue("MaxPrice");
    }

    public void setMaxPrice(String value) {
        this.setValue("MaxPrice", value);
    }

    /**
     * The key is spelled MinPrce, and this getter and its setter must keep using exactly the
     * spelling of the column they read and write.
     */
    public String getMinPrce() {
        return this.getValue("MinPrce");
    }

    public void setMinPrce(String value) {
        this.setValue("MinPrce", value);
    }

    public String getOrigin() {
        return this.getValue("Origin");
    }

    public void setOrigin(String value) {
        this.setValue("Origin", value);
    }

    public String getProductBelongKey() {
        return this.getValue("ProductBelongKey");
    }

    public void setProductBelongKey(String value) {
        this.setValue("ProductBelongKey", value);
    }

    public String getProductCategoryKey() {
        return this.getValue("ProductCategoryKey");
    }

    public void setProductCategoryKey(String value) {
        this.setValue("ProductCategoryKey", value);
    }

    public String getProductName() {
        return this.getValue("ProductName");
    }

    public void setProductName(String value) {
        this.setValue("ProductName", value);
    }

    public String getProductNumber() {
        return this.getValue("ProductNumber");
    }

    public void setProductNumber(String value) {
        this.setValue("ProductNumber", value);
    }

    public String getProductUnit() {
        return this.getValue("ProductUnit");
    }

    public void setProductUnit(String value) {
        this.setValue("ProductUnit", value);
    }

    public String getProductUnitID() {
        return this.getValue("ProductUnitID");
    }

    public void setProductUnitID(String value) {
        this.setValue("ProductUnitID", value);
    }

    public String getRemark() {
        return this.getValue("Remark");
    }

    public void setRemark(String value) {
        this.setValue("Remark", value);
    }

    public String getSKU() {
        return this.getValue("SKU");
    }

    public void setSKU(String value) {
        this.setValue("SKU", value);
    }

    public String getSpec() {
        return this.getValue("Spec");
    }

    public void setSpec(String value) {
        this.setValue("Spec", value);
    }

    public String getStandardPrice() {
        return this.getValue("StandardPrice");
    }

    public void setStandardPrice(String value) {
        this.setValue("StandardPrice", value);
    }

    public String getTID() {
        return this.getValue("TID");
    }

    public void setTID(String value) {
        this.setValue("TID", value);
    }

    public static class Dao extends BaseEntityDao<MS06_ProductEntity> {
        public Dao(Context ctx) {
            super(ctx);
        }

        /**
         * Returns a TID-to-product map for the current vehicle warehouse. Because the cache key
         * appends the warehouse ID, a change of warehouse (for example getAllProductMapW1 becoming
         * getAllProductMapW2) triggers a fresh query instead of reusing the other warehouse's map.
         */
        public Map<String, MS06_ProductEntity> getAllProductMap() {
            String key = "getAllProductMap"
                + VSfaConfig.getVehicleWarehouseID();
            if (WhenFullInitSyncThenAutoClearCache.containsKey(key)) {
                // The unchecked cast relies on this key having been stored by the put below with a
                // map of products.
                return (Map<String, MS06_ProductEntity>) WhenFullInitSyncThenAutoClearCache.get(key);
            }
            // LinkedHashMap keeps the query's row order for callers that iterate the map.
            Map<String, MS06_ProductEntity> map = new LinkedHashMap();
            List<MS06_ProductEntity> list = getList(
                R.string.get_all_product_info, VSfaConfig.getVehicleWarehouseID());
            Iterator<MS06_ProductEntity> iterator = list.iterator();
            while (iterator.hasNext()) {
                MS06_ProductEntity productEntity = iterator.next();
                // If two rows share a TID, the later row replaces the earlier value but keeps the
                // first row's position in iteration order.
                map.put(productEntity.getTID(), productEntity);
            }
            // Stores the freshly built map under the warehouse-specific key, and hands the result
            // of the cache's put back as this method's result.
            return WhenFullInitSyncThenAutoClearCache.put(key, map);
        }
    }
}
