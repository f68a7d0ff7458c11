/*
 * Wraps one product row as a key-value entity: its getters and setters read and write named
 * columns, and it adds derived values such as the effective price with its min and max limits and
 * a good-stock flag. A linked big-pack product, a conversion entity and the promotion strings live
 * in plain fields beside the value map. The parceling code writes those fields after the base
 * values, and the creator reads them back in the same order. The nested DAO runs SQLite queries
 * against the product table and its day-coin rule tables. It caches some lookups by key in a
 * shared cache and binds login, language, warehouse and clock values taken from global
 * configuration.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * Column-backed properties share the inherited value map, so a key written by setValue is what the
 * matching getter reads back, including values filled in by the DAO queries below.
 */
public class ProductEntity  extends BaseObjectEntity  implements Parcelable {
    public ProductEntity() {
    }

    public String getBarCode() {//BarCode	产品条形码
        return getValueNoNull("BarCode");
    }

    public void setBarCode(String value) {
        setValue("BarCode",value);
    }

    public String getBatch() {//Batch	产品批号
        return getValueNoNull("Batch");
    }

    public void setBatch(String value) {
        setValue("Batch",value);
    }

    /**
     * Linked big-pack product, kept outside the value map; it is parceled as a nested
     * ProductEntity and may be null.
     */
    private ProductEntity mBigPackProductEntity;

    public ProductEntity getBigPackProductEntity() {
        return mBigPackProductEntity;
    }

    public void setBigPackProductEntity(ProductEntity value) {
        mBigPackProductEntity = value;
    }

    public String getCostPrice() {//CostPrice	产品成本
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String value) {
        setValue("CostPrice",value);
    }

    public String getCount() {//Count	产品库存数量
        return getValueNoNull("Count");
    }

    public void setCount(String value) {
        setValue("Count",value);
    }

    public String getDealerID()//商家ID
    {
        return getValueNoNull("DealerID");
    }

    public String getDealerName() //商家名称
    {
        return getValueNoNull("DealerName");
    }

    public String getIsEnabled() {//IsEnabled	是否启用
        return getValueNoNull("IsEnabled");
    }

    public String getIsGood()//IsGood	产品好坏
    {
        return getValueNoNull("IsGood");
    }

    public void setIsGood(String value) {
        setValue("IsGood",value);
    }

    /**
     * Despite its name this reads StockSatus, not IsGood: "01" gives true, and any other value,
     * including an empty one, gives false.
     */
    public boolean getIsGoodAsBoolean()//由库存状态判断是否良品
    {
        return "01".equals(getStockSatus());
    }

    public String getLastOrderPrice() {//LastOrderPrice	上次订单价格
        return getValueNoNull("LastOrderPrice");
    }

    public void setLastOrderPrice(String value) {
        setValue("LastOrderPrice",value);
    }

    public String getMaxPrice()//MaxPrice	最高限价
    {
        return getValueNoNull("MaxPrice");
    }

    /**
     * Private, so it is read only by getNewMaxPrice when a scheme price is present.
     */
    private String getMaxPrice2()//MaxPrice2	最高限价(考虑方案价格)
    {
        return getValueNoNull("MaxPrice2");
    }

    public String getMinPrce() //最低限价
    {
        return getValueNoNull("MinPrce");
    }

    /**
     * Private, so it is read only by getNewMinPrice when a scheme price is present.
     */
    private String getMinPrce2() //最低限价(考虑方案价格)
    {
        return getValueNoNull("MinPrce2");
    }

    /**
     * 方案价格 ProductPrice不为空 就优先使用 MinPrce2 ProductPrice  MaxPrice2
     * 否则使用 MinPrce  StandardPrice MaxPrice
     */
    public String getNewPrice() //价格
    {
        // Example: with ProductPrice "" and StandardPrice "12.5" this returns
        // NumberUtils.getPrice("12.5"); with ProductPrice "10" it returns the formatted "10"
        // whatever StandardPrice holds.
        return TextUtils.isEmpty(getProductPrice()) ? NumberUtils.getPrice(getStandardPrice()):NumberUtils.getPrice(getProductPrice());
    }

