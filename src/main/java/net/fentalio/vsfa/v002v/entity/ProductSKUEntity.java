/*
 * Looks up products in MS06_Product, either in the main tables or, when the Dao is built with the
 * slave-domain flag, through MasterSlaveServerModeManager.getSql. Bulk SKU-to-entity maps are
 * cached: global ones in WhenFullInitSyncThenAutoClearCache and customer-specific ones in
 * WhenFullInitSyncThenAutoClearCacheByCustomerId. Keys built through key() get a suffix in slave
 * mode, so each domain keeps its own entries. The template query is completed with String.format
 * and run through the overridden getMapByArgs, so the domain switch applies to it. Static helpers
 * match SKUs by barcode, name or number, and getMissingSkuLocalStateMap reports the local row
 * state of each SKU.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

/**
 * Row wrapper whose getters read column aliases such as SKU, SKUName, ProductTypeKey and
 * ProductBelongKey.
 */
public class ProductSKUEntity extends BaseEntity {
    public static class Dao extends BaseEntityDao<ProductSKUEntity> {
        /**
         * String.format fills this template: %1$s takes the ORDER BY clause, %2$s an optional join
         * fragment (empty for none), and %3$s an extra quoted type appended to the IN list, such
         * as ", '03'". Only minimum-unit rows (TID = SKU) that are not deleted and are enabled are
         * selected; ?1 is the customer id used to join the IM14 sales counts.
         */
        private static final String sql_getAllProductSkuItemsWithCustomerId =
              "SELECT DISTINCT\n" +
              "\tMS06.SKU,\n" +
              "\tMS06.ProductName AS SKUName,\n" +
              "\tMS06.ProductTypeKey,\n" +
              "\tMS06.ProductCategoryKey,\n" +
              "\tMS06.ProductBelongKey\n" +
              "FROM\n" +
              "\tMS06_Product AS MS06\n" +
              "%2$s\n" +                                      //rs11LeftJoin【可空】
              "LEFT JOIN MS221_AccountOftenProduct AS MS221 ON MS221.IsDelete = 0 AND MS221.SKU = MS06.SKU\n" +
              "LEFT JOIN IM14_CustomerSales AS IM14 ON IM14.IsDelete = 0 AND IM14.SKU = MS06.SKU AND IM14.CustomerID=?1\n" +
              "WHERE\n" +
              "\tMS06.TID = MS06.SKU\n" +
              "AND MS06.ProductTypeKey in ('01', '02', '04', '05' %3$s)\n" +     //指定产品类型
              "AND MS06.IsDelete = 0\n" +
              "AND MS06.IsEnabled = 1\n" +
                "%1$s"                                                                            //排序
              ;


        /**
         * Uses the application instance as the context, so this Dao can be created without passing
         * a Context.
         */
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        public Dao(Context context) {
            super(context);
        }

        /** 是否查询从域(副库)的产品表 */
        private boolean mIsSlaveDomain;

        /**
         * The flag stays false under the other constructors; it is set only here and is read by
         * every query override and by key().
         */
        public Dao(boolean isSlaveDomain) {
            this();
            mIsSlaveDomain = isSlaveDomain;
        }

        /** 从域时本Dao的查询改读 *_SlaveDomain 表 */
        @NonNull
        @Override
        protected Map<String, ProductSKUEntity> getMapByArgs(String keyColumnName, String sql, String... args) {
            // Every String-based map query of this Dao passes through getSql with the domain flag
            // before it reaches the base class.
            return super.getMapByArgs(keyColumnName, net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(mIsSlaveDomain, sql), args);
        }

        @NonNull
        @Override
        protected Map<String, ProductSKUEntity> getMapByArgs(String keyColumnName, int sqlResourceId, String... args) {
            // In slave mode the resource id is first resolved to its SQL text, so the query goes
            // through the String overload and its getSql step; otherwise the base resource-id path
            // is used unchanged.
            return mIsSlaveDomain ? getMapByArgs(keyColumnName, TextUtils.getString(sqlResourceId), args) : super.getMapByArgs(keyColumnName, sqlResourceId, args);
        }

