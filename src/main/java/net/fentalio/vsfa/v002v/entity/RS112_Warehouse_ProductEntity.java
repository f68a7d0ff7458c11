/*
 * Holds a warehouse-to-product link row and answers whether a warehouse lists a given product. For
 * that check it caches, per warehouse, the distinct non-deleted product IDs, inside one map stored
 * in WhenFullInitSyncThenAutoClearCache under the table name. isTheWarehouseHadTheProduct only
 * delegates to isTheFactoryHadTheProduct.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class RS112_Warehouse_ProductEntity extends BaseEntity {
    /**
     * Used both as the cache key for the per-warehouse product lists and as the table queried
     * below.
     */
    public static final String TABLE_NAME = "RS112_Warehouse_Product";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }
    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWarehouseID() {
        return getValueNoNull("WarehouseID");
    }
    public void setWarehouseID(String value) {
        setValue("WarehouseID", value);
    }

    public static class DAO extends BaseEntityDao<RS112_Warehouse_ProductEntity> {
        public DAO(Context context) {
            super(context);
        }
    }

    /**
     * 同isTheFactoryHadTheProduct：仓库中是否有该产品
     */
    public static boolean isTheWarehouseHadTheProduct(String warehouseId, String productId){
        return isTheFactoryHadTheProduct(warehouseId, productId);
    }

    public static boolean isTheFactoryHadTheProduct(String warehouseId, String productId){
        List<String> products;
        // The cached value maps warehouse ID to the list of its product IDs. The whole map is
        // shared across warehouses.
        HashMap<String, List<String>> cacheAll = WhenFullInitSyncThenAutoClearCache.get(RS112_Warehouse_ProductEntity.TABLE_NAME);
        // Uses containsKey, so a warehouse already loaded with an empty list counts as cached and
        // is not queried again.
        if(cacheAll == null || !cacheAll.containsKey(warehouseId)){
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("DISTINCT ProductID");
            sql.append(" FROM RS112_Warehouse_Product WHERE IsDelete=0 AND WarehouseID=?1");

            // Only rows with IsDelete=0 are read, and DISTINCT keeps each product ID once per
            // warehouse.
            products = DBHelper.getStringList(DBHelper.getCursorByArgs(sql.toString()
                    , new String[]{warehouseId}));
            if (cacheAll == null) {
                cacheAll = new HashMap<>();
            }
            cacheAll.put(warehouseId, products);
            // Stores the map back every time; this matters when it was just created, since
            // otherwise the new entry would be lost.
            WhenFullInitSyncThenAutoClearCache.put(RS112_Warehouse_ProductEntity.TABLE_NAME, cacheAll);
        } else {
            products = cacheAll.get(warehouseId);
        }
        // Example: warehouse "W1" with products ["P1","P2"] returns true for "P1" and false for
        // "P3". A warehouse with no products returns false.
        if(products == null || products.isEmpty()) return false;
        return products.contains(productId);
    }

}
