/*
 * Represents one gift row of a sales promotion as a column-backed entity with a getter and setter
 * for each column. Its DAO queries the non-deleted gift rows of one promotion ID on every call,
 * with no caching.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS329_SalesPromotion_GiftDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS329_SalesPromotion_GiftDetail";

    public static class DAO extends BaseEntityDao<TS329_SalesPromotion_GiftDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Rows with IsDelete other than 0 are excluded. The list is returned in whatever order the
         * query yields.
         */
        public List<TS329_SalesPromotion_GiftDetailEntity> getProductList(String ms531Id) {
            return super.getListByArgs("select * from TS329_SalesPromotion_GiftDetail where IsDelete = 0 and SalesPromotionID = ?1", new String[]{ms531Id});
        }
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    /**
     * The value is written as text under the IsDelete column, which the DAO query compares against
     * 0.
     */
    public void setIsDelete(String iSDelete) {
        setValue("IsDelete", iSDelete);
    }

    public String getProduct() {
        return getValueNoNull("Product");
    }

    public void setProduct(String product) {
        setValue("Product", product);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }

    public void setSalesPromotionID(String salesPromotionID) {
        setValue("SalesPromotionID", salesPromotionID);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    public String getUnit() {
        return getValueNoNull("Unit");
    }

    public void setUnit(String unit) {
        setValue("Unit", unit);
    }


}
