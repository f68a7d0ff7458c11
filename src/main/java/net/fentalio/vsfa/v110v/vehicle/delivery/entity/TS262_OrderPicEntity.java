/*
 * Maps rows of TS262_OrderPic, each holding the order ID and order type key it belongs to, the
 * photo URL and the photo time. This class neither generates a TID nor presets IsDelete, so
 * callers fill both before saving. The DAO, built on BaseEntityDao, has one save method that fixes
 * the table name.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 订单照片
 */
public class TS262_OrderPicEntity extends BaseEntity {
    public final static String TABLE_NAME = "TS262_OrderPic";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getOrderID() {
        return getValueNoNull("OrderID");
    }

    public void setOrderID(String orderID) {
        setValue("OrderID", orderID);
    }

    public String getOrderTypeKey() {
        return getValueNoNull("OrderTypeKey");
    }

    public void setOrderTypeKey(String orderTypeKey) {
        setValue("OrderTypeKey", orderTypeKey);
    }

    public String getPhotoDateTime() {
        return getValueNoNull("PhotoDateTime");
    }

    public void setPhotoDateTime(String photoDateTime) {
        setValue("PhotoDateTime", photoDateTime);
    }

    public String getPhotoUrl() {
        return getValueNoNull("PhotoUrl");
    }

    public void setPhotoUrl(String photoUrl) {
        setValue("PhotoUrl", photoUrl);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<TS262_OrderPicEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME to the base save so callers need not name the table; it declares no
         * checked exception.
         */
        public void save(TS262_OrderPicEntity order_picEntity) {
            super.save(TABLE_NAME, order_picEntity);
        }
    }
}
