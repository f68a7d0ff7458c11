/*
 * Wraps one row of the MS221_AccountOftenProduct table as a key-value entity whose accessors read
 * and write named columns through the base class's getValue and setValue. The nested Dao loads
 * these rows through one SQL string resource, either as a list or keyed by SKU. It can also delete
 * rows by SKU and save one entity or a list of them into the same table.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class ProductFavoriteEntity_MS221 extends BaseObjectEntity {
    public static final String TABLE_NAME = "MS221_AccountOftenProduct";

    public ProductFavoriteEntity_MS221() {
    }

    /**
     * Prepares a row for insert: a fresh random TID, IsDelete "0" and the given SKU; AccountID and
     * Order are left for the caller to fill.
     */
    public ProductFavoriteEntity_MS221(String sku) {
        setTID(RandomUtils.getRrandomUUID());
        setIsDelete("0");
        setSKU(sku);
    }

    public String getAccountID() {
        return getValue("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getOrder() {
        // The key is bracketed because ORDER is an SQL reserved word; getter and setter must use
        // this exact bracketed key to reach the same value.
        return getValue("[Order]");
    }

    public void setOrder(String order) {
        setValue("[Order]", order);
    }

    public String getSKU() {
        return getValue("SKU");
    }

    public void setSKU(String sku) {
        setValue("SKU", sku);
    }

    public static class Dao extends BaseEntityDao<ProductFavoriteEntity_MS221> {

        public Dao(Context context) {
            super(context);
        }

        public List<ProductFavoriteEntity_MS221> getAllProductFavoriteList() {
            return super.getList(R.string.sql_getProductFromFavoriteOrder);
        }

        public Map<String, ProductFavoriteEntity_MS221> getAllProductFavoriteMap() {
            // Runs the same query as the list method, but returns the rows keyed by each row's SKU
            // column value.
            return super.getMap("SKU", R.string.sql_getProductFromFavoriteOrder);
        }

        public void deleteProduct(String sku) {
            DBHelper.execSQL(R.string.sql_deleteProductFromFavoriteForSku, new Object[]{sku});
        }

        public String save(ProductFavoriteEntity_MS221 entity) {
            return super.save(TABLE_NAME, entity);
        }

        public String save(List<ProductFavoriteEntity_MS221> entities) throws Exception {
            return super.save(TABLE_NAME, entities);
        }

    }
}