        /** 从域的缓存键另加后缀,与主域分开 */
        private String key(String cacheKey) {
            // For example, in slave mode "getAllSkuAndEntityMapnull" becomes that text followed by
            // TABLE_NAME_SUFFIX; in master mode the key is returned as given.
            return mIsSlaveDomain ? cacheKey + net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.TABLE_NAME_SUFFIX : cacheKey;
        }

        /**
         * 查询各SKU在本地产品表(主域或从域)中的状态;本地没有任何行的SKU不在结果中.
         * 最小单位行即 TID = SKU 的行,名称、编码、类型、删除/停用取该行,没有该行时取任一行.
         */
        @NonNull
        public Map<String, MissingSkuLocalState> getMissingSkuLocalStateMap(@NonNull List<String> skuList) {
            Map<String, MissingSkuLocalState> result = new HashMap<>();
            // An empty list returns an empty map without a query, which also avoids building an
            // empty IN ().
            if (skuList.isEmpty()) return result;
            StringBuilder placeholders = new StringBuilder();
            // Numbered placeholders match array positions: three SKUs give "?1,?2,?3", bound in
            // list order by toArray.
            for (int i = 1; i <= skuList.size(); i++) {
                placeholders.append(i == 1 ? "" : ",").append('?').append(i);
            }
            // ORDER BY (TID = SKU) DESC puts each SKU's minimum-unit row before its other rows, so
            // the first row read for a SKU is the preferred one.
            String sql = net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(mIsSlaveDomain,
                    "SELECT SKU, TID, ProductName, ProductNumber, ProductTypeKey, IsDelete, IsEnabled\n" +
                    "FROM MS06_Product\n" +
                    "WHERE SKU IN (" + placeholders + ")\n" +
                    "ORDER BY (TID = SKU) DESC");
            android.database.Cursor cursor = DBHelper.getCursorByArgs(sql, skuList.toArray(new String[0]));
            // A null cursor yields an empty map, the same as no matches.
            if (cursor == null) return result;
            try {
                while (cursor.moveToNext()) {
                    String sku = cursor.getString(0);
                    // This is false on the first row for a SKU only when that SKU has no
                    // minimum-unit row at all, because such rows sort first.
                    boolean isMinUnit = TextUtils.valueOfNoNull(sku).equals(cursor.getString(1));
                    MissingSkuLocalState state = result.get(sku);
                    // Keyed by SKU, so if the input list repeats a SKU, the result still holds one
                    // entry for it.
                    if (state != null) {
                        continue;//最小单位行排在前面,已取过
                    }
                    state = new MissingSkuLocalState();
                    state.found = true;
                    state.minUnit = isMinUnit;
                    state.productName = cursor.getString(2);
                    state.productCode = cursor.getString(3);
                    state.productTypeKey = cursor.getString(4);
                    // IsDelete counts as deleted only when it is exactly "1"; IsEnabled counts as
                    // enabled only when it is exactly "1", so null or "0" marks the SKU disabled.
                    state.deleted = "1".equals(cursor.getString(5));
                    state.disabled = !"1".equals(cursor.getString(6));
                    result.put(sku, state);
                }
            } finally {
                // The finally block closes the cursor even when reading a column throws.
                cursor.close();
            }
            return result;
        }

