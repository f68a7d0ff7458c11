/*
 * Maps rows of the MS33_Stock table. The entity keeps its column values through the base setValue
 * map, and the nested DAO ties the shared base DAO to that table name.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class DeliveryVehicleStockEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS33_Stock";

    public DeliveryVehicleStockEntity() {
        // New rows start not deleted, with IsDelete "0".
        setValue("IsDelete", "0");
    }

    public static class DeliveryVehicleStockEntityDao extends BaseEntityDao2<DeliveryVehicleStockEntity> {
        public DeliveryVehicleStockEntityDao(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
}
