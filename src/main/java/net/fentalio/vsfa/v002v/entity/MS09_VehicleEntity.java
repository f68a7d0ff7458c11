/*
 * Models the vehicle row and exposes static DAO queries for the vehicle's ID, number, status and
 * linked warehouse, plus an instance save. None of the table queries has a WHERE clause, so each
 * reads MS09_Vehicle as a whole and uses whatever DBHelper takes from that result. Warehouse ID
 * and name both come from one joined query wrapped in a KeyValueEntity, which the ID and name
 * getters unpack.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

public class MS09_VehicleEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS09_Vehicle";
    /**
     * 车辆回车状态
     */
    public static final String VehicleStatusKey_01_回车 = "01";

    /**
     * 车辆出车状态
     */
    public static final String VehicleStatusKey_02_出车 = "02";

    /**
     * New vehicles start as not deleted and enabled, so a saved entity carries these flags even if
     * the caller never sets them.
     */
    public MS09_VehicleEntity() {
        setValue("IsDelete", "0");
        setValue("IsEnabled", "1");
    }

    public static class DAO extends BaseEntityDao<MS09_VehicleEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Nullable
        public static String getVehicleID(){
            return DBHelper.getString(
                "SELECT MS09.TID FROM " + TABLE_NAME + " AS MS09"
            );
        }

        /** 主域或从域(副库)的车辆ID */
        @Nullable
        public static String getVehicleID(boolean isSlaveDomain){
            // Runs the same query as the no-argument version, after
            // MasterSlaveServerModeManager.getSql rewrites it for the main or slave domain chosen
            // by isSlaveDomain.
            return DBHelper.getString(net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(isSlaveDomain,
                "SELECT MS09.TID FROM " + TABLE_NAME + " AS MS09"));
        }

        @Nullable
        public static String getVehicleNumber() {
            return DBHelper.getString("" +
                "SELECT\n" +
                "        MS09.VehicleNumber\n" +
                "        FROM\n" +
                "        " + TABLE_NAME + " AS MS09");
        }

        @Nullable
        public static String getVehicleStatusKey() {
            return DBHelper.getString(R.string.get_vehicle_statuskey);
        }


        @Nullable
        public static String getVehicleWarehouseID() {
            // Delegates to the joined query so the ID and the name come from the same row. A null
            // there, from no vehicle or from a WarehouseID with no MS10 match under the INNER
            // JOIN, gives null here.
            KeyValueEntity idAndName = getVehicleWarehouseIdAndName();
            if (idAndName == null) {
                return null;
            }
            return idAndName.getKey();
        }

        @Nullable
        public static KeyValueEntity getVehicleWarehouseIdAndName() {
            // WarehouseID is selected before WarehouseName, and the callers read getKey as the ID
            // and getValue as the name, so keep this column order.
            return DBHelper.getKeyValueEntity(DBHelper.getCursor("" +
                "SELECT \n" +
                "MS10.TID AS WarehouseID,\n" +
                "       MS10.WarehouseName\n" +
                "FROM MS09_Vehicle AS MS09\n" +
                "         INNER JOIN MS10_Warehouse AS MS10\n" +
                "                    ON MS10.TID = MS09.WarehouseID"));
        }

        /** 主域或从域(副库)的车仓ID与名称 */
        @Nullable
        public static KeyValueEntity getVehicleWarehouseIdAndName(boolean isSlaveDomain) {
            return DBHelper.getKeyValueEntity(DBHelper.getCursor(net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager.getSql(isSlaveDomain, "" +
                "SELECT \n" +
                "MS10.TID AS WarehouseID,\n" +
                "       MS10.WarehouseName\n" +
                "FROM MS09_Vehicle AS MS09\n" +
                "         INNER JOIN MS10_Warehouse AS MS10\n" +
                "                    ON MS10.TID = MS09.WarehouseID")));
        }

        @Nullable
        public static String getVehicleWarehouseName() {
            KeyValueEntity idAndName = getVehicleWarehouseIdAndName();
            if (idAndName == null) {
                return null;
            }
            return idAndName.getValue();
        }

        /**
         * 是否已出车
         *
         * @return 已出车返回true，未出车返回false
         */
        public static boolean isOutVehicle() {
            String statusKey = getVehicleStatusKey();
            // Calling equals on the constant means a null status, such as when there is no vehicle
            // row, yields false instead of throwing.
            return VehicleStatusKey_02_出车.equals(statusKey);
        }

        public void save(MS09_VehicleEntity entity) {
            save(TABLE_NAME, entity);
        }
    }
}
