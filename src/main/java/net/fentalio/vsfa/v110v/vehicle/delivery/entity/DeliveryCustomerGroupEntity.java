/*
 * Row entity and DAO for the RS09_Customer_CustomerGroup table. Each new entity starts with
 * IsDelete set to "0", and the DAO writes a whole list to that table in one call to the base DAO's
 * save.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class DeliveryCustomerGroupEntity extends BaseEntity {
    public DeliveryCustomerGroupEntity() {
        setValue("IsDelete", "0");
    }

    public static class DeliveryCustomerGroupEntityDao extends BaseEntityDao<DeliveryCustomerGroupEntity>  {

        public DeliveryCustomerGroupEntityDao(Context context) {
            super(context);
        }

        public void save(List<DeliveryCustomerGroupEntity> data) throws Exception {
            save("RS09_Customer_CustomerGroup", data);
        }
    }
}
