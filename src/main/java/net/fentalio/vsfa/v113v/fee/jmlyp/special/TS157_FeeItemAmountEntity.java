/*
 * Wraps a row of the TS157_FeeItemAmount table as a BaseEntity whose columns are read and written
 * as strings through getValueNoNull and setValue, keyed by column name. The nested DAO adds a
 * static lookup. It first resolves a customer by TID, then uses that customer's type and level
 * keys to select amount and maxamount from the undeleted row that matches an MS175ID and a special
 * type. The lookup returns the result as a string map, or null when no customer is found.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

public class TS157_FeeItemAmountEntity extends BaseEntity {
    /**
     * Must match the table named in the query in get4jmlypOnly, which uses the name literally
     * rather than through this constant.
     */
    public static final String TABLE_NAME = "TS157_FeeItemAmount";
    public TS157_FeeItemAmountEntity(){}

    public String getAmount() {
        return getValueNoNull("Amount");
    }

    public void setAmount(String amount) {
        setValue("Amount", amount);
    }

    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String channel) {
        setValue("Channel", channel);
    }

    public String getCustomerLevelKey() {
        return getValueNoNull("CustomerLevelKey");
    }

    public void setCustomerLevelKey(String customerLevelKey) {
        setValue("CustomerLevelKey", customerLevelKey);
    }

    public String getCustomerTypeKey() {
        return getValueNoNull("CustomerTypeKey");
    }

    public void setCustomerTypeKey(String customerTypeKey) {
        setValue("CustomerTypeKey", customerTypeKey);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getMS175ID() {
        return getValueNoNull("MS175ID");
    }

    public void setMS175ID(String ms175ID) {
        setValue("MS175ID", ms175ID);
    }

    public String getMaxAmount() {
        return getValueNoNull("MaxAmount");
    }

    public void setMaxAmount(String maxAmount) {
        setValue("MaxAmount", maxAmount);
    }

    public String getSpecialType() {
        return getValueNoNull("SpecialType");
    }

    public void setSpecialType(String specialType) {
        setValue("SpecialType", specialType);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }




    /**
     * The constructor takes a Context for BaseEntityDao, but get4jmlypOnly is static and needs no
     * instance.
     */
    public static class DAO extends BaseEntityDao<TS157_FeeItemAmountEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns null before any query when the customer TID cannot be resolved locally or
         * remotely, so callers must handle null as well as whatever the map holds.
         */
        @Nullable
        public static Map<String, String> get4jmlypOnly(String ms175Id, String customerTid, String specialType) {
            // The customer must be resolved first because its type key and level key become query
            // arguments ?2 and ?3.
            CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerTid);
            if (customerEntity == null) {
                return null;
            }
            String sql = "select amount,\n" +
                    "       maxamount\n" +
                    "from TS157_FeeItemAmount\n" +
                    "where IsDelete = 0\n" +
                    "  and ms175id = ?1\n" +
                    "  and customertypekey = ?2\n" +
                    "  and customerlevelkey = ?3\n" +
                    "  and SpecialType=?4;";
            // The array order binds the arguments: MS175ID to ?1, customer type key to ?2,
            // customer level key to ?3 and special type to ?4.
            Cursor cursor = DBHelper.getCursorByArgs(sql, new String[]{ms175Id, customerEntity.getCustomerTypeKey(), customerEntity.getCustomerLevelKey(), specialType});
            return DBHelper.getStringMap(cursor);

        }

    }
}
