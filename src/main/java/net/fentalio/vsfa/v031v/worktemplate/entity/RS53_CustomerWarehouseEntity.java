/*
 * Maps a customer to a warehouse through RS53_CustomerWarehouse rows, with string accessors by
 * column name and a DAO lookup of one customer's warehouse.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class RS53_CustomerWarehouseEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS53_CustomerWarehouse";
    /**
     * The getters here use getValue, not the getValueNoNull that the other entities in this
     * package use.
     */
    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String str) {
        setValue("CustomerID", str);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    public String getWarehouseID() {
        return getValue("WarehouseID");
    }

    public void setWarehouseID(String str) {
        setValue("WarehouseID", str);
    }

    public static class DAO extends BaseEntityDao<RS53_CustomerWarehouseEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Runs the SQL held in the sql_get_warehouse_id_by_customer_id string resource, with
         * customerID as its only argument, and passes the scalar through TextUtils.valueOfNoNull.
         */
        public static String getWarehouseID(String customerID) {
            return TextUtils.valueOfNoNull(DBHelper.getScalarByArgs(R.string.sql_get_warehouse_id_by_customer_id, new String[]{customerID}));
        }
    }
}
