/*
 * Links a customer bill to a customer receivable with a Verification value, as a row of
 * RS83_CustomerBillReceivable built on BaseObjectEntity. The DAO saves either one entity or a
 * whole list to that table.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class RS83_CustomerBillReceivable extends BaseObjectEntity {
    public static final String TABLE_NAME = "RS83_CustomerBillReceivable";

    //region Get/Set

    public String getCustomerBillID() {
        return getValue("CustomerBillID");
    }
    public void setCustomerBillID(String value) {
        setValue("CustomerBillID",value);
    }

    public String getCustomerReceivableID() {
        return getValue("CustomerReceivableID");
    }
    public void setCustomerReceivableID(String value) {
        setValue("CustomerReceivableID",value);
    }

    public String getVerification() {
        return getValue("Verification");
    }
    public void setVerification(String value) {
        setValue("Verification",value);
    }
    //endregion

    public static class DAO extends BaseEntityDao<RS83_CustomerBillReceivable> {

        public DAO(Context context) {
            super(context);
        }

        public void save(RS83_CustomerBillReceivable entity){
            save(TABLE_NAME,entity);
        }

        public void save(List<RS83_CustomerBillReceivable> list)throws Exception{
            // The list overload passes the full list to the base save in one call and, unlike the
            // single-entity form, declares Exception, so callers must handle failures.
            save(TABLE_NAME,list);
        }

    }
}
