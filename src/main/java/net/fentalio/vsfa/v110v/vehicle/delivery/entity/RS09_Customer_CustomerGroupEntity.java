/*
 * Maps rows of RS09_Customer_CustomerGroup. New entities start with IsDelete "0", and the DAO
 * stamps the server type column on each entity it saves before writing it to that table.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class RS09_Customer_CustomerGroupEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS09_Customer_CustomerGroup";

    public RS09_Customer_CustomerGroupEntity() {
        setValue("IsDelete", "0");
    }

    public static class DAO extends BaseEntityDao2<RS09_Customer_CustomerGroupEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String save(RS09_Customer_CustomerGroupEntity entity) {
            // Overwrites any f_server_type already on the entity with the value from
            // VSfaConfig.getSecondThenMainServerType.
            entity.setValue("f_server_type", VSfaConfig.getSecondThenMainServerType());
            return save(TABLE_NAME, entity);
        }

        @Override
        public String getTableName() {
                return TABLE_NAME;
        }
    }
}
