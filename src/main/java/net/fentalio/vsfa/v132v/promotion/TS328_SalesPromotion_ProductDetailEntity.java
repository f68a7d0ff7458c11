/*
 * Represents one product row of a sales promotion as a column-backed entity with string getters.
 * Its DAO joins each row to an enabled, non-deleted product to add the SKU, SKU name and unit. It
 * returns the rows keyed by product ID and holds the result in WhenFullInitSyncThenAutoClearCache,
 * one entry per promotion ID.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class TS328_SalesPromotion_ProductDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS328_SalesPromotion_ProductDetail";

    public static class DAO extends BaseEntityDao<TS328_SalesPromotion_ProductDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * The cache key embeds the promotion ID, and a cached entry is returned without querying.
         * Rows whose product is deleted or disabled are dropped by the inner join, and rows marked
         * deleted are filtered out. The map is keyed by ProductID.
         */
        public Map<String, TS328_SalesPromotion_ProductDetailEntity> getPidAndEntityListMap(String ms531Id) {
            String key = "TS328_SalesPromotion_ProductDetail.getPidAndEntityListMap." + ms531Id;
            if (WhenFullInitSyncThenAutoClearCache.containsKey(key)) {
                return WhenFullInitSyncThenAutoClearCache.get(key);
            }

            final Map<String, TS328_SalesPromotion_ProductDetailEntity> entityMap
                    = super.getMapByArgs("ProductID", "select t.*   , p.SKU         AS SKU\n" +
                    "   , p.SkuName     AS SKUName\n" +
                    "   , p.ProductUnit AS Unit\n" +
                    "from TS328_SalesPromotion_ProductDetail t\n" +
                    "         inner join MS06_Product p\n" +
                    "                    on p.IsDelete = 0\n" +
                    "                        and p.IsEnabled = 1\n" +
                    "                        and p.TID = t.ProductID\n" +
                    "where t.IsDelete = 0\n" +
                    "  and t.SalesPromotionID = ?1", new String[]{ms531Id});
            // The value returned is the one WhenFullInitSyncThenAutoClearCache.put gives back.
            return WhenFullInitSyncThenAutoClearCache.put(key, entityMap);
        }
        /**
         * Goes through the cached per-promotion map and returns its values.
         */
        public Collection<TS328_SalesPromotion_ProductDetailEntity> getProductList(String ms531Id) {
            final Map<String, TS328_SalesPromotion_ProductDetailEntity> entityMap = getPidAndEntityListMap(ms531Id);
            return entityMap.values();
        }
    }

    public String getOrderLimit() {
        return getValueNoNull("OrderLimit");
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    /**
     * Returned as text. SellFragment_Promotion parses it with Utils.obj2BigDecimal to compute line
     * amounts.
     */
    public String getPromotionPrice() {
        return getValueNoNull("PromotionPrice");
    }

    /**
     * Filled from the product table's SkuName through the query alias, not from a column of this
     * table.
     */
    public String getSKUName() {
        return getValueNoNull("SKUName");
    }

    public String getSKU() {
        return getValueNoNull("SKU");
    }

    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }

    public String getStandPrice() {
        return getValueNoNull("StandPrice");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }


}
