/*
 * Maps vehicle rows for the MS09_Vehicle table. New vehicles start as not deleted (IsDelete "0")
 * and enabled (IsEnabled "1").
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryVehicleEntity extends BaseEntity
{
    public DeliveryVehicleEntity() {
        setValue("IsDelete", "0");
        setValue("IsEnabled", "1");
    }

    public String getVehicleNumber(){
        return getValue("VehicleNumber");
    }

    public static class DeliveryVehicleEntityDao extends BaseEntityDao<DeliveryVehicleEntity> {

        public DeliveryVehicleEntityDao(Context context) {
            super(context);
        }

        /**
         * Single-row save, which VehicleManager calls for the one vehicle the server returns.
         * Unlike the list overload below, it declares no checked exception.
         */
        public void save(DeliveryVehicleEntity deliveryVehicle) {
            save("MS09_Vehicle", deliveryVehicle);
        }

        public void save(List<DeliveryVehicleEntity> list) throws Exception {
            save( "MS09_Vehicle", list);
        }
    }
}
