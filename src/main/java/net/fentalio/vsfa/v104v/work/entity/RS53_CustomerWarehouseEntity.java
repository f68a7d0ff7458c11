/*
 * Maps a customer to a warehouse as one row of RS53_CustomerWarehouse, with the CustomerID,
 * WarehouseID, IsDelete and TID columns kept in BaseEntity's value map. getEntity fills a new link
 * with a random TID and IsDelete "0". The DAO's static getWarehouseID reads a customer's warehouse
 * ID with a scalar query.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class RS53_CustomerWarehouseEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS53_CustomerWarehouse";


    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String value) {
        setValue("WarehouseID", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * 初始化一个默认的客户仓库关系对象<br/>
     */
    public static RS53_CustomerWarehouseEntity getEntity(String customerId, String warehouseID) {
        RS53_CustomerWarehouseEntity result = new RS53_CustomerWarehouseEntity();
        // A fresh UUID on each call gives each created link its own row key.
        result.setTID(RandomUtils.getRrandomUUID());
        result.setIsDelete("0");
        result.setCustomerID(customerId);
        result.setWarehouseID(warehouseID);
        return result;
    }

    public static class DAO extends BaseEntityDao<RS53_CustomerWarehouseEntity> {
        public DAO(Context context) {
            super(context);
        }

        public static String getWarehouseID(String customerID) {
            // The method is static and goes through DBHelper, so it needs no DAO instance or
            // Context; the scalar result passes through TextUtils.valueOfNoNull before it is
            // returned.
            return TextUtils.valueOfNoNull(DBHelper.getScalarByArgs(R.string.sql_get_warehouse_id_by_customer_id, new String[]{customerID}));
        }
    }
}