        @NonNull
        public Map<String, ProductSKUEntity> getAllSkuAndEntityMapWithNoCache(@NonNull String catalogNo,//目录显示类型，Default：默认；Name：名称
                                                                               @Nullable String customerId,
                                                                               @Nullable String customerGroupId,
                                                                               boolean isSearchFromWholeProductAfterGift) {
            // When true, the IN list becomes ('01', '02', '04', '05' , '03'); otherwise it keeps
            // its four types.
            String extraGiftProductType = isSearchFromWholeProductAfterGift ? ", '03'" : "";

            String sql_orderBy;
            // Any catalogNo other than "Name" gets the default ordering. Customer frequent
            // products come first in their own order; rows with no such order follow, because
            // ISNULL gives 0 before 1. Ties then go by sales count descending, by product order,
            // and by name.
            switch (catalogNo) {//目录显示类型，Default：默认；Name：名称
                case "Name":
                {
                    sql_orderBy = " ORDER BY\n" +
                                  "	 MS06.ProductName ASC";
                    break;
                }
                case "Default":
                default:
                {
                    sql_orderBy = "ORDER BY\n" +
                                  "	MS221.[ORDER] ISNULL,\n" +
                                  "	CAST (MS221.[ORDER] AS INTEGER),\n" +   //先按客户常用产品的顺序
                                  "	CAST (IM14.[SalesCount] AS INTEGER) DESC,\n" +   //再按销售数降序
                                  "	CAST (MS06.[ORDER] AS INTEGER),\n" +
                                  "	MS06.ProductName";
                    break;
                }
            }

            // The group join is used only when the RS11 switch is on and at least one of the ids
            // is non-blank; otherwise %2$s is empty and only ?1 is bound.
            if(CM01_LesseeCM.isEnableRS11_Product_CustomerGroup()
                    && (!TextUtils.isEmptyOrOnlyWhiteSpace(customerId)|| !TextUtils.isEmptyOrOnlyWhiteSpace(customerGroupId))) {
                if (!TextUtils.isEmptyOrOnlyWhiteSpace(customerGroupId)) {
                    // With a group id, the InnerJoinRs11 fragment is used and the group id is
                    // bound as the second argument; a null customer id is bound as an empty
                    // string.
                    return getMapByArgs("SKU", String.format(sql_getAllProductSkuItemsWithCustomerId, sql_orderBy, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11, "MS06.TID"),extraGiftProductType), new String[]{TextUtils.valueOfNoNull(customerId), customerGroupId});
                }else{
                    // With only a customer id, the InnerJoinRs11AndRs09 fragment is used with a
                    // single bound argument.
                    return getMapByArgs("SKU", String.format(sql_getAllProductSkuItemsWithCustomerId, sql_orderBy, TextUtils.getString(R.string.sql_getStockProductInfo_InnerJoinRs11AndRs09,"MS06.TID"),extraGiftProductType), new String[]{TextUtils.valueOfNoNull(customerId)});
                }
            }else{
                return getMapByArgs("SKU", String.format(sql_getAllProductSkuItemsWithCustomerId, sql_orderBy,"",extraGiftProductType), new String[]{TextUtils.valueOfNoNull(customerId)});
            }
        }

