/*
 * Records each use of a sales promotion by a customer, keyed by customer, promotion and the module
 * record it was used in. The DAO counts a customer's non-deleted uses of a promotion. Every save
 * through the DAO also resets the promotion manager's selectable list for that customer.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.framework.db.DBHelper;

public class TS331_SalesPromotion_UseRecordEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS331_SalesPromotion_UseRecord";

    /**客户ID*/
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    /**特权ID*/
    public String getPrivilege() {
        return getValueNoNull("Privilege");
    }
    public void setPrivilege(String Privilege) {
        setValue("Privilege", Privilege);
    }


    /**模块*/
    public String getModuleKey() {
        return getValueNoNull("ModuleKey");
    }
    public void setModuleKey(String ModuleKey) {
        setValue("ModuleKey", ModuleKey);
    }

    /**模块ID*/
    public String getModuleKeyID() {
        return getValueNoNull("ModuleKeyID");
    }
    public void setModuleKeyID(String ModuleKeyID) {
        setValue("ModuleKeyID", ModuleKeyID);
    }

    /**是否删除*/
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**促销活动ID
     * */
    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }
    public void setSalesPromotionID(String SalesPromotionID) {
        setValue("SalesPromotionID", SalesPromotionID);
    }


    /**主键*/
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public static class DAO extends BaseEntityDao2<TS331_SalesPromotion_UseRecordEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Counts only rows with IsDelete 0 whose CustomerID and SalesPromotionID match the first
         * and second arguments, bound to ?1 and ?2 in that order. A customer with two live records
         * and one deleted record for the same promotion yields 2.
         */
        public static int getOrderCount(String CustomerID,String SalesPromotionID) {
            return DBHelper.getIntByArgs("SELECT COUNT(0)\n" +
                    "  FROM TS331_SalesPromotion_UseRecord\n" +
                    " WHERE IsDelete         =  0\n" +
                    "   AND CustomerID       = ?1\n" +
                    "   AND SalesPromotionID = ?2;", new String[] {CustomerID,SalesPromotionID});
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public String save(@NonNull TS331_SalesPromotion_UseRecordEntity entity) {
            // The row is written first and the customer's selectable promotion list is reset after
            // it. The method returns null whatever the inherited save produced.
            super.save(TABLE_NAME, entity);
            PromotionManager.resetCouldSelectList(entity.getCustomerID());
            return null;
        }
    }
}
