/*
 * Load-vehicle header entity whose constructor presets IsDelete to "0", with a nested DAO that
 * saves lists of them into the MS13_LoadVehicle table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryLoadVehiclesEntity extends BaseEntity {

    public DeliveryLoadVehiclesEntity()
    {
        // A new row counts as not deleted unless the caller overwrites this value.
        setValue("IsDelete","0");
    }

    public static class DeliveryLoadVehiclesEntityDao extends BaseEntityDao<DeliveryLoadVehiclesEntity> {

        public DeliveryLoadVehiclesEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliveryLoadVehiclesEntity> dataList) throws Exception {
            save("MS13_LoadVehicle",dataList);
        }
    }

}