        /**
         * 获取所有SKU产品信息，不同于{@link #getAllSkuAndEntityMapWithNoLimit}，
         * 涉及RS11_Product_CustomerGroup过滤，按默认方式排序
         * @return SKU<=>ProductInfo
         */
        @NonNull
        public Map<String, ProductSKUEntity> getAllSkuAndEntityMap(@Nullable String customerId, @Nullable String customerGroupId) {
            // Cached per customer and group; a null group id still forms a key, since Java
            // concatenation gives "getAllSkuAndEntityMapnull", and a null cached value counts as a
            // miss.
            String KEY = key("getAllSkuAndEntityMap" + customerGroupId);
            //noinspection unchecked
            Map<String,ProductSKUEntity> result = (Map<String, ProductSKUEntity>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, KEY);
            if(result != null) return result;
            // Always uses the default ordering and never adds the extra type.
            result = getAllSkuAndEntityMapWithNoCache("Default", customerId, customerGroupId, false);
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, KEY, result);
        }

        /**
         * 获取所有的SKU的信息，此方法获取的Map<SKU,ProductSKUEntity>不同于
         * {@link Dao#getAllSkuAndEntityMap(String, String)},后者有RS11_Product_CustomerGroup过滤条件
         * 1、无SKU过滤条件
         * 2、无RS11_Product_CustomerGroup的过滤
         * 3、无产品类型限制
         */
        @NonNull
        public Map<String, ProductSKUEntity> getAllSkuAndEntityMapWithNoCusGroupLimitAndNoTypeLimit() {
            // Global entry, not per customer; the resource query takes no arguments.
            String KEY = key("ProductSKUEntity.DAO.getAllSkuAndEntityMapWithNoCusGroupLimitAndNoTypeLimit");
            //noinspection unchecked
            return WhenFullInitSyncThenAutoClearCache.containsKey(KEY)
                    ?(Map<String,ProductSKUEntity>) WhenFullInitSyncThenAutoClearCache.get(KEY)
                    :WhenFullInitSyncThenAutoClearCache.put(KEY, this.getMapByArgs("SKU", R.string.sql_getAllProductSkuItemsNoTypeLimit, new String[]{}));
        }

        /**
         * 获取所有的SKU的信息，此方法获取的Map<SKU,ProductSKUEntity>不同于
         * {@link Dao#getAllSkuAndEntityMap(String, String)},后者有RS11_Product_CustomerGroup过滤条件
         * 1、无SKU过滤条件
         * 2、无RS11_Product_CustomerGroup的过滤
         */
        @NonNull
        public Map<String, ProductSKUEntity> getAllSkuAndEntityMapWithNoLimit() {
            String KEY = key("ProductSKUEntity.DAO.getAllSkuAndEntityMapWithNoLimit");
            //noinspection unchecked
            return WhenFullInitSyncThenAutoClearCache.containsKey(KEY)
                    ?(Map<String,ProductSKUEntity>) WhenFullInitSyncThenAutoClearCache.get(KEY)
                    :WhenFullInitSyncThenAutoClearCache.put(KEY, this.getMapByArgs("SKU", R.string.sql_getAllProductSkuItems, new String[]{}));
        }

        /**
         * @return 可空
         */
        @Nullable
        public ProductSKUEntity getEntity(String SKU) {
            // Returns null for a SKU that is absent from the unrestricted map, which is loaded and
            // cached on first use.
            return getAllSkuAndEntityMapWithNoLimit().get(SKU);
        }

        /**
         *
         * @return Key：ProductBelongKey<>SKUList
         */
        @NonNull
        public Map<String,List<String>> getProductBelongKeyAndSkuListMap(@Nullable String customerId, @Nullable String customerGroupId) {
            // Cached per customer and group in the same way as getAllSkuAndEntityMap, whose result
            // it regroups.
            String KEY = key("getProductBelongKeyAndSkuListMap" + customerGroupId);
            //noinspection unchecked
            Map<String,List<String>> result = (Map<String,List<String>>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, KEY);
            if(result != null) return result;
            result = new HashMap<>();
            for (ProductSKUEntity product : this.getAllSkuAndEntityMap(customerId, customerGroupId).values()) {
                // getProductBelongKey may query the table for an entity whose column is blank; the
                // contains check keeps each SKU once per list, and put simply stores the same list
                // again when it already exists.
                List<String> skuList = result.get(product.getProductBelongKey());
                if (skuList == null) {
                    skuList = new ArrayList<>();
                }
                if (!skuList.contains(product.getSKU())) {
                    skuList.add(product.getSKU());
                }
                result.put(product.getProductBelongKey(), skuList);
            }
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, KEY, result);
        }

        /**
         * 通过条形码找到对应的SKU。
         * @return 可能有多个
         */
        public static List<String> getMatchedSKUListByBarCode(String barCodeOrProductName) {
            // 过滤SKU
            return DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "SELECT DISTINCT\n" +
                            "\tMS06.SKU \n" +
                            "FROM\n" +
                            "\tMS06_Product AS MS06 \n" +
                            "WHERE\n" +
                            "\tMS06.IsDelete = 0 \n" +
                            "\tAND MS06.IsEnabled = 1 \n" +
                            "\tAND (\n" +
                            "\t\tMS06.BarCode = ?1 \n" + // 产品条码
                            ")", new String[]{barCodeOrProductName}));
        }

        /**
         * 通过条形码、产品名称或产品编码模糊匹配对应的SKU。
         * @return 可能有多个
         */
        @NonNull
        public static List<String> getMatchedSKUList(String barCodeOrProductNumberOrProductName) {
            // 过滤SKU
            return DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "SELECT DISTINCT\n" +
                    "\tMS06.SKU \n" +
                    "FROM\n" +
                    "\tMS06_Product AS MS06 \n" +
                    "WHERE\n" +
                    "\tMS06.IsDelete = 0 \n" +
                    "\tAND MS06.IsEnabled = 1 \n" +
                    "\tAND (\n" +
                    "\t\tMS06.BarCode LIKE ?1 \n" + // 产品条码
                    "\tOR MS06.ProductName LIKE ?1 \n" + // 产品名称，SKU可能不唯一
                    "\tOR MS06.ProductNumber LIKE ?1)", new String[]{String.format("%%%s%%", TextUtils.valueOfNoNull(barCodeOrProductNumberOrProductName))}));
        }

        /** 同上,isSlaveDomain 时在从域(副库)的产品表中匹配 */
        @NonNull
        public static List<String> getMatchedSKUList(String barCodeOrProductNumberOrProductName, boolean isSlaveDomain) {
            // Non-slave calls reuse the main-table overload. The "%%%s%%" pattern turns "abc" into
            // "%abc%" for a substring match, and a null input becomes "%%".
            if (!isSlaveDomain) return getMatchedSKUList(barCodeOrProductNumberOrProductName);
            return DBHelper.getStringList(DBHelper.getCursorByArgs(net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(true,
                    "SELECT DISTINCT MS06.SKU FROM MS06_Product AS MS06 WHERE MS06.IsDelete = 0 AND MS06.IsEnabled = 1\n" +
                    "  AND (MS06.BarCode LIKE ?1 OR MS06.ProductName LIKE ?1 OR MS06.ProductNumber LIKE ?1)"),
                    new String[]{String.format("%%%s%%", TextUtils.valueOfNoNull(barCodeOrProductNumberOrProductName))}));
        }

        /**
         * 通过产品编码找到对应的SKU
         * @return 找不到时为null；找到多个时返回第一个
         */
        @Nullable
        public static String getMatchedSKUByNumber(@Nullable String productNumber) {
            // 过滤SKU
            List<String> skuList = DBHelper.getStringList(DBHelper.getCursorByArgs(
                    "SELECT DISTINCT\n" +
                            "\tMS06.SKU \n" +
                            "FROM\n" +
                            "\tMS06_Product AS MS06 \n" +
                            "WHERE\n" +
                            "\tMS06.IsDelete = 0 \n" +
                            "\tAND MS06.IsEnabled = 1 \n" +
                            "\tAND (\n" +
                            "\t\tMS06.ProductNumber = ?1 \n" + // 产品编码
                            ")", new String[]{TextUtils.valueOfNoNull(productNumber)}));
            // No match logs a warning and returns null; several matches log a warning and return
            // the first SKU in the order the query produced.
            if(skuList.isEmpty()){
                LogEx.w("getMatchedSKUListByNumber", "通过产品编码找不到其对应的SKU", "产品编码=", productNumber);
                return null;
            }else if(skuList.size()>1){
                LogEx.w("getMatchedSKUListByNumber", "通过产品编码居然找到了多个SKU", "产品编码=", productNumber);
            }
            return skuList.get(0);
        }

        /**
         * 通过条形码找到对应的TID和SKU，按包装级别降序
         */
        @NonNull
        public static List<KeyValueEntity> getMatchedProductTidAndSkuListByBarCode(@Nullable String barCode) {
            // One barcode may match several TID/SKU rows; they come highest PackageLevel first, so
            // index 0 has the largest level.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("select distinct TID, SKU\n" +
                            "from MS06_Product\n" +
                            "where IsDelete = 0\n" +
                            "  and IsEnabled = 1\n" +
                            "  and BarCode = ?1\n" +
                            "order by PackageLevel desc\n",
                    new String[] {TextUtils.valueOfNoNull(barCode)}));
        }

        /**
         * 根据唯一码，查询匹配到的SKU
         */
        @Nullable
        public static String getSkuByTid(String productTid) {
            // 先从产品单位中查找，找不到再直接查MS06_Product
            ProductUnitEntity productUnit = new ProductUnitEntity.Dao().getProductEntityByProductId(productTid);
            // The unit table is consulted first; only when it has no entry for the TID does the
            // fallback read MS06_Product, limited to rows that are not deleted and are enabled.
            if (productUnit != null) {
                return productUnit.getSKU();
            }
            return DBHelper.getStringByArgs("SELECT SKU FROM MS06_Product WHERE IsDelete = 0 AND IsEnabled = 1 AND TID=?1",
                    new String[] {productTid});
        }
    }

    /**
     * 是否是赠品
     */
    public boolean isGiftProductType(){
        // Comparison that tolerates null; only the exact type key "02" counts.
        return TextUtils.valueOfNoNull(getProductTypeKey()).equals("02");
    }

    @NonNull
    public String getSKU() {
        return getValueNoNull("SKU");
    }

    protected void setSKU(String SKU) {
        this.setValue("SKU", SKU);
    }

    @NonNull
    public String getSKUName() {
        return getValueNoNull("SKUName");
    }

    protected void setSKUName(String SKUName) {
        this.setValue("SKUName", SKUName);
    }

    @NonNull
    public String getProductTypeKey() {
        return getValueNoNull("ProductTypeKey");
    }

    protected void setProductTypeKey(String ProductTypeKey) {
        this.setValue("ProductTypeKey", ProductTypeKey);
    }

    @NonNull
    public String getProductCategoryKey() {
        return getValueNoNull("ProductCategoryKey");
    }

    protected void setProductCategoryKey(String ProductCategoryKey) {
        this.setValue("ProductCategoryKey", ProductCategoryKey);
    }

    @NonNull
    public String getProductBelongKey() {
        // When the loaded row has no ProductBelongKey, it is read from the row whose TID equals
        // this SKU and stored back on the entity, so later calls skip the query; a blank result
        // leaves the column blank, and it is queried again next time.
        String value = getValueNoNull("ProductBelongKey");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            value = DBHelper.getStringByArgs("SELECT ProductBelongKey FROM MS06_Product WHERE TID=?1", new String[]{getSKU()});
            setValue("ProductBelongKey", value);
        }
        return TextUtils.valueOfNoNull(value);
    }

    protected void setProductBelongKey(String ProductBelongKey) {
        this.setValue("ProductBelongKey", ProductBelongKey);
    }

    /**
     * 产品所属分类 name
     */
    @NonNull
    public String getProductBelongName() {
        // Same lazy pattern: the name is looked up in the "C402" tree keys by this product's
        // belong key and stored, so repeat calls read the saved column.
        String value = getValueNoNull("ProductBelongName");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            value = SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C402",this.getProductBelongKey());
            setValue("ProductBelongName", value);
        }
        return TextUtils.valueOfNoNull(value);
    }

    /** SKU在本地产品表中的状态,供库存缺失SKU阻断器显示与判断 */
    public static class MissingSkuLocalState {
        /** 本地产品表有该SKU的行 */
        public boolean found;
        /**
         * True only when IsDelete is exactly "1".
         */
        public boolean deleted;
        /**
         * True unless IsEnabled is exactly "1", so a null column counts as disabled.
         */
        public boolean disabled;
        /** 有最小单位行(TID = SKU) */
        public boolean minUnit;
        /**
         * Name, code and type come from the minimum-unit row when there is one, and otherwise from
         * whichever row for the SKU came first.
         */
        public String productName;
        public String productCode;
        public String productTypeKey;
    }
}
