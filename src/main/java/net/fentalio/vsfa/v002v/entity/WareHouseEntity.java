/*
 * Maps warehouse fields stored in BaseEntity to typed accessors, and nests a DAO that loads
 * warehouse lists. The DAO takes its SQL from string resources through
 * MasterSlaveServerModeManager.getSql, passing its slave-domain flag, and runs it with no bind
 * arguments.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager;

public class WareHouseEntity extends BaseEntity {
    public String getAddress() {
        return getValue("Address");
    }

    public void setAddress(String value) {
        setValue("Address", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsVehicle() {
        return getValue("IsVehicle");
    }

    public void setIsVehicle(String value) {
        setValue("IsVehicle", value);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWarehouseName() {
        // Only the name getter uses getValueNoNull; the others use getValue.
        return getValueNoNull("WarehouseName");
    }

    public void setWarehouseName(String value) {
        setValue("WarehouseName", value);
    }

    public String getWarehouseTypeKey() {
        return getValue("WarehouseTypeKey");
    }

    public void setWarehouseTypeKey(String value) {
        setValue("WarehouseTypeKey", value);
    }

    public static class WarehouseEntityDao extends BaseEntityDao<WareHouseEntity> {

        /** 是否查询从域(副库)的仓库表 */
        private boolean mIsSlaveDomain;

        public WarehouseEntityDao(Context context) {
            super(context);
        }

        public WarehouseEntityDao(Context context, boolean isSlaveDomain) {
            super(context);
            mIsSlaveDomain = isSlaveDomain;
        }

        public List<WareHouseEntity> getWareHouseNameList() {
            // Both queries pass an empty argument array, so their SQL must have no placeholders.
            // The second query uses a separate resource, whose name says vehicle warehouses are
            // left out.
            return getList(MasterSlaveServerModeManager.getSql(mIsSlaveDomain, R.string.get_warwHouse_name_list_sql), new Object[0]);
        }

        public List<WareHouseEntity> getWareHouseNameWithoutVehicleList() {
            return getList(MasterSlaveServerModeManager.getSql(mIsSlaveDomain, R.string.get_warwHouse_name_with_out_vehicle_list_sql), new Object[0]);
        }
    }
}
