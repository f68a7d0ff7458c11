/*
 * Builds lists of products joined with a stock status key, one entity per SKU and status pair. The
 * entity adds three things to the base product values: the status key (stored under the
 * "StockSatus" value), a lazily loaded unit list and per-unit stock counts. The nested Dao runs
 * raw SQL over MS33 stock rows joined to MS06 products and to either MS09 vehicles or RS53
 * customer warehouses. Vehicle results are merged with the base product map, so their order and
 * filtering follow that map. A SKU-keyed map per product type is held in
 * WhenFullInitSyncThenAutoClearCache until its key is removed.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/** 最终显示：内容更丰富的SKU信息列表（结构：商品的基本属性+库存状态）（注意：为了极大的提升速度，避免影响客户体验，当前结构未包含“商品单位列表”）
 *  用于需要查看：商品名称+规格+单位+商品库存+所属...
 *  数据源：先取MS06的商品的基本信息，然后取MS09和MS33匹配成功的记录，作合并
 * @see ProductSKUEntity 大多数页面只需要显示：商品编号+商品名称+规格
 */
public class ProductSKUStockEntity extends ProductSKUEntity{

    private static final String TAG = "ProductSKUStockEntity";
    /**
     * Filled on the first getUnits call and never refreshed afterwards; being transient, it is
     * left out of Java serialization.
     */
    private transient List<ProductUnitEntity> mUnits;

    /**
     * Reverses the concatenation of SKU and status key, assuming the status key is exactly two
     * characters, so "P123ab" yields "P123"; input shorter than two characters makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static String getSkuFromSkuStatus(String sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState) {
        return sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState.substring(0, sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState.length() - 2);
    }

    /**
     * Returns the last two characters, e.g. "ab" from "P123ab", with the same two-character
     * assumption as getSkuFromSkuStatus.
     */
    public static String getStockStatusKeyFromSkuStatus(String sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState) {
        return sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState.substring(sSKuAndStockStatusKey_MS06_SKUAndMS33_StockState.length() - 2);
    }

    /**
     * Prefix for per-unit stock count values; the unit id is appended by string concatenation, so
     * a null id produces a key ending in "null".
     */
    private static final String STOCK_COUNT_WITH_MS06_TID = "StockCountWithMS06Tid";
    /**
     * The static helpers query the database directly, while the instance methods go through
     * ProductSKUEntity.Dao or the inherited getMapByArgs.
     */
    public static class Dao extends BaseEntityDao<ProductSKUStockEntity>{

        public Dao(){
            super(VSfaApplication.getInstance());
        }

        public Dao(Context context) {
            super(context);
        }

        /**
         * This string must match the cache key built in getSkuAndEntityMapByProductTypeKey
         * exactly, otherwise the old map stays cached.
         */
        public static void clearSkuAndEntityMapByProductTypeKeyCache(String productTypeKey) {
            WhenFullInitSyncThenAutoClearCache.remove("ProductSKUStockEntity.DAO.getSkuAndEntityMapByProductTypeKey." + productTypeKey);
        }

        /** 只包含车仓中库存不为0的商品, key=SKU+StockStatusKey */
        @NonNull
        private static Map<String, ProductSKUStockEntity> getSkuStatusAndEtityMapInVehicle(@NonNull String productTypeKey, @Nullable String brandKey, @Nullable String productBelongKey, boolean alsoGroupByBrand) {
            Map<String, ProductSKUStockEntity> returnResult = new LinkedHashMap<>();
            // DISTINCT yields one row per SKU and status pair across all enabled vehicle
            // warehouses. The count is cast to integer in SQLite, so a fractional count below one
            // becomes 0 and is excluded as well.
            List<KeyValueEntity> skuAndStockStatusKeyListInVehicle = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT DISTINCT\n" +
                    "\tMS06.SKU,\n" +
                    "\tMS33.StockSatus \n" +
                    "FROM\n" +
                    "\tMS33_Stock AS MS33\n" +
                    "\tINNER JOIN MS06_Product AS MS06 ON MS06.IsDelete = 0 \n" +
                    "\tAND MS06.IsEnabled = 1 \n" +
                    "\tAND MS06.TID = MS33.ProductID\n" +
                    "\tINNER JOIN MS09_Vehicle AS MS09 ON MS09.IsDelete = 0 \n" +
                    "\tAND MS09.IsEnabled = 1 \n" +
                    "\tAND MS09.WarehouseID = MS33.WarehouseID \n" +
                    "WHERE\n" +
                    "\tMS33.IsDelete = 0 \n" +
                    "\tAND CAST ( MS33.Count AS INTEGER ) != 0", new String[0]));
            // With no stocked rows there is nothing to merge, so the product map is not loaded at
            // all.
            if(skuAndStockStatusKeyListInVehicle.isEmpty()){
                return returnResult;
            }

