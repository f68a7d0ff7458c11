/*
 * Wraps one account-state row of MS146_CoinOwerBalance as a key-value entity: balance, owner,
 * frozen flag, and who froze or unfroze the account and when. The nested DAO loads one such row
 * per person through SQL kept in a string resource, and nothing here writes rows back.
 * FreezePersonName and FreezeRemark have getters only, so their values come from the query and not
 * from code.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 账户及货币状态实体类
 */
public class MS146_CoinOwerBalanceEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS146_CoinOwerBalance";

    /**
     * Balance is held as text; callers must parse it before any arithmetic.
     */
    public String getBalance() {
        return getValueNoNull("Balance");
    }

    public void setBalance(String balance) {
        setValue("Balance", balance);
    }


    /**
     * The Freeze* and Unfreeze* pairs hold the account, person and time of a freeze and an
     * unfreeze as text; nothing in this class keeps them consistent with IsFrozen.
     */
    public String getFreezeAccountID() {
        return getValueNoNull("FreezeAccountID");
    }

    public void setFreezeAccountID(String freezeAccountID) {
        setValue("FreezeAccountID", freezeAccountID);
    }

    public String getFreezeDateTime() {
        return getValueNoNull("FreezeDateTime");
    }

    public void setFreezeDateTime(String freezeDateTime) {
        setValue("FreezeDateTime", freezeDateTime);
    }

    public String getFreezePersonID() {
        return getValueNoNull("FreezePersonID");
    }

    public void setFreezePersonID(String freezePersonID) {
        setValue("FreezePersonID", freezePersonID);
    }

    public String getFreezePersonName() {
        return getValueNoNull("FreezePersonName");
    }

    public String getFreezeRemark() {
        return getValueNoNull("FreezeRemark");
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * IsFrozen is kept as raw text that this class does not interpret, so callers compare it with
     * the values the table stores.
     */
    public String getIsFrozen() {
        return getValueNoNull("IsFrozen");
    }

    public void setIsFrozen(String isFrozen) {
        setValue("IsFrozen", isFrozen);
    }


    public String getOwerID() {
        return getValueNoNull("OwerID");
    }

    public void setOwerID(String owerID) {
        setValue("OwerID", owerID);
    }

    public String getOwerName() {
        return getValueNoNull("OwerName");
    }

    public void setOwerName(String owerName) {
        setValue("OwerName", owerName);
    }

    public String getOwerPWD() {
        return getValueNoNull("OwerPWD");
    }

    public void setOwerPWD(String owerPWD) {
        setValue("OwerPWD", owerPWD);
    }

    public String getOwerType() {
        return getValueNoNull("OwerType");
    }

    public void setOwerType(String owerType) {
        setValue("OwerType", owerType);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }


    public String getUnfreezeAccountID() {
        return getValueNoNull("UnfreezeAccountID");
    }

    public void setUnfreezeAccountID(String unfreezeAccountID) {
        setValue("UnfreezeAccountID", unfreezeAccountID);
    }

    public String getUnfreezeDateTime() {
        return getValueNoNull("UnfreezeDateTime");
    }

    public void setUnfreezeDateTime(String unfreezeDateTime) {
        setValue("UnfreezeDateTime", unfreezeDateTime);
    }

    public String getUnfreezePersonID() {
        return getValueNoNull("UnfreezePersonID");
    }

    public void setUnfreezePersonID(String unfreezePersonID) {
        setValue("UnfreezePersonID", unfreezePersonID);
    }

    public static class DAO extends BaseEntityDao<MS146_CoinOwerBalanceEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Runs the SQL in R.string.sql_get_account_status_list_byid with personID as its only
         * parameter and returns the single entity that getItemByArgs builds.
         * MS275_CoinAccountBalanceEntity.DAO reads a similar record from a different resource.
         */
        public MS146_CoinOwerBalanceEntity getByPersonID(final String personID) {
            return getItemByArgs(R.string.sql_get_account_status_list_byid, new String[]{personID});
        }
    }
}