    public String getNewMinPrice() {//商品最低限价
        // The switch tests ProductPrice, not the limit itself, so when a scheme price is set an
        // empty MinPrce2 is used even if MinPrce has a value.
        return TextUtils.isEmpty(getProductPrice()) ? NumberUtils.getPrice(getMinPrce()):NumberUtils.getPrice(getMinPrce2());
    }

    public String getNewMaxPrice() {//商品最高限价
        // Same switch as getNewMinPrice, keeping the price and both limits from one source: all
        // three come from the scheme columns or all three from the standard ones.
        return TextUtils.isEmpty(getProductPrice()) ? NumberUtils.getPrice(getMaxPrice()):NumberUtils.getPrice(getMaxPrice2());
    }

    public String getOrigin() { //商品产地
        return getValueNoNull("Origin");
    }

    public String getProductBelongKey() {//ProductBelongKey		品牌
        return getValueNoNull("ProductBelongKey");
    }

    public void setProductBelongKey(String value) {
        setValue("ProductBelongKey",value);
    }

    public String getProductBelongValue() {//ProductBelongValue		品牌

        return getValueNoNull("ProductBelongValue");
    }

    public String getProductCategoryKey() {//ProductCategoryKey		品类
        return getValueNoNull("ProductCategoryKey");
    }

    public void setProductCategoryKey(String value) {
        setValue("ProductCategoryKey",value);
    }

    public String getProductCategoryValue() {//ProductCategoryValue		品类
        return getValueNoNull("ProductCategoryValue");
    }

    /**
     * Conversion entity kept outside the value map; only its ContentValues travel through the
     * parcel, and the creator rebuilds a new instance from them.
     */
    private RS06_ProductConvertEntity mProductConvertEntity;

    public RS06_ProductConvertEntity getProductConvertEntity() {
        return mProductConvertEntity;
    }

    public void setProductConvertEntity(RS06_ProductConvertEntity value) {
        mProductConvertEntity = value;
    }

    public String getProductName()//ProductName	商品名称
    {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String value) {
        setValue("ProductName",value);
    }

    public String getProductNumber()//ProductNumber	商品编号
    {
        return getValueNoNull("ProductNumber");
    }

    public void setProductNumber(String value) {
        setValue("ProductNumber",value);
    }

    /**
     * Private, so the scheme price is reached only through the three getNew methods, while
     * setProductPrice stays public.
     */
    private String getProductPrice() {//ProductPrice	价格
        return getValueNoNull("ProductPrice");
    }

    public void setProductPrice(String value) {
        setValue("ProductPrice",value);
    }

    /**
     * Reads the same Count key as getCount, so both return the same value.
     */
    public String getProductStockCount() {//Count	产品库存数量
        return getValueNoNull("Count");
    }

    public String getProductTypeKey()//ProductTypeKey	商品类型
    {
        return getValueNoNull("ProductTypeKey");
    }

    public void setProductTypeKey(String value) {
        setValue("ProductTypeKey",value);
    }

    public String getProductUnit()//ProductUnit	商品单位
    {
        return getValueNoNull("ProductUnit");
    }

    public void setProductUnit(String value) {
        setValue("ProductUnit",value);
    }

    public String getProductUnitID()//ProductUnitID	商品单位ID
    {
        return getValueNoNull("ProductUnitID");
    }

    /**
     * Promotion details are plain fields, not map columns, so they are set only through these
     * accessors and the parcel code.
     */
    private String mPromotionContent;
    private String mPromotionEndDateTime;
    private String mPromotionIsEnabled;
    private String mPromotionStartDateTime;

    public String getPromotion_Content() {
        return mPromotionContent;
    }

    public void setPromotion_Content(String value) {
        mPromotionContent = value;
    }

    public String getPromotion_EndDateTime() {
        return mPromotionEndDateTime;
    }

