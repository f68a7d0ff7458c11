/*
 * Represents a TS179_CustomerrSRC_Log row as a BaseEntity whose eight columns are reached only by
 * string key, through getValueNoNull and setValue. A BaseEntityDao2 subclass names the table. Each
 * row links a CustomerRSRCID to a BindCustomerID and records OptType, OptDate, PersonID and
 * IgnoreMsg, all held as text.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class TS179_CustomerrSRC_LogEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao2<TS179_CustomerrSRC_LogEntity>
    {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Supplies the table name from the constant, which is all this subclass adds to the
         * generic DAO.
         */
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public static final String TABLE_NAME = "TS179_CustomerrSRC_Log";
    public TS179_CustomerrSRC_LogEntity() {
    }
    /**
     * The setters do no validation; any string, including null, is passed to setValue unchanged.
     */
    public String getBindCustomerID() {
        return getValueNoNull("BindCustomerID");
    }
    public void setBindCustomerID(String value) {
        setValue("BindCustomerID", value);
    }
    public String getCustomerRSRCID() {
        return getValueNoNull("CustomerRSRCID");
    }
    public void setCustomerRSRCID(String value) {
        setValue("CustomerRSRCID", value);
    }
    public String getIgnoreMsg() {
        return getValueNoNull("IgnoreMsg");
    }
    public void setIgnoreMsg(String value) {
        setValue("IgnoreMsg", value);
    }
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }
    /**
     * OptDate is text, so its format is whatever the writer supplied, and SQL comparisons on it
     * are string comparisons.
     */
    public String getOptDate() {
        return getValueNoNull("OptDate");
    }
    public void setOptDate(String value) {
        setValue("OptDate", value);
    }
    public String getOptType() {
        return getValueNoNull("OptType");
    }
    public void setOptType(String value) {
        setValue("OptType", value);
    }
    public String getPersonID() {
        return getValueNoNull("PersonID");
    }
    public void setPersonID(String value) {
        setValue("PersonID", value);
    }
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }
}
