/*
 * Load-vehicle detail row entity whose constructor presets IsDelete to "0", paired with a DAO that
 * saves lists of these rows into the TS03_LoadVehicleDetail table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryLoadVehicleDetailEntity extends BaseEntity {
    public DeliveryLoadVehicleDetailEntity()
    {
        // A new row counts as not deleted unless the caller overwrites this value.
        setValue("IsDelete","0");
    }

    public static class DeliveryLoadVehicleDetailEntityDao extends BaseEntityDao<DeliveryLoadVehicleDetailEntity> {

        public DeliveryLoadVehicleDetailEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliveryLoadVehicleDetailEntity> dataList) throws Exception {
            save("TS03_LoadVehicleDetail",dataList);
        }
    }
}
