/*
 * Maps one row of RS265_Customer_Product_Price, the per-product price bounds and stand price tied
 * to a product customer group. Every getter reads through getValueNoNull and every setter writes
 * the same column name. The nested DAO looks up one price row for a customer, product and product
 * status, and caches the answer per customer in WhenFullInitSyncThenAutoClearCacheByCustomerId.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class RS265_Customer_Product_PriceEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS265_Customer_Product_Price";

    public String getCustomerID() {return getValueNoNull("CustomerID"); }
    public void setCustomerID(String customerID) {setValue("CustomerID", customerID);}
    public String getIsDelete() {return getValueNoNull("IsDelete"); }
    public void setIsDelete(String isDelete) {setValue("IsDelete", isDelete);}
    public String getMaxPrice() {return getValueNoNull("MaxPrice"); }
    public void setMaxPrice(String maxPrice) {setValue("MaxPrice", maxPrice);}
    public String getMinPrice() {return getValueNoNull("MinPrice"); }
    public void setMinPrice(String minPrice) {setValue("MinPrice", minPrice);}
    public String getProductCustomerGroupID() {return getValueNoNull("ProductCustomerGroupID"); }
    public void setProductCustomerGroupID(String productCustomerGroupID) {setValue("ProductCustomerGroupID", productCustomerGroupID);}
    public String getProductID() {return getValueNoNull("ProductID"); }
    public void setProductID(String productID) {setValue("ProductID", productID);}
    public String getProductStatus() {return getValueNoNull("ProductStatus"); }
    public void setProductStatus(String productStatus) {setValue("ProductStatus", productStatus);}
    public String getStandPrice() {return getValueNoNull("StandPrice"); }
    public void setStandPrice(String standPrice) {setValue("StandPrice", standPrice);}
    public String getTID() {return getValueNoNull("TID"); }
    public void setTID(String tid) {setValue("TID", tid);}

    public static class DAO extends BaseEntityDao<RS265_Customer_Product_PriceEntity>{

        public DAO(Context context) {
            super(context);
        }

        @Nullable
        public RS265_Customer_Product_PriceEntity getPriceInfo(String customerId,String productId,String productStatus){
            // 按客户ID缓存查询结果
            final String cacheKey = TABLE_NAME + productId + productStatus;
            // The cache is partitioned by customer ID. Within it the key is the table name plus
            // product ID plus status, so product P1 with status 01 gives
            // RS265_Customer_Product_PriceP101.
            if (WhenFullInitSyncThenAutoClearCacheByCustomerId.containsKey(customerId, cacheKey)) {
                return (RS265_Customer_Product_PriceEntity) WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerId, cacheKey);
            }
            // The inner join keeps only price rows whose group is not deleted, is enabled and
            // belongs to the given customer. Prices of other customers' groups cannot match.
            String sql =
                    "SELECT * FROM RS265_Customer_Product_Price R" + " " +
                    "         INNER JOIN MS516_ProductCustomerGroup G" + " " +
                    "                    ON G.IsDelete = 0" + " " +
                    "                        AND G.IsEnabled = 1" + " " +
                    "                        AND G.CustomerID = ?1" + " " +
                    "                        AND G.TID = R.ProductCustomerGroupID";
            sql = sql + " WHERE R.IsDelete = 0" + " " +
                    "  AND R.ProductID = ?2" + " " +
                    "  AND R.ProductStatus = ?3";
            // Each argument goes through TextUtils.valueOfNoNull before binding. The query result
            // is stored under the customer and key, and whatever put returns is handed back, so
            // the next call with the same inputs is answered from the cache.
            return WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerId, cacheKey,
                    getItemByArgs(sql, new String[]{TextUtils.valueOfNoNull(customerId), TextUtils.valueOfNoNull(productId), TextUtils.valueOfNoNull(productStatus)}));
        }
    }
}
