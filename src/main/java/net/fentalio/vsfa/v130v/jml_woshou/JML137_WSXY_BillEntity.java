/*
 * Row of JML137_WSXY_Bill that ties a bill's ID and type and a customer ID to a JML135ID value.
 * Typed accessors wrap BaseEntity's named string values, and the getters use getValueNoNull. The
 * nested DAO only adds a save into this table.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class JML137_WSXY_BillEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML137_WSXY_Bill";

    public String getBillID() {
        return getValueNoNull("BillID");
    }

    public void setBillID(String value) {
        setValue("BillID", value);
    }

    public String getBillType() {
        return getValueNoNull("BillType");
    }

    public void setBillType(String value) {
        setValue("BillType", value);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getJML135ID() {
        return getValueNoNull("JML135ID");
    }

    public void setJML135ID(String value) {
        setValue("JML135ID", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<JML137_WSXY_BillEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(JML137_WSXY_BillEntity entity){
            // Passes the table name as a literal that matches TABLE_NAME, so renaming the table
            // means changing both.
            save("JML137_WSXY_Bill", entity);
        }
    }

}
