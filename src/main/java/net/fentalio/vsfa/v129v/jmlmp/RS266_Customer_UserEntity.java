/*
 * Maps rows of the RS266_Customer_User table to an entity whose getters and setters read and write
 * columns by their NAME_ constants through BaseEntity. Its DAO adds one static count query. That
 * query tells whether a customer has a row that is not deleted for the month that
 * SunProjectManager.getMonthID(-1) returns.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class RS266_Customer_UserEntity extends BaseEntity {

    public static final String TABLE_NAME = "RS266_Customer_User";
    public static class DAO extends BaseEntityDao<RS266_Customer_UserEntity> {
        public DAO(Context context) {super(context);}
        /**
         * Binds the customer ID, turned into non-null text by TextUtils.valueOfNoNull, to ?1 and
         * the month ID to ?2, and returns true for a count of 1 or more. Only rows with IsDelete
         * equal to 0 count. Column names are built from the NAME_ constants, so renaming a
         * constant changes the SQL.
         */
        public static boolean isSunCus(String customerID) {
            int intByArgs = DBHelper.getIntByArgs("" +
                    "SELECT  COUNT(0) " +
                    "  FROM " + RS266_Customer_UserEntity.TABLE_NAME + " "
                    + "WHERE " + RS266_Customer_UserEntity.NAME_IsDelete + "=0 "
                    + "  AND " + RS266_Customer_UserEntity.NAME_CustomerID + "=?1 "
                    + "  AND " + RS266_Customer_UserEntity.NAME_MonthID + "=?2" , TextUtils.valueOfNoNull(customerID), SunProjectManager.getMonthID(-1));
            return intByArgs > 0;
        }
    }

	public RS266_Customer_UserEntity() {}

	public static final String NAME_AccountID = "AccountID";
	public String getAccountID() {
		return getValueNoNull(NAME_AccountID);
	}
	public void setAccountID(String accountID) {
		setValue(NAME_AccountID, accountID);
	}


    public static final String NAME_CustomerID = "CustomerID";
    public String getCustomerID() {
        return getValueNoNull(NAME_CustomerID);
    }
    public void setCustomerID(String customerID) {
        setValue(NAME_CustomerID, customerID);
    }

	public static final String NAME_IsDelete = "IsDelete";
	public String getIsDelete() {
		return getValueNoNull(NAME_IsDelete);
	}
	public void setIsDelete(String isDelete) {
		setValue(NAME_IsDelete, isDelete);
	}

    public static final String NAME_MonthID = "MonthID";
    public String getMonthID() {
        return getValueNoNull(NAME_MonthID);
    }
    public void setMonthID(String monthID) {
        setValue(NAME_MonthID, monthID);
    }

    public static final String NAME_Sequence = "Sequence";
    public String getSequence() {
        return getValueNoNull(NAME_Sequence);
    }
    public void setSequence(String sequence) {
        setValue(NAME_Sequence, sequence);
    }

	public static final String NAME_TID = "TID";
	public String getTID() {
		return getValueNoNull(NAME_TID);
	}
	public void setTID(String tID) {
		setValue(NAME_TID, tID);
	}
}