    public void setPromotion_EndDateTime(String promotionEndDateTime) {
        mPromotionEndDateTime = promotionEndDateTime;
    }

    public String getPromotion_IsEnabled() {
        return mPromotionIsEnabled;
    }

    public void setPromotion_IsEnabled(String promotionIsEnabled) {
        mPromotionIsEnabled = promotionIsEnabled;
    }

    public String getPromotion_StartDateTime() {
        return mPromotionStartDateTime;
    }

    public void setPromotion_StartDateTime(String promotionStartDateTime) {
        mPromotionStartDateTime = promotionStartDateTime;
    }

    public String getRate()
    {
        // The rate comes from column F16, which both JML_RXSB queries select alongside the config
        // table's separate Rate column.
        return getValueNoNull("F16");
    }

    public String getRemark() {//Remark	备注
        return getValueNoNull("Remark");
    }

    public String getReturnTypeKey() {//ReturnTypeKey
        return getValueNoNull("ReturnTypeKey");
    }

    public void setReturnTypeKey(String value) {
        setValue("ReturnTypeKey",value);
    }

    public String getSKU()//SKU
    {
        return getValueNoNull("SKU");
    }

    public String getSpec()//Spec	商品规格
    {
        return getValueNoNull("Spec");
    }

    public void setSpec(String value) {
        setValue("Spec",value);
    }

    public String getStandardPrice()//StandardPrice	商品标准价格
    {
        return getValueNoNull("StandardPrice");
    }

    public String getStockSatus()//StockSatus	库存状态:01 好
    {
        return getValueNoNull("StockSatus");
    }

    public void setStockSatus(String value) {
        setValue("StockSatus",value);
    }

    /**
     * getTidAndEntity4JML_RXSB_Cached keys its map on this same TID column.
     */
    @Override
    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public String getUseTypeKey() {//UseTypeKey
        return getValueNoNull("UseTypeKey");
    }

    public void setUseTypeKey(String value) {
        setValue("UseTypeKey",value);
    }

    public String getVehicleCount()//VehicleCount	商品车销库存
    {
        // Unlike the other column getters here, this one goes through getValue rather than
        // getValueNoNull.
        return getValue("VehicleCount");
    }

    public String getWarehouseID()//WarehouseID	仓库Id
    {
        return getValueNoNull("WarehouseID");
    }

    public void setWarehouseID(String value)
    {
        // getFakeCouldSellProductById overwrites this value with the vehicle warehouse ID after
        // loading.
        setValue("WarehouseID",value);
    }

    /**
     * 是否良品
     * @return true:良品 false:非良品
     */
    public boolean isGood()
    {
        // Same StockSatus test as getIsGoodAsBoolean, so the two always agree.
        return "01".equals(getStockSatus());
    }


    public void setOrder(String value) {
        // The key keeps its brackets, matching the quoted [Order] column used in the ordering
        // clauses below, since Order is an SQL keyword.
        setValue("[Order]",value);
    }




    /**
     * Instance methods load ProductEntity lists through BaseEntityDao, using SQL from string
     * resources or from the builders below; static methods query through DBHelper directly and
     * need no Context.
     */
    public static class ProductEntityDao extends BaseEntityDao<ProductEntity> {
        public ProductEntityDao(Context context) {
            super(context);
        }

