/*
 * Maps one row of the RS96_CustomerFocus table to a customer ID, a delete flag and a TID. Each
 * value is a string kept in BaseEntity's column map through setValue and read back with
 * getValueNoNull. The nested DAO writes an entity to that table.
 */
package net.fentalio.vsfa.v105v.report.personal;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class RS96_CustomerFocusEntity extends BaseEntity {

    public static final String TABLE_NAME = "RS96_CustomerFocus";

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    /**
     * save always passes TABLE_NAME, so callers cannot write this entity into another table.
     */
    public static class DAO extends net.fentalio.framework.db.BaseEntityDao<RS96_CustomerFocusEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(RS96_CustomerFocusEntity entity) {
            super.save(TABLE_NAME, entity);
        }

    }
}
