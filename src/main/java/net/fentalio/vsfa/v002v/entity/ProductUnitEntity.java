/*
 * Product unit rows built from the product table, with getters that read column values and fill
 * some keys and names with extra lookups the first time they are blank. The nested Dao loads every
 * enabled, non-deleted product in one query and groups the rows by SKU. The same pass also builds
 * a product-ID map and a product-number map. All of these maps, and maps derived from them, are
 * kept in WhenFullInitSyncThenAutoClearCache, under keys that get a suffix when the Dao reads the
 * slave domain. Single-item lookups try those maps first and fall back to a LIMIT 1 query; the
 * static helpers go through the shared main-domain Dao.
 */
package net.fentalio.vsfa.v002v.entity;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class ProductUnitEntity extends BaseEntity {

    public String getBarCode() {
        return getValueNoNull("BarCode");
    }
    public String getBarCodeOfSKU() {
        // When this row is the SKU's own row (its product ID equals its SKU), its own barcode is
        // returned; otherwise the barcode is read from the MS06_Product row whose TID is the SKU.
        return getProductID().equals(getSKU()) ? getBarCode() : DBHelper.getStringByArgs("select BarCode from MS06_Product where TID=?1", new String[]{getSKU()});
    }

    public String getConvertRatio() {
        return getValueNoNull("ConvertRatio");
    }
    public int getConvertRatioAsInt() {
        // Parses the stored ratio string, passing 0 as the fallback for Utils.obj2int.
        return Utils.obj2int(getConvertRatio(), 0);
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public String getMaxPrice() {
        return getValueNoNull("MaxPrice");
    }

    public String getMinPrice() {
        return getValueNoNull("MinPrice");
    }

    public String getPackageLevel() {
        return getValueNoNull("PackageLevel");
    }
    public int getPackageLevelAsInt() {
        return Utils.obj2int(getPackageLevel(), 0);
    }

    @NonNull
    public String getProductBelongKey() {
        // Lazy fill: a blank value is read from MS06_Product by product ID and written back with
        // setValue, so later calls skip the query. If the lookup is blank too, the query runs
        // again on every call.
        String v = getValueNoNull("ProductBelongKey");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v)){
            v = DBHelper.getStringByArgs("SELECT ProductBelongKey FROM MS06_Product WHERE TID=?1", new String[]{getProductID()});
            setValue("ProductBelongKey", v);
        }
        return TextUtils.valueOfNoNull(v);
    }

    @NonNull
    public String getProductBelongName() {
        String v = getValueNoNull("ProductBelongName");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v)){
            // Depends on getProductBelongKey, so a row lacking both values can cost two lookups:
            // first the key from MS06_Product, then the name from the C402 tree through
            // SCM05_LesseeTreeKey.
            v = SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402", getProductBelongKey());
            setValue("ProductBelongName", v);
        }
        return TextUtils.valueOfNoNull(v);
    }

    @NonNull
    public String getProductCategoryKey() {
        String v = getValueNoNull("ProductCategoryKey");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v)){
            v = DBHelper.getStringByArgs("SELECT ProductCategoryKey FROM MS06_Product WHERE TID=?1", new String[]{getProductID()});
            setValue("ProductCategoryKey", v);
        }
        return TextUtils.valueOfNoNull(v);
    }

    public String getProductCategoryName() {
        String v = getValueNoNull("ProductCategoryName");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v)){
            // Same two-step fill as the belong name, but with the category key and the C401 tree.
            v = SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C401", getProductCategoryKey());
            setValue("ProductCategoryName", v);
        }
        return TextUtils.valueOfNoNull(v);
    }

    @NonNull
    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public String getProductNumber() {
        return getValueNoNull("ProductNumber");
    }

    public String getProductTypeKey() {
        String v = getValueNoNull("ProductTypeKey");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(v)){
            // Same lazy fill as the other keys, except the result is not passed through
            // valueOfNoNull, so callers such as isGiftProductType wrap it themselves.
            v = DBHelper.getStringByArgs("SELECT ProductTypeKey FROM MS06_Product WHERE TID=?1", new String[]{getProductID()});
            setValue("ProductTypeKey", v);
        }
        return v;
    }

    /**
     * 是否赠品
     */
    public boolean isGiftProductType() {
        // Compares the type key, made non-null first, with "02".
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }

    @NonNull
    public String getSKU() {
        return getValueNoNull("SKU");
    }

    public String getSpec() {
        return getValueNoNull("Spec");
    }

    public String getStandardPrice() {
        return getValueNoNull("StandardPrice");
    }

    public boolean isHaveBiggerPackage() {
        // Reads with getValue rather than getValueNoNull; "1".equals handles a missing value, and
        // any value other than exactly "1" gives false.
        return "1".equals(getValue("IsHaveBiggerPackage"));
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }

    public boolean isSku() {
        // True for the row whose product ID equals its SKU. getSKUInfo returns this same row for a
        // SKU.
        return getSKU().equals(getProductID());
    }

    public static class Dao extends BaseEntityDao<ProductUnitEntity> {
        /**
         * Shared instance created lazily on first getDao() call by the no-argument constructor, so
         * it always reads the main domain; slave-domain reads need a Dao built with the boolean
         * constructor.
         */
        private static @SuppressLint("StaticFieldLeak") Dao mDao;
        public static Dao getDao(){
            if(mDao == null){
                mDao = new Dao();
            }
            return mDao;
        }
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        /** 是否查询从域(副库)的产品表;从域的查询读 *_SlaveDomain 表,缓存也与主域分开 */
        private boolean mIsSlaveDomain;

        public Dao(boolean isSlaveDomain) {
            this();
            mIsSlaveDomain = isSlaveDomain;
        }

        private String key(String cacheKey) {
            // Appends the slave table suffix so main and slave results never share a cache entry.
            return mIsSlaveDomain ? cacheKey + net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.TABLE_NAME_SUFFIX : cacheKey;
        }

        private String sql(String sql) {
            return net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(mIsSlaveDomain, sql);
        }

        private final static String KEY_PRODUCT_ID_AND_UNIT_MAP = "getProductIdAndUnitMap";
        @NonNull
        public Map<String, ProductUnitEntity> getProductIdAndUnitMap(){
            // The three product maps are filled together by getSKUAndUnitsListMap, so a miss here
            // triggers that full load and then reads the map it stored.
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key(KEY_PRODUCT_ID_AND_UNIT_MAP)))
                return WhenFullInitSyncThenAutoClearCache.get(key(KEY_PRODUCT_ID_AND_UNIT_MAP));

            getSKUAndUnitsListMap();
            Map<String, ProductUnitEntity> map = WhenFullInitSyncThenAutoClearCache.get(key(KEY_PRODUCT_ID_AND_UNIT_MAP));
            // Reached when the list map was already cached but this map was not; an empty map is
            // stored so later calls hit the cache instead of reloading.
            if(map == null){
                map = new HashMap<>();
                WhenFullInitSyncThenAutoClearCache.put(key(KEY_PRODUCT_ID_AND_UNIT_MAP), map);
            }
            return map;
        }
        private final static String KEY_PRODUCT_NUMBER_AND_UNIT_MAP = "getProductNumberAndUnitMap";
        @NonNull
        public Map<String, ProductUnitEntity> getProductNumberAndUnitMap(){
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key(KEY_PRODUCT_NUMBER_AND_UNIT_MAP)))
                return WhenFullInitSyncThenAutoClearCache.get(key(KEY_PRODUCT_NUMBER_AND_UNIT_MAP));

            getSKUAndUnitsListMap();
            // Same pattern as getProductIdAndUnitMap, but for the map keyed by product number.
            Map<String, ProductUnitEntity> map = WhenFullInitSyncThenAutoClearCache.get(key(KEY_PRODUCT_NUMBER_AND_UNIT_MAP));
            if(map == null){
                map = new HashMap<>();
                WhenFullInitSyncThenAutoClearCache.put(key(KEY_PRODUCT_NUMBER_AND_UNIT_MAP), map);
            }
            return map;
        }

        /**
         * %s is filled with an extra AND condition and lands before LIMIT 1. The LEFT JOIN keeps
         * products that have no matching SCM04 row; their Unit column is then null. The unit text
         * is limited to language 'CN' and category 'C210'.
         */
        private static final String SQL_SELECT_SINGLE_ITEM_WITH_WHERE = "\n" +
                "SELECT DISTINCT MS06.SKU,\n" +
                "                MS06.TID              AS ProductID,\n" +
                "                MS06.ProductTypeKey   AS ProductTypeKey,\n" +
                "                MS06.ProductBelongKey AS ProductBelongKey,\n" +
                "                MS06.ProductName,\n" +
                "                MS06.ProductNumber,\n" +
                "                SCM04.Value           AS Unit,\n" +
                "                MS06.BarCode,\n" +
                "                MS06.Spec,\n" +
                "\n" +
                "                MS06.PackageLevel,\n" +
                "                MS06.ConvertRatio,\n" +
                "                MS06.IsHaveBiggerPackage,\n" +
                "\n" +
                "                MS06.MaxPrice      AS MaxPrice,\n" +
                "                MS06.MinPrce       AS MinPrice,\n" +
                "\n" +
                "                MS06.CostPrice     AS CostPrice,\n" +
                "                MS06.StandardPrice AS StandardPrice\n" +
                "FROM MS06_Product AS MS06\n" +
                "         LEFT JOIN SCM04_LesseeKey AS SCM04\n" +
                "                   ON SCM04.[KEY] = MS06.ProductUnitID\n" +
                "                       AND SCM04.LanguageKey = 'CN'\n" +
                "                       AND SCM04.CodeCategory = 'C210'\n" +
                "WHERE MS06.IsDelete = 0\n" +
                "  AND MS06.IsEnabled = 1\n" +
                "  %s\n" +
                "LIMIT 1";

        @Nullable
        public ProductUnitEntity getProductEntityByProductId(String productId) {
            // The loaded product-ID map is checked first; the single-row query result on a miss is
            // returned but not cached.
            final ProductUnitEntity existEntity = getProductIdAndUnitMap().get(productId);
            if(existEntity != null)
                return existEntity;

            return super.getItemByArgs(sql(String.format(SQL_SELECT_SINGLE_ITEM_WITH_WHERE, "AND MS06.TID = ?1")), new String[]{TextUtils.valueOfNoNull(productId)});
        }
        @Nullable
        public ProductUnitEntity getProductEntityByProductNumber(@Nullable String productNumber) {
            // Blank numbers return null at once, before any map is loaded.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(productNumber))
                return null;

            final ProductUnitEntity existEntity = getProductNumberAndUnitMap().get(productNumber);
            if(existEntity != null)
                return existEntity;

            // A miss in the number map is cached per product number under a domain-aware key, so a
            // repeat lookup of the same number goes to the cache rather than the database.
            final String key = key("getProductEntityByProductNumber." + productNumber);
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
                return WhenFullInitSyncThenAutoClearCache.get(key);

            // ORDER BY with ascending CAST picks the lowest package level when several rows share
            // a number. For example, levels "1", "2" and "10" pick level 1, and the integer cast
            // keeps "10" after "2".
            return WhenFullInitSyncThenAutoClearCache.put(key,
                    super.getItemByArgs(sql(String.format(SQL_SELECT_SINGLE_ITEM_WITH_WHERE, "AND MS06.ProductNumber = ?1 \n" +
                            "ORDER BY CAST(MS06.PackageLevel AS INTEGER) ASC")), new String[]{TextUtils.valueOfNoNull(productNumber)}));
        }

        @NonNull
        public Map<String, ProductUnitEntity> getUnitIdAndUnitMap(@NonNull String sku) {
            // A missing SKU gives a fresh empty map that is not stored in the cache.
            Map<String, ProductUnitEntity> map = getSKUAndUnitIdAndUnitMaps().get(sku);
            if(map == null)
                return new LinkedHashMap<>();
            return map;
        }

        @Nullable
        public ProductUnitEntity getSKUInfo(String sku) {
            final Map<String, ProductUnitEntity> map = getSKUAndUnitIdAndUnitMaps().get(sku);
            // Inside the SKU's map, the entry keyed by the SKU itself is the SKU's own row. Null
            // is returned when the SKU is unknown, its map is empty, or no such row exists.
            return (map == null || map.isEmpty()) ? null : map.get(sku);
        }

        @NonNull
        public List<ProductUnitEntity> getUnitList(@NonNull String sku)
        {
            final Map<String, List<ProductUnitEntity>> skuAndUnitsListMap = getSKUAndUnitsListMap();
            List<ProductUnitEntity> productUnitList = skuAndUnitsListMap.get(sku);
            // An unknown SKU gets a new empty list that is stored in the cached map, and that same
            // list is returned. A known SKU gets a copy, so changes by the caller leave the cached
            // list untouched.
            if(productUnitList == null){
                productUnitList = new ArrayList<>();
                skuAndUnitsListMap.put(sku, productUnitList);
            }else {
                productUnitList = new ArrayList<>(productUnitList);
            }
            return productUnitList;
        }

        private final static String KEY_SKU_AND_UNIT_ID_AND_UNIT_MAPS = "ProductUnitEntity.Dao.getSKUAndUnitIdAndUnitMaps";
        @NonNull
        public Map<String,  Map<String, ProductUnitEntity>> getSKUAndUnitIdAndUnitMaps() {
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key(KEY_SKU_AND_UNIT_ID_AND_UNIT_MAPS)))
                return WhenFullInitSyncThenAutoClearCache.get(key(KEY_SKU_AND_UNIT_ID_AND_UNIT_MAPS));

            // Rebuilt from the grouped lists on each cache miss. LinkedHashMap keeps each SKU's
            // list order, which is package level from highest to lowest, and keys each row by
            // product ID.
            final Map<String,  Map<String, ProductUnitEntity>> map = new HashMap<>();
            for (Map.Entry<String, List<ProductUnitEntity>> e : getSKUAndUnitsListMap().entrySet()){
                final String sku = e.getKey();
                Map<String, ProductUnitEntity> skuMap = map.get(sku);
                if(skuMap == null){
                    skuMap = new LinkedHashMap<>();
                    map.put(sku, skuMap);
                }

                for (ProductUnitEntity productUnit : e.getValue()){
                    skuMap.put(productUnit.getProductID(), productUnit);
                }
            }
            return WhenFullInitSyncThenAutoClearCache.put(key(KEY_SKU_AND_UNIT_ID_AND_UNIT_MAPS), map);
        }

        /**
         * Has no ORDER BY or trailing clause; getSKUAndUnitsListMap appends its own ordering.
         */
        private static final String SQL_SELECT_ALL_ITEM_WITH_WHERE = "\n" +
                "SELECT DISTINCT MS06.SKU,\n" +
                "                MS06.TID              AS ProductID,\n" +
                "                MS06.ProductTypeKey   AS ProductTypeKey,\n" +
                "                MS06.ProductBelongKey AS ProductBelongKey,\n" +
                "                MS06.ProductName,\n" +
                "                MS06.ProductNumber,\n" +
                "                SCM04.Value           AS Unit,\n" +
                "                MS06.BarCode,\n" +
                "                MS06.Spec,\n" +
                "\n" +
                "                MS06.PackageLevel,\n" +
                "                MS06.ConvertRatio,\n" +
                "                MS06.IsHaveBiggerPackage,\n" +
                "\n" +
                "                MS06.MaxPrice      AS MaxPrice,\n" +
                "                MS06.MinPrce       AS MinPrice,\n" +
                "\n" +
                "                MS06.CostPrice     AS CostPrice,\n" +
                "                MS06.StandardPrice AS StandardPrice\n" +
                "FROM MS06_Product AS MS06\n" +
                "         LEFT JOIN SCM04_LesseeKey AS SCM04\n" +
                "                   ON SCM04.[KEY] = MS06.ProductUnitID\n" +
                "                       AND SCM04.LanguageKey = 'CN'\n" +
                "                       AND SCM04.CodeCategory = 'C210'\n" +
                "WHERE MS06.IsDelete = 0\n" +
                "  AND MS06.IsEnabled = 1\n" +
                "";

        private final static String KEY_SKU_AND_UNIT_MAPS = "ProductUnitEntity.Dao.getSKUAndUnitsListMap";
        @NonNull
        public  Map<String, List<ProductUnitEntity>> getSKUAndUnitsListMap(){
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key(KEY_SKU_AND_UNIT_MAPS)))
                return WhenFullInitSyncThenAutoClearCache.get(key(KEY_SKU_AND_UNIT_MAPS));

            final Map<String, List<ProductUnitEntity>> map = new HashMap<>();
            final Map<String, ProductUnitEntity> productIdAndUnitMap = new HashMap<>();
            final Map<String, ProductUnitEntity> productNumberAndUnitMap = new HashMap<>();
            // Descending package level puts each SKU's largest package first. For example, levels
            // 3, 2 and 1 give the list [3, 2, 1].
            for (ProductUnitEntity productUnit : getListByArgs(sql(SQL_SELECT_ALL_ITEM_WITH_WHERE + "ORDER BY CAST(MS06.PackageLevel AS INTEGER) DESC"), new String[0])) {
                productIdAndUnitMap.put(productUnit.getProductID(), productUnit);

                List<ProductUnitEntity> productUnitList = map.get(productUnit.getSKU());
                if (productUnitList == null) {
                    productUnitList = new ArrayList<>();
                    map.put(productUnit.getSKU(), productUnitList);
                }

                productUnitList.add(productUnit);
                // Later rows overwrite earlier ones. With the descending order, a product number
                // shared by several rows ends up mapped to the lowest package level, which matches
                // what getProductEntityByProductNumber's ascending LIMIT 1 query picks.
                productNumberAndUnitMap.put(productUnit.getProductNumber(), productUnit);
            }

            // Both side maps are stored before the list map is returned; getProductIdAndUnitMap
            // and getProductNumberAndUnitMap rely on this to find them right after calling this
            // method.
            WhenFullInitSyncThenAutoClearCache.put(key(KEY_PRODUCT_ID_AND_UNIT_MAP), productIdAndUnitMap);
            WhenFullInitSyncThenAutoClearCache.put(key(KEY_PRODUCT_NUMBER_AND_UNIT_MAP), productNumberAndUnitMap);
            return WhenFullInitSyncThenAutoClearCache.put(key(KEY_SKU_AND_UNIT_MAPS), map);
        }

        /**
         * 通过产品ID获取产品的名称
         *
         * @param productID 产品ID
         * @return 产品的名称
         */
        @Nullable
        public static String getProductName(String productID) {
            // Uses the shared main-domain Dao, so this follows the same cached-map-then-query
            // lookup as getProductEntityByProductId.
            ProductUnitEntity productUnit = getDao().getProductEntityByProductId(productID);

            if (productUnit != null) {
                return productUnit.getProductName();
            } else {
                return null;
            }
        }

        /**
         * 通过产品ID获取产品的标准价格
         *
         * @param productID 产品ID
         * @return 产品的标准价格
         */
        @Nullable
        public static BigDecimal getStandardPrice(String productID) {
            ProductUnitEntity productUnit = getDao().getProductEntityByProductId(productID);

            if (productUnit != null) {
                // The price string is converted with Utils.obj2BigDecimal. Null is returned only
                // when no product row is found.
                return Utils.obj2BigDecimal(productUnit.getStandardPrice());
            } else {
                return null;
            }
        }

        @NonNull
        public static Map<String, ProductUnit> getPackageLevelAndUnitMap(@Nullable List<ProductUnit> unitList) {
            if (unitList == null)
                return new LinkedHashMap<>();

            final HashMap<String, ProductUnit> map = new LinkedHashMap<>();
            for (ProductUnit u : unitList) {
                map.put(u.getPackageLevel(), u);
            }
            return map;
        }

        /**
         * 通过产品Sku获取该SKU的所有单位ID集合
         *
         * @param productSku 产品Sku
         * @return 所有单位ID集合
         */
        @NonNull
        public static Set<String> getUnitIdListBySku(String productSku) {
            // The SKU is appended directly to a fixed prefix, and the key is not passed through
            // key(); the shared Dao always reads the main domain.
            final String key = "ProductUnitEntity.Dao.getUnitIdListBySku" + productSku;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            // Caches the key set of the SKU's unit map. An unknown SKU caches an empty set taken
            // from a map that is not stored.
            return WhenFullInitSyncThenAutoClearCache.put(key, getDao().getUnitIdAndUnitMap(productSku).keySet());
        }

        @NonNull
        public static List<String> getNewProductSkuListOfJMLMP() {
            final String key = "ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP";
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key)){
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            // Distinct SKUs of enabled, non-deleted products whose F02 column is '1', cached under
            // one fixed key.
            return WhenFullInitSyncThenAutoClearCache.put(key, DBHelper.getStringList(DBHelper.getCursorByArgs("" +
                    "select distinct SKU\n" +
                    "from MS06_Product\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and F02 = '1';", new String[0])));
        }

        @NonNull
        public static Map<String, List<String>> getProductNumberAndSameNumbersMap() {
            final String key = "ProductUnitEntity.Dao.getProductNumberAndSameNumbersMap";
            // Checked with get and a null test instead of containsKey, so a stored null would be
            // recomputed.
            final Map<String, List<String>> map0 = WhenFullInitSyncThenAutoClearCache.get(key);
            if(map0 != null){
                return map0;
            }

            final Map<String, String> colMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("" +
                    "select distinct ProductNumber, F19\n" +
                    "from MS06_Product\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and F19 is not null\n" +
                    "  and F19 != '';", new String[0]));

            final Map<String, List<String>> map = new HashMap<>();
            for (Map.Entry<String, String> e : colMap.entrySet()){
                // F19 values that contain a comma are split with fastSplitWithNoEmptyItem; any
                // other value becomes an immutable one-item list. For example, "P1,P2" gives [P1,
                // P2] and "P1" gives [P1].
                map.put(e.getKey(),
                        e.getValue().contains(",") ?
                                TextUtils.fastSplitWithNoEmptyItem(',', e.getValue()) :
                                Collections.singletonList(e.getValue()));
            }
            return WhenFullInitSyncThenAutoClearCache.put(key, map);
        }
    }


}