        @Nullable
        public static KeyValueEntity getProductCategoryKeyAndIsSku(String productNumber) {
            // The prefix keeps this entry apart from the other lookups sharing the same cache; a
            // hit returns the stored entity with no query.
            String key = "getProductCategoryKeyAndIsSku." + productNumber;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            {
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            else
            {
                // TID = SKU makes isSku the result of a comparison, 1 when the row's TID equals
                // its SKU and 0 otherwise; LIMIT 1 keeps a single row if the number repeats. The
                // value returned by put is what the caller gets.
                return WhenFullInitSyncThenAutoClearCache.put(key, DBHelper.getKeyValueEntity(
                        DBHelper.getCursorByArgs(
                                "select ProductCategoryKey, TID = SKU AS isSku\n" +
                                "from MS06_Product\n" +
                                "where IsDelete = 0\n" +
                                "  AND ProductNumber = ?1\n" +
                                "LIMIT 1;", TextUtils.valueOfNoNull(productNumber))
                ));
            }
        }

        @Nullable
        public static KeyValueEntity getProductNameAndBelongKeyByProductNumber(String productNumber) {
            // The prefix differs from the method name but also from
            // getProductCategoryKeyAndIsSku's, so the two never share an entry for the same
            // product number.
            String key = "getProductBelongKeyByProductNumber." + productNumber;
            if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            {
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }
            else
            {
                return WhenFullInitSyncThenAutoClearCache.put(key, DBHelper.getKeyValueEntity(
                        DBHelper.getCursorByArgs(
                                "select ProductName,ProductBelongKey\n" +
                                "from MS06_Product\n" +
                                "where IsDelete = 0\n" +
                                "  AND ProductNumber = ?1\n" +
                                "LIMIT 1;", new String[]{TextUtils.valueOfNoNull(productNumber)})
                ));
            }
        }

        /**
         * 商品名称加上已删除/已禁用的状态说明
         */
        @NonNull
        public static String getProductStatusByProductNumber(@Nullable String productNumber) {
            // Blank input returns an empty string without touching the database.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(productNumber)) {
                return "";
            }
            // There is no IsDelete filter, so deleted products still resolve. The name is placed
            // between the two escaped characters and followed by one escaped text when IsDelete =
            // 1 and another when IsEnabled = 0, possibly both. The outer valueOfNoNull wraps the
            // lookup for the case where no row matches.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(
                    "select '\u201c' || ProductName || '\u201d'\n" +
                    "           || case when IsDelete = 1 then '\u5df2\u5220\u9664' else '' end\n" +
                    "           || case when IsEnabled = 0 then '\u5df2\u7981\u7528' else '' end\n" +
                    "from MS06_Product\n" +
                    "where ProductNumber = ?1", new String[]{TextUtils.valueOfNoNull(productNumber)}));
        }

        public static List<KeyValueEntity> getSkuAndNameListByProductBelongKey(String productBelongKey) {
            // Returns only rows that head their SKU (TID = SKU), are enabled and are not deleted;
            // distinct drops repeated SKU and name pairs.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    "select distinct SKU, ProductName\n" +
                    "from MS06_Product\n" +
                    "where IsDelete = 0\n" +
                    "  AND IsEnabled = 1\n" +
                    "  AND TID = SKU\n" +
                    "  AND ProductBelongKey = ?1;\n", new String[]{TextUtils.valueOfNoNull(productBelongKey)}));
        }

        public static BigDecimal getStandardPrice(String productID) {
            // Missing, deleted or disabled products give no row; 0.0 is passed to obj2BigDecimal
            // as the default for that case.
            return Utils.obj2BigDecimal(DBHelper.getStringByArgs(
                    "SELECT StandardPrice FROM MS06_Product WHERE IsDelete=0 AND IsEnabled=1 AND TID=?1",
                    new String[]{productID}), 0.0);
        }

        public ProductEntity getFakeCouldSellProductById(String productID) {
            // Binds the language code and then the product ID into the query held in the string
            // resource.
            final List<ProductEntity> data = super.getListByArgs(R.string.sql_get_fake_cold_sell_product_by_id
                    , VSfaConfig.getLanguageCode(), productID);
            // A null or empty result means no match; only the first row is used.
            if (data == null || data.isEmpty()) return null;
            final ProductEntity entity = data.get(0);
            // Forces the vehicle warehouse, whatever WarehouseID the row carried.
            entity.setWarehouseID(VSfaConfig.getVehicleWarehouseID());
            return entity;
        }

        public ProductEntity getProductDetail(String productID) {
            // Arguments are the product ID and then the language code, the reverse of the order
            // used by getFakeCouldSellProductById.
            final List<ProductEntity> data = super.getList(R.string.get_product_detail
                    , productID, VSfaConfig.getLanguageCode());
            if (data.isEmpty()) {
                return null;
            }
            // First row only; null is returned when nothing matches.
            return data.get(0);
        }

        public List<ProductEntity> getProductList() {
            return super.getList(R.string.sql_get_product_list, VSfaConfig.getLanguageCode());
        }

        public List<ProductEntity> getProductList4JML_RXSB(String merchantID) {
            // Binds ?1 as the logged-in person ID, ?2 as merchantID, matched against the rule's
            // OrgID, and ?3 as the current clock time, of which the query compares only the first
            // ten characters as a date.
            return super.getListByArgs(getProductList4JML_RXSB_getSqlV1(),
                    new String[]{
                            VSfaConfig.getLastLoginEntity().getPersonID(),
                            merchantID,
                            VSfaInnerClock.getCurrentDateTime4DB(),
                    });
        }

        /**
         * @param merchantID OrgID
         * @param useInitData 为true时不按OrgID过滤
         */
        public List<ProductEntity> getProductList4JML_XLSB(String merchantID, boolean useInitData) {
            // true uses the V2 query, which takes no org parameter, so merchantID is ignored;
            // false filters by merchantID through the resource query.
            if(useInitData) {
                return super.getListByArgs(getProductList4JML_RXSB_getSqlV2(),
                        new String[]{
                                VSfaConfig.getLastLoginEntity().getPersonID(),
                                VSfaInnerClock.getCurrentDateTime4DB(),
                        });
            }else{
                return super.getListByArgs(R.string.sql_get_product_list_by_orgId,
                        new String[]{
                                VSfaConfig.getLanguageCode(),
                                merchantID,
                                VSfaInnerClock.getCurrentDateTime4DB(),
                        });
            }
        }

        @NonNull
        public Map<String, ProductEntity> getTidAndEntity4JML_RXSB_Cached()
        {
            // The key is fixed, so the person ID and date bound on the first uncached call shape
            // the map that every later call returns for as long as the cache holds the entry.
            if(WhenFullInitSyncThenAutoClearCache.containsKey("TidAndEntity4JML_RXSB_Cached")){
                return WhenFullInitSyncThenAutoClearCache.get("TidAndEntity4JML_RXSB_Cached");
            }else{
                // getMapByArgs keys each loaded entity by its TID column.
                return WhenFullInitSyncThenAutoClearCache.put("TidAndEntity4JML_RXSB_Cached"
                        ,super.getMapByArgs("TID", getProductList4JML_RXSB_getSqlV2(),new String[]{
                                VSfaConfig.getLastLoginEntity().getPersonID(),
                                VSfaInnerClock.getCurrentDateTime4DB()}));
            }
        }

        public List<ProductEntity> getWarehouseProductList() {
            return getWarehouseProductList(SORT.Default.name());
        }

        /**
         * Only the names matter: callers pass them as strings, and getWarehouseProductList
         * compares against the literal "Name".
         */
        private enum SORT {
            Default,  // 默认排序
            Name, //名称排序
        }

        public List<ProductEntity> getWarehouseProductList(String sortType) {
            String orderBy;
            // A switch on a String throws NullPointerException for null; every other value except
            // "Name", including "Default" and unknown ones, takes the default branch.
            switch (sortType) {
                case "Name":
                    orderBy = " ORDER BY\n" +
                            "\t MS06.ProductName ASC";
                    break;
                default:
                    // PCORDER must be a column of the resource query this clause is appended to;
                    // rows sort by it, then by product Order numerically, then by category and
                    // name ascending.
                    orderBy = " ORDER BY\n" +
                            "\t CAST (PCORDER AS INTEGER) ASC,\n" +
                            "\t CAST (MS06.[Order] AS INTEGER) ASC,\n" +
                            "\t MS06.ProductCategoryKey ASC,\n" +
                            "\t MS06.ProductName ASC";
            }

            // orderBy is substituted into the resource template, so it must stay a complete ORDER
            // BY clause.
            final String sqlTemplate = TextUtils.getString(R.string.sql_get_warehouse_product_lists, orderBy);
            final String vehicleWarehouseID = VSfaConfig.getVehicleWarehouseID();
            // Binds the language code and then the vehicle warehouse ID.
            return this.getListByArgs(sqlTemplate, VSfaConfig.getLanguageCode(), vehicleWarehouseID);
        }

        @NonNull
        private String getProductList4JML_RXSB_getSqlV1() {
             // Joins owners to rules of type '01', then to config rows, then to products. A config
             // row matches a product either directly by TID (ConfigObject '01') or by brand key
             // (ConfigObject '02'), and only rules whose StartDate date part is on or before that
             // of ?3 count. Rate, cost, profit and standard price come from the config row, not
             // the product. PCORDER example: a common order of 3 gives 3, while a missing or
             // non-positive order gives 100000, so those products sort after every ordered one.
             return "    SELECT distinct C.Rate,\n" +
                     "           C.CostPrice,\n" +
                     "           C.Profit,\n" +
                     "           C.StandardPrice,\n" +
                     "\n" +
                     "           P.TID,\n" +
                     "           P.ProductNumber,\n" +
                     "           P.ProductName,\n" +
                     "           P.ProductTypeKey,\n" +
                     "           P.ProductBelongKey,\n" +
                     "           p.Origin,\n" +
                     "           P.ProductCategoryKey,\n" +
                     "           P.Spec,\n" +
                     "           P.BarCode,\n" +
                     "           /*p.StandardPrice,*/\n" +
                     "           p.MaxPrice,\n" +
                     "           p.MinPrce,\n" +
                     "           p.SKU,\n" +
                     "           /*p.CostPrice,*/\n" +
                     "           p.F16,\n" +
                     "           P.ProductUnitID AS ProductUnitID,\n" +
                     "           P.ProductUnit   AS ProductUnit,\n" +
                     "           (\n" +
                     "               CASE\n" +
                     "                   WHEN CAST(PC.[Order] AS INTEGER) > 0 THEN\n" +
                     "                       PC.[Order]\n" +
                     "                   ELSE\n" +
                     "                       100000\n" +
                     "                   END\n" +
                     "               )           AS PCORDER\n" +
                     "    from RS115_DayCoinRules_Ower OW\n" +
                     "             INNER JOIN MS281_DayCoinRules R\n" +
                     "                        ON R.IsDelete = 0\n" +
                     "                            AND R.TID = OW.DayCoinRulesID\n" +
                     "                            AND R.RuleType = '01'\n" +
                     "             INNER JOIN TS117_DayCoinConfig C\n" +
                     "                        ON C.IsDelete = 0\n" +
                     "                            AND C.MS281ID = R.TID\n" +
                     "             INNER JOIN MS06_Product P\n" +
                     "                        ON P.IsDelete = 0\n" +
                     "                            AND P.IsEnabled = 1\n" +
                     "                            AND\n" +
                     "                              (\n" +
                     "                                (C.ConfigObject= '01' AND C.ProductID = P.TID)\n" +
                     "                                OR\n" +
                     "                                (C.ConfigObject= '02' AND C.ProductID = P.ProductBelongKey)\n" +
                     "                              )\n" +
                     "                            AND P.ProductTypeKey in ('01', '02', '04', '05')\n" +
                     "             LEFT JOIN t_common_product AS PC\n" +
                     "                       ON PC.TID = P.TID\n" +
                     "    where OW.OwerID = ?1\n" +
                     "      AND R.OrgID = ?2\n" +
                     "      AND date(substr(R.StartDate, 1, 10)) <= date(substr(?3, 1, 10))\n" +
                     "        /*AND C.Channel = //Alex Said:No Need At ALL On APP.*/\n" +
                     "\n" +
                     "    ORDER BY CAST(PCORDER AS INTEGER),\n" +
                     "             CAST(p.[Order] AS INTEGER),\n" +
                     "             P.ProductCategoryKey desc,\n" +
                     "             P.ProductName desc";
        }

        private String getProductList4JML_RXSB_getSqlV2() {
            // The allSku subquery collects SKU values. Its first branch takes configured products
            // that head their own SKU (TID = SKU), and the second takes the SKU of configured
            // products that don't. Every enabled product sharing one of those SKUs is returned,
            // and config prices attach only to rows whose own TID was configured. Example:
            // configuring variant B with SKU S returns all products with SKU S, with the ts117
            // columns filled for B and null for the rest. Only ConfigObject '01' counts, and no
            // OrgID filter applies.
            return "SELECT distinct ts117.Rate,\n" +
                    "                ts117.CostPrice,\n" +
                    "                ts117.Profit,\n" +
                    "                ts117.StandardPrice,\n" +
                    "\n" +
                    "                P.TID,\n" +
                    "                P.ProductNumber,\n" +
                    "                P.ProductName,\n" +
                    "                P.ProductTypeKey,\n" +
                    "                P.ProductBelongKey,\n" +
                    "                p.Origin,\n" +
                    "                P.ProductCategoryKey,\n" +
                    "                P.Spec,\n" +
                    "                P.BarCode,\n" +
                    "                p.MaxPrice,\n" +
                    "                p.MinPrce,\n" +
                    "                p.SKU,\n" +
                    "                p.F16,\n" +
                    "                P.ProductUnitID AS ProductUnitID,\n" +
                    "                P.ProductUnit   AS ProductUnit\n" +
                    "from (select ProductID\n" +
                    "      from TS117_DayCoinConfig ts117\n" +
                    "               inner join MS06_Product ms06\n" +
                    "                          on ms06.IsDelete = 0\n" +
                    "                              and ms06.IsEnabled = 1\n" +
                    "                              and ms06.tid = ms06.SKU\n" +
                    "                              and ms06.tid = ts117.ProductID\n" +
                    "\n" +
                    "               INNER JOIN RS115_DayCoinRules_Ower rs115\n" +
                    "                          ON rs115.IsDelete = 0\n" +
                    "                              and rs115.OwerID = ?1\n" +
                    "               INNER JOIN MS281_DayCoinRules ms281\n" +
                    "                          ON ms281.IsDelete = 0\n" +
                    "                              AND ms281.TID = rs115.DayCoinRulesID\n" +
                    "                              AND ms281.RuleType = '01'\n" +
                    "                              AND date(substr(ms281.StartDate, 1, 10)) <= date(substr(?2, 1, 10))\n" +
                    "      where ts117.IsDelete = 0\n" +
                    "        and ts117.ConfigObject = '01'\n" +
                    "        AND ts117.MS281ID = ms281.TID\n" +
                    "      union\n" +
                    "      select SKU\n" +
                    "      from TS117_DayCoinConfig ts117\n" +
                    "               inner join MS06_Product ms06\n" +
                    "                          on ms06.IsDelete = 0\n" +
                    "                              and ms06.IsEnabled = 1\n" +
                    "                              and ms06.tid <> ms06.SKU\n" +
                    "                              and ms06.tid = ts117.ProductID\n" +
                    "\n" +
                    "               INNER JOIN RS115_DayCoinRules_Ower rs115\n" +
                    "                          ON rs115.IsDelete = 0\n" +
                    "                              and rs115.OwerID = ?1\n" +
                    "               INNER JOIN MS281_DayCoinRules ms281\n" +
                    "                          ON ms281.IsDelete = 0\n" +
                    "                              AND ms281.TID = rs115.DayCoinRulesID\n" +
                    "                              AND ms281.RuleType = '01'\n" +
                    "                              AND date(substr(ms281.StartDate, 1, 10)) <= date(substr(?2, 1, 10))\n" +
                    "      where ts117.IsDelete = 0\n" +
                    "        and ts117.ConfigObject = '01'\n" +
                    "        AND ts117.MS281ID = ms281.TID)\n" +
                    " as allSku\n" +
                    "         INNER JOIN MS06_Product P\n" +
                    "                    ON P.IsDelete = 0\n" +
                    "                        AND P.IsEnabled = 1\n" +
                    "                        AND P.ProductTypeKey in ('01', '02', '04', '05')\n" +
                    "                        AND P.SKU = allSku.ProductID\n" +
                    "         LEFT JOIN RS115_DayCoinRules_Ower rs115\n" +
                    "                   ON rs115.IsDelete = 0\n" +
                    "                       and rs115.OwerID = ?1\n" +
                    "         LEFT JOIN MS281_DayCoinRules ms281\n" +
                    "                   ON ms281.IsDelete = 0\n" +
                    "                       AND ms281.TID = rs115.DayCoinRulesID\n" +
                    "                       AND ms281.RuleType = '01'\n" +
                    "                       AND date(substr(ms281.StartDate, 1, 10)) <= date(substr(?2, 1, 10))\n" +
                    "         LEFT JOIN TS117_DayCoinConfig ts117\n" +
                    "                   ON ts117.IsDelete = 0\n" +
                    "                       and ts117.ConfigObject = '01'\n" +
                    "                       AND ts117.MS281ID = ms281.TID\n" +
                    "                       and ts117.ProductID = p.TID\n" +
                    "ORDER BY CAST(p.[Order] AS INTEGER),\n" +
                    "         P.ProductCategoryKey desc,\n" +
                    "         P.ProductName desc";
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base values go first, and CREATOR reads them back with setValues(in) first; the
        // remaining writes must stay in the same order as the reads there.
        super.writeToParcel(dest, flags);
        // A null big-pack entity is allowed; readParcelable then returns null on the other side.
        dest.writeParcelable(this.getBigPackProductEntity(),flags);

        // Only the conversion entity's ContentValues are written, or null when there is no entity;
        // the creator checks for null before rebuilding one.
        ContentValues values = this.getProductConvertEntity()!=null?this.getProductConvertEntity().getValues():null;
        dest.writeParcelable(values,flags);
        // The order is content, start, end, enabled, which matches the reads in createFromParcel
        // but not the field declaration order.
        dest.writeString(this.mPromotionContent);
        dest.writeString(this.mPromotionStartDateTime);
        dest.writeString(this.mPromotionEndDateTime);
        dest.writeString(this.mPromotionIsEnabled);
    }

    /**
     * Parcelable factory that rebuilds the entity by reading back exactly what writeToParcel
     * wrote, in the same sequence.
     */
    public static final Parcelable.Creator<ProductEntity> CREATOR
            = new Parcelable.Creator<ProductEntity>() {

        @Override
        public ProductEntity createFromParcel(Parcel in) {
            ProductEntity bean = new ProductEntity();
            // Restores the base value map written by super.writeToParcel.
            bean.setValues(in);
            bean.setBigPackProductEntity((ProductEntity) in.readParcelable(ProductEntity.class.getClassLoader()));
            // The ContentValues are read with the RS06 class loader, and a non-null value becomes
            // a fresh RS06_ProductConvertEntity, so the receiver gets a new object rather than the
            // sender's instance.
            final ContentValues readParcelable = in.readParcelable(RS06_ProductConvertEntity.class.getClassLoader());
            if(readParcelable != null) {
                RS06_ProductConvertEntity productConvertEntity = new RS06_ProductConvertEntity();
                productConvertEntity.setValues(readParcelable);
                bean.setProductConvertEntity(productConvertEntity);
            }
            // The four promotion strings are read in the same order writeToParcel wrote them;
            // swapping any two would put each value into the wrong field without any error.
            bean.mPromotionContent = in.readString();
            bean.mPromotionStartDateTime = in.readString();
            bean.mPromotionEndDateTime = in.readString();
            bean.mPromotionIsEnabled = in.readString();
            return bean;
        }

        @Override
        public ProductEntity[] newArray(int size) {
            return new ProductEntity[size];
        }

    };
}