            // Groups status keys by SKU so each product from the base map can expand into one
            // entry per status.
            Map<String/*SKU*/, List<String> /*StockStateList*/> vehicleStatusMap = new HashMap<>();
            for(KeyValueEntity skuAndStockStatusKey : skuAndStockStatusKeyListInVehicle){
                String sKey = skuAndStockStatusKey.getKey();//SKU
                String sValue = skuAndStockStatusKey.getValue();//StockStatusKey
                List<String> stockStatusList = vehicleStatusMap.get(sKey);
                if(stockStatusList == null){
                    stockStatusList = new ArrayList<>();
                    vehicleStatusMap.put(sKey, stockStatusList);
                }
                stockStatusList.add(sValue);
            }

            // The pseudo type "StockStatus" loads the "Default" product set and is later re-sorted
            // by status instead of keeping product order.
            String productTypeQuery = "StockStatus".equals(productTypeKey) ? "Default" : productTypeKey;
            // Iterating the base product map keeps its order and filters, so a stocked SKU absent
            // from that map is dropped here. Example: SKU "P123" with statuses "ab" and "cd"
            // produces the keys "P123ab" and "P123cd".
            for(Map.Entry<String, ProductSKUEntity> skuAndEntityMap : new ProductSKUEntity.Dao().getAllSkuAndEntityMapWithNoCache(productTypeQuery, brandKey, productBelongKey, alsoGroupByBrand).entrySet()){
                String sSKuNo = skuAndEntityMap.getKey();
                ProductSKUEntity productSKUEntity = skuAndEntityMap.getValue();
                List<String> stockStateList = vehicleStatusMap.get(sSKuNo);
                if(stockStateList != null && !stockStateList.isEmpty()) {
                    for (String sStockStatusKey : stockStateList) {
                        returnResult.put(sSKuNo + sStockStatusKey, new ProductSKUStockEntity(productSKUEntity, sStockStatusKey));
                    }
                }
            }
            // Reorders entries by each status key's position in the list from the status-key
            // query. Collections.sort is stable, so product order is kept within one status; a
            // status missing from that list gets index -1 and sorts first.
            if("StockStatus".equals(productTypeKey)){
                List<String> allStockStatusKeys = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                ArrayList<ProductSKUStockEntity> allEntityList = new ArrayList<>(returnResult.values());
                Collections.sort(allEntityList, (entity1, entity2) -> Integer.compare(allStockStatusKeys.indexOf(entity1.getStockStatusKey()), allStockStatusKeys.indexOf(entity2.getStockStatusKey())));
                // The LinkedHashMap is cleared and refilled so that its iteration order becomes
                // the sorted order.
                returnResult.clear();
                for(ProductSKUStockEntity entity : allEntityList){
                    returnResult.put(entity.getSKU() + entity.getStockStatusKey(), entity);
                }
            }
            // Each distinct query row should map to exactly one entry, so a size difference means
            // some stocked pair had no product in the filtered base map; each missing pair is then
            // logged.
            if (skuAndStockStatusKeyListInVehicle.size() != returnResult.size()) {
                LogEx.w(TAG, "理论上应该不存在只有库存却没有MS06产品表元数据的情况.", "库存表有数量=", skuAndStockStatusKeyListInVehicle.size(), "生成的结果列表数量=", returnResult.size());
                for (KeyValueEntity skuAndStockStatusKeyListInVehicle2 : skuAndStockStatusKeyListInVehicle) {
                    String sKey = skuAndStockStatusKeyListInVehicle2.getKey();//SKU
                    String sValue = skuAndStockStatusKeyListInVehicle2.getValue();//StockStatusKey
                    if (!returnResult.containsKey(sKey + sValue)) {
                        LogEx.w(TAG, "理论上应该不存在只有库存却没有MS06产品表元数据的情况.", "sku=", sKey, "status=", sValue);
                    }
                }
            }
            return returnResult;
        }

        /**
         * Passes a null brand key and an empty belong key, with grouping by brand turned on.
         */
        public static Map<String, ProductSKUStockEntity> getSkuStatusAndEtityMapInVehicleWithAllType(@NonNull String productTypeKey) {
            return getSkuStatusAndEtityMapInVehicle(productTypeKey, null, "", true);
        }

        /** 客户仓库中库存不为0的商品数量 */
        @NonNull
        public static Map<String/*SKU+StockStatus+TID*/, String/*Count*/> getSkuStatusUPidAndCountMapInCustomerWarehouse(String customerId) {
            // Keys join SKU, status key and product TID so the units of one SKU stay separate. The
            // customer id binds to ?1, and counts are returned as unparsed strings. There is no
            // IFNULL here, so in SQLite a NULL part turns the whole key into NULL.
            return DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT\n" +
                    "\tMS06.SKU || MS33.StockSatus || MS06.TID,\n" +
                    "\tMS33.Count \n" +
                    "FROM\n" +
                    "\tMS33_Stock AS MS33\n" +
                    "\tINNER JOIN MS06_Product AS MS06 ON MS06.IsDelete = 0 \n" +
                    "\tAND MS06.IsEnabled = 1 \n" +
                    "\tAND MS06.TID = MS33.ProductID\n" +
                    "\tINNER JOIN RS53_CustomerWarehouse AS RS53 ON RS53.IsDelete = 0 \n" +
                    "\tAND RS53.CustomerID = ?1 \n" +
                    "\tAND RS53.WarehouseID = MS33.WarehouseID \n" +
                    "WHERE\n" +
                    "\tMS33.IsDelete = 0 \n" +
                    "\tAND CAST ( MS33.Count AS INTEGER ) != 0", new String[]{customerId}));
        }

        /**
         * Uses the same key layout as the customer query, but for vehicle warehouses. IFNULL turns
         * missing parts into empty strings so the key is never NULL, and counts are parsed to int
         * with 0 passed as the fallback.
         */
        @NonNull
        public static Map<String/*SKU+StockStatus+TID*/, Integer/*Count*/> getSkuStatusUPidAndCountMapInVehicle(){
            Map<String/*SKU+StockStatus+TID*/, Integer/*Count*/> dataList = new HashMap<>();
            for(Map.Entry<String,String> productCountEntity :
                    DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT\n" +
                            "\tIFNULL(MS06.SKU, '') || IFNULL(MS33.StockSatus, '') || IFNULL(MS06.TID, ''),\n" +
                            "\tMS33.Count \n" +
                            "FROM\n" +
                            "\tMS33_Stock AS MS33\n" +
                            "\tINNER JOIN MS06_Product AS MS06 ON MS06.IsDelete = 0 \n" +
                            "\tAND MS06.IsEnabled = 1 \n" +
                            "\tAND MS06.TID = MS33.ProductID\n" +
                            "\tINNER JOIN MS09_Vehicle AS MS09 ON MS09.IsDelete = 0 \n" +
                            "\tAND MS09.IsEnabled = 1 \n" +
                            "\tAND MS09.WarehouseID = MS33.WarehouseID \n" +
                            "WHERE\n" +
                            "\tMS33.IsDelete = 0 \n" +
                            "\tAND CAST ( MS33.Count AS INTEGER ) != 0", new String[0])).entrySet()) {
                dataList.put(productCountEntity.getKey(), Utils.obj2int(productCountEntity.getValue(), 0));
            }

            LogEx.i(TAG, "获取车仓里库存不为0的产品数量=", dataList.size());

            return dataList;
        }

        /**
         * Lists every product from ProductSKUEntity.Dao's map regardless of stock, each tagged
         * with the fixed status key "01".
         */
        public Collection<ProductSKUStockEntity> getAllSkuAndProductEntityList_MPU(@Nullable String productTypeKey, @Nullable String productBelongKey) {
            Map<String, ProductSKUEntity> allSkuAndProductEntityMap_MPU = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap(productTypeKey, productBelongKey);
            List<ProductSKUStockEntity> dataList = new ArrayList<>(allSkuAndProductEntityMap_MPU.size());
            for(ProductSKUEntity entity : allSkuAndProductEntityMap_MPU.values()){
                dataList.add(new ProductSKUStockEntity(entity, "01"));
            }
            return dataList;
        }

        /** 车仓中库存不为0的商品(按SKU+库存状态各一行), 商品范围同 getAllSkuAndEntityMap(客户, 客户组) */
        public Collection<ProductSKUStockEntity> getStockProductInfoList_MPU(@Nullable String customerId, @Nullable String customerGroupId) {
            // Passes the customer id and group id into the brand and belong-key slots with brand
            // grouping off. Because the type is "Default", no re-sort by status happens.
            return getSkuStatusAndEtityMapInVehicle("Default", customerId, customerGroupId, false).values();
        }

        /** 按商品类型获取SKU与实体的映射, 结果会被缓存 */
        @NonNull
        public Map<String, ProductSKUStockEntity> getSkuAndEntityMapByProductTypeKey(String productTypeKey) {
            // Returns the cached map when present; otherwise it runs the query, stores the result
            // under cacheKey and returns what put returns. Only rows whose TID equals their SKU
            // are selected, each with the fixed status "01", ordered by the numeric ORDER column
            // and then by name.
            String cacheKey = "ProductSKUStockEntity.DAO.getSkuAndEntityMapByProductTypeKey." + productTypeKey;
            if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
                return (Map<String, ProductSKUStockEntity>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
            }
            return WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                    getMapByArgs("SKU", "SELECT DISTINCT '01'             AS StockSatus,\n" +
                            "             MS06.SKU,\n" +
                            "             MS06.ProductName AS SKUName,\n" +
                            "             MS06.ProductTypeKey,\n" +
                            "             MS06.ProductCategoryKey,\n" +
                            "             MS06.ProductBelongKey\n" +
                            " FROM MS06_Product AS MS06\n" +
                            "WHERE MS06.TID            = MS06.SKU\n" +
                            "  AND MS06.ProductTypeKey = ?1\n" +
                            "  AND MS06.IsDelete       = 0\n" +
                            "  AND MS06.IsEnabled      = 1\n" +
                            "ORDER BY CAST(MS06.[ORDER] AS INTEGER),\n" +
                            "         MS06.ProductName;", new String[]{productTypeKey}));
        }
    }

    /**
     * Alias kept for getStockStatusKey.
     */
    @Deprecated
    public String getStockStatus(){
        return getStockStatusKey();
    }

    public String getStockStatusKey(){
        // Reads the "StockSatus" value, the same spelling used by the setter and the SQL aliases;
        // changing it on either side breaks the lookup.
        return getValueNoNull("StockSatus");
    }

    private void setStockStatusKey(String stockStatusKey){
        setValue("StockSatus", stockStatusKey);
    }

    public String getStockStatusName(){
        return StockStatusEnum.getStockStatusDisplayName(getStockStatusKey());
    }

    @NonNull
    public List<ProductUnitEntity> getUnits() {
        // Loaded once per entity from ProductUnitEntity.Dao by SKU; later calls return the same
        // list even if the units change in the database.
        if(mUnits == null) {
            mUnits = new ProductUnitEntity.Dao().getUnitList(getSKU());
        }
        return mUnits;
    }

    public void setStockCountByProductUnitId(@Nullable String productUnitId, @Nullable String stockCountOfThisProductUnit){
        setValue(STOCK_COUNT_WITH_MS06_TID + productUnitId, stockCountOfThisProductUnit);
    }

    @Nullable
    public String getStockCountByProductUnitId(@Nullable String productUnitId){
        // Returns the value stored by setStockCountByProductUnitId for the same id, built with the
        // same prefix.
        return getValue(STOCK_COUNT_WITH_MS06_TID + productUnitId);
    }

    public ProductSKUStockEntity(){}
    public ProductSKUStockEntity(ProductSKUEntity productSKUEntity, String stockStatusKey){
        // Copies the base product's values first and then sets the status key, so any status
        // already in the base values is replaced.
        setValues(productSKUEntity.getValues());
        setStockStatusKey(stockStatusKey);
    }

    public String getSKUAndStockStatusKey() {
        // Matches the map keys built in the Dao, and can be split back with getSkuFromSkuStatus
        // and getStockStatusKeyFromSkuStatus.
        return getSKU() + getStockStatusKey();
    }
}
