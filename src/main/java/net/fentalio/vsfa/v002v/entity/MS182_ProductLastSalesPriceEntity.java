/*
 * Holds each customer's last sale price per product and decides which price an order line should
 * start from. The price methods look up the last price in a per-customer map cached in
 * WhenFullInitSyncThenAutoClearCacheByCustomerId, which is filled by one grouped query over recent
 * rows. They fall back to the product's standard price when no usable last price exists or, with
 * price limits enabled, when that price lies outside the max/min bounds.
 * updateTheCustomerLastSalesPrice rebuilds table rows from sale notes and delivery orders, logging
 * any failure instead of throwing.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class MS182_ProductLastSalesPriceEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS182_ProductLastSalesPrice";

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getLastSalesDateTime() {
        return getValueNoNull("LastSalesDateTime");
    }

    public void setLastSalesDateTime(String value) {
        setValue("LastSalesDateTime", value);
    }

    public String getLastSalesPrice() {
        return getValueNoNull("LastSalesPrice");
    }

    public void setLastSalesPrice(String value) {
        setValue("LastSalesPrice", value);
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

    public static class DAO extends BaseEntityDao<MS182_ProductLastSalesPriceEntity> {
        /**
         * Uses the application instance as the context, so the DAO can be built without a Context
         * from the caller.
         */
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * @param customerID 客户ID
         * @param productCodeAndUnits 商品
         * @return 实际售价
         */
        public static String getFinalProductPrice(String customerID, ProductUnit productCodeAndUnits){
            // These rules are shared by the Big and Small variants. A missing, unparsable or
            // non-positive last price falls back to the product price. Otherwise, when limits are
            // enabled, exceeding a max above 0 or undercutting a min of 0 or more also falls back.
            // Example: last price 12 with max 10 gives the product price; last 8 with max 10 and
            // min 9 gives the product price; last 9.5 in that range stays 9.5.
            String dbPrice = getLastSalesPrice(customerID, productCodeAndUnits.getProductID());

            // -1 is the fallback for a missing or non-numeric price, which the <= 0 test below
            // sends to the product price.
            double productPrice = Utils.obj2double(dbPrice, -1);
            if (productPrice <= 0) {//表中无上次售价或表中上次售价<=0
                dbPrice = productCodeAndUnits.getProductPrice();
            } else {//表中上次售价>0
                if (productCodeAndUnits.isEnablePriceLimits()) {
                    double maxPrice = Utils.obj2double(productCodeAndUnits.getMaxPrice(), -1);
                    // actualPriceTemp receives the parsed min inside the else-if condition. It is
                    // parsed only when the max test did not already fall back, and a min of
                    // exactly 0 still counts as a bound.
                    double actualPriceTemp = -1;
                    // A max that parses to 0 or less, including the -1 default when it is absent,
                    // means no upper bound is applied.
                    if (maxPrice > 0 && productPrice > maxPrice) {
                        dbPrice = productCodeAndUnits.getProductPrice();
                    } else if ((actualPriceTemp = Utils.obj2double(productCodeAndUnits.getMinPrice(), -1)) >= 0
                            && productPrice < actualPriceTemp) {
                        dbPrice = productCodeAndUnits.getProductPrice();
                    }
                }
            }

            return dbPrice;
        }
        /**
         * Big-unit variant of getFinalProductPrice: it looks up the big unit's product ID and uses
         * the big standard, max and min prices and the big-unit limits switch.
         */
        public static String getFinalProductPrice4Big(String customerID, OrderProductEntity orderProduct){
            String dbPrice = getLastSalesPrice(customerID, orderProduct.getBigProductID());

            double productPrice = Utils.obj2double(dbPrice, -1);
            if (productPrice <= 0) {//表中无上次售价或表中上次售价<=0
                dbPrice = orderProduct.getBigStandardPrice();
            } else {//表中上次售价>0
                if (orderProduct.isEnableBigPriceLimits()) {
                    double maxPrice = Utils.obj2double(orderProduct.getBigMaxPrice(), -1);
                    double actualPriceTemp = -1;
                    if (maxPrice > 0 && productPrice > maxPrice) {
                        dbPrice = orderProduct.getBigStandardPrice();
                    } else if ((actualPriceTemp = Utils.obj2double(orderProduct.getBigMinPrice(), -1)) >= 0
                            && productPrice < actualPriceTemp) {
                        dbPrice = orderProduct.getBigStandardPrice();
                    }
                }
            }

            return dbPrice;
        }
        /**
         * Same big-unit logic as the OrderProductEntity overload, applied to
         * OrderDetailProductEntity lines.
         */
        public static String getFinalProductPrice4Big(String customerID, OrderDetailProductEntity orderProduct){
            String dbPrice = getLastSalesPrice(customerID, orderProduct.getBigProductID());

            double productPrice = Utils.obj2double(dbPrice, -1);
            if (productPrice <= 0) {//表中无上次售价或表中上次售价<=0
                dbPrice = orderProduct.getBigStandardPrice();
            } else {//表中上次售价>0
                if (orderProduct.isEnableBigPriceLimits()) {
                    double maxPrice = Utils.obj2double(orderProduct.getBigMaxPrice(), -1);
                    double actualPriceTemp = -1;
                    if (maxPrice > 0 && productPrice > maxPrice) {
                        dbPrice = orderProduct.getBigStandardPrice();
                    } else if ((actualPriceTemp = Utils.obj2double(orderProduct.getBigMinPrice(), -1)) >= 0
                            && productPrice < actualPriceTemp) {
                        dbPrice = orderProduct.getBigStandardPrice();
                    }
                }
            }

            return dbPrice;
        }
        /**
         * Small-unit variant: it looks up the base ProductID and uses the standard, max and min
         * prices and the small-unit limits switch.
         */
        public static String getFinalProductPrice4Small(String customerID, OrderProductEntity orderProduct){
            String dbPrice = getLastSalesPrice(customerID, orderProduct.getProductID());

            double productPrice = Utils.obj2double(dbPrice, -1);
            if (productPrice <= 0) {//表中无上次售价或表中上次售价<=0
                dbPrice = orderProduct.getStandardPrice();
            } else {//表中上次售价>0
                if (orderProduct.isEnableSmallPriceLimits()) {
                    double maxPrice = Utils.obj2double(orderProduct.getMaxPrice(), -1);
                    double actualPriceTemp = -1;
                    if (maxPrice > 0 && productPrice > maxPrice) {
                        dbPrice = orderProduct.getStandardPrice();
                    } else if ((actualPriceTemp = Utils.obj2double(orderProduct.getMinPrice(), -1)) >= 0
                            && productPrice < actualPriceTemp) {
                        dbPrice = orderProduct.getStandardPrice();
                    }
                }
            }

            return dbPrice;
        }
        /**
         * Same small-unit logic as the OrderProductEntity overload, applied to
         * OrderDetailProductEntity lines.
         */
        public static String getFinalProductPrice4Small(String customerID, OrderDetailProductEntity orderProduct){
            String dbPrice = getLastSalesPrice(customerID, orderProduct.getProductID());

            double productPrice = Utils.obj2double(dbPrice, -1);
            if (productPrice <= 0) {//表中无上次售价或表中上次售价<=0
                dbPrice = orderProduct.getStandardPrice();
            } else {//表中上次售价>0
                if (orderProduct.isEnableSmallPriceLimits()) {
                    double maxPrice = Utils.obj2double(orderProduct.getMaxPrice(), -1);
                    double actualPriceTemp = -1;
                    if (maxPrice > 0 && productPrice > maxPrice) {
                        dbPrice = orderProduct.getStandardPrice();
                    } else if ((actualPriceTemp = Utils.obj2double(orderProduct.getMinPrice(), -1)) >= 0
                            && productPrice < actualPriceTemp) {
                        dbPrice = orderProduct.getStandardPrice();
                    }
                }
            }

            return dbPrice;
        }

        /**
         * 从缓存中获取 上次售价
         * @param customerID 客户ID
         * @param productID 商品ID
         * @return 存在于表中时返回其值，否则返回null
         */
        @Nullable
        private static String getLastSalesPrice(@Nullable String customerID, @Nullable String productID){
            // Blank IDs return before the cache is touched, so no map is queried or stored for a
            // blank customer here.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(customerID) || TextUtils.isEmptyOrOnlyWhiteSpace(productID)){
                return null;
            }
            // A product with no row inside the day window is absent from the map, so get returns
            // null and the callers fall back to the standard price.
            return getPidAndLastSalesPriceMapCached(customerID).get(productID);
        }


        /**
         * 一次性把一个客户的所有product对应的上次售价全部缓存到内存中
         * 以提升性能
         * @param customerID 客户ID
         * @return 一个客户的所有product对应的上次售价的缓存
         */
        @NonNull
        public static Map<String, String> getPidAndLastSalesPriceMapCached(@Nullable String customerID) {
            // The cache key combines the customer ID with this method's name, so each customer
            // gets its own map, queried once and reused until the cache is cleared.
            if(WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerID, "getPidAndLastSalesPriceMapCached")){
                return (Map<String, String>) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID, "getPidAndLastSalesPriceMapCached");
            }
            // SQLite takes the bare columns from the row holding max(LastSalesDateTime) in each
            // ProductID group, so each product maps to the price of its newest sale in the window.
            // The replace applies only to the date-filter literal it is attached to, swapping 90
            // for the MS182_ProductLastSalesPriceLimitDays setting (default 90). With 30, for
            // example, the filter becomes date('now', '-30 day'). Only the first 10 characters of
            // LastSalesDateTime are compared.
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerID, "getPidAndLastSalesPriceMapCached", DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT ProductID,\n" +
                "LastSalesPrice,\n" +
                "max(LastSalesDateTime)\n" +
                "FROM MS182_ProductLastSalesPrice AS MS182\n" +
                "WHERE MS182.IsDelete = 0\n" +
                "  AND MS182.CustomerID = ?1\n" +
                "  AND date(substr(MS182.LastSalesDateTime, 1, 10)) >= date('now', '-90 day')\n".replace("90", CM01_LesseeCM.getValueOnlyFromMainServer("MS182_ProductLastSalesPriceLimitDays", "90")) +
                "group by ProductID;", new String[]{TextUtils.valueOfNoNull(customerID)})));
        }

        /**
         * Writes sale-note lines and delivery-order lines with UseTypeKey '01' whose header
         * matches the argument on MS31.Visit or MS92.VisitID, so the argument is compared against
         * visit columns. Each row's TID is the customer ID joined to the product ID, so INSERT OR
         * REPLACE overwrites an existing row for that pair when TID is the table's unique key.
         * UNION drops rows that are identical across the two sources.
         */
        public static void updateTheCustomerLastSalesPrice(String customerID) {
            try {
                DBHelper.execSQLByArgs(
                    "INSERT OR\n" +
                        "REPLACE\n" +
                        "INTO MS182_ProductLastSalesPrice (TID, IsDelete, ProductID, CustomerID, LastSalesPrice, LastSalesDateTime)\n" +
                        "SELECT a.Customer || b.ProductID, 0, b.ProductID, a.Customer, b.Price, a.SaleDateTime\n" +
                        "FROM MS31_SaleNote a\n" +
                        "         INNER JOIN TS09_SaleNoteDetail b\n" +
                        "                    ON b.SaleNoteID = a.TID\n" +
                        "                        AND b.IsDelete = 0\n" +
                        "                        AND b.UseTypeKey = '01'\n" +
                        "WHERE a.IsDelete = 0\n" +
                        "  AND Visit = ?1\n" +
                        "UNION\n" +
                        "SELECT a.CustomerID || b.ProductID, 0, b.ProductID, a.CustomerID, b.Price, a.OrderDate\n" +
                        "FROM MS92_DeliveryOrder a\n" +
                        "         INNER JOIN TS34_DeliveryOrderDetail b\n" +
                        "                    ON b.OrderID = a.TID\n" +
                        "                        AND b.IsDelete = 0\n" +
                        "                        AND b.UseTypeKey = '01'\n" +
                        "where a.IsDelete = 0\n" +
                        "  and a.VisitID = ?1;",
                    new Object[]{customerID});
            }catch (Exception _Err){
                // Failures are logged as warnings and not rethrown, so callers carry on without
                // knowing whether any rows were written.
                LogEx.w(TABLE_NAME, "updateTheCustomerLastSalesPrice出现未知异常", _Err);
            }
        }
    }
}
