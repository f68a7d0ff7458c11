/*
 * Stores per-order promotion discount rows. Each row links an order in a module to a promotion,
 * with a sequence number and a total discount amount. The DAO reads the non-deleted rows for one
 * order and module in sequence order.
 */
package net.fentalio.vsfa.v132v.promotion.h5;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class TS345_OrderPromotionDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS345_OrderPromotionDetail";

    /**订单ID*/
    public String getOrderID() {
        return getValueNoNull("OrderID");
    }
    public void setOrderID(String OrderID) {
        setValue("OrderID", OrderID);
    }

    /**模块*/
    public String getModuleKey() {
        return getValueNoNull("ModuleKey");
    }
    public void setModuleKey(String ModuleKey) {
        setValue("ModuleKey", ModuleKey);
    }

    /**促销活动ID*/
    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }
    public void setSalesPromotionID(String SalesPromotionID) {
        setValue("SalesPromotionID", SalesPromotionID);
    }

    /**序号*/
    public String getSequence() {
        return getValueNoNull("Sequence");
    }
    public void setSequence(String Sequence) {
        setValue("Sequence", Sequence);
    }

    /**优惠总金额*/
    public String getAmount() {
        return getValueNoNull("Amount");
    }
    public void setAmount(String Amount) {
        setValue("Amount", Amount);
    }


    /**是否删除*/
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**主键*/
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public static class DAO extends BaseEntityDao2<TS345_OrderPromotionDetailEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        public List<TS345_OrderPromotionDetailEntity> getListByOrderId(String orderId, String moduleKey) {
            // Returns only rows with IsDelete 0 that match orderId and moduleKey, bound to ?1 and
            // ?2. Sequence is cast to INTEGER so values sort numerically as 2, 9, 10 rather than
            // in the text order 10, 2, 9.
            return getListByArgs("SELECT *\n" +
                    "FROM TS345_OrderPromotionDetail\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND OrderID = ?1\n" +
                    "  AND ModuleKey = ?2\n" +
                    "ORDER BY CAST(Sequence AS INTEGER);", new String[]{orderId, moduleKey});
        }
    }
}
