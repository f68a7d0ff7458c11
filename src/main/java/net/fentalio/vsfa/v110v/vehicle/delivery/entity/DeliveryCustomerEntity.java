/*
 * Customer row entity whose constructor presets IsDelete to "0" and IsEnabled to "1", with a DAO
 * that saves lists of them into MS07_Customer.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryCustomerEntity extends BaseEntity {
    public DeliveryCustomerEntity()
    {
        // New rows start as not deleted and enabled unless the caller overwrites these values.
        setValue("IsDelete","0");
        setValue("IsEnabled","1");
    }

    public static class DeliveryCustomerEntityDao extends BaseEntityDao<DeliveryCustomerEntity> {

        public DeliveryCustomerEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliveryCustomerEntity> dataList) throws Exception {
            save("MS07_Customer",dataList);
        }
    }
}
