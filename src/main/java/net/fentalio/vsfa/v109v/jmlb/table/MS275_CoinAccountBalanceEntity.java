/*
 * Wraps one account-and-coin row of MS275_CoinAccountBalance as a key-value entity: balance,
 * cycle-frozen coin, owner number and name, frozen flag and the freeze and unfreeze fields. It has
 * every column of MS146_CoinOwerBalanceEntity plus CycleFrozenCoin and OwerNumber. Unlike that
 * class, it also has setters for FreezePersonName and FreezeRemark. The nested DAO reads one row
 * per person with SQL from a string resource and writes nothing back.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 账户及货币状态实体类
 */
public class MS275_CoinAccountBalanceEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS275_CoinAccountBalance";

    /**
     * Balance and CycleFrozenCoin are both text; this class neither parses them nor derives one
     * from the other.
     */
    public String getBalance() {
        return getValueNoNull("Balance");
    }

    public void setBalance(String balance) {
        setValue("Balance", balance);
    }

    public String getCycleFrozenCoin() {
        return getValueNoNull("CycleFrozenCoin");
    }

    public void setCycleFrozenCoin(String CycleFrozenCoin) {
        setValue("CycleFrozenCoin", CycleFrozenCoin);
    }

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


    public void setFreezePersonName(String FreezePersonName) {
        setValue("FreezePersonName", FreezePersonName);
    }

    public String getFreezeRemark() {
        return getValueNoNull("FreezeRemark");
    }

    public void setFreezeRemark(String FreezeRemark) {
        setValue("FreezeRemark", FreezeRemark);
    }


    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**
     * IsFrozen is read and written as raw text, and setting it updates none of the Freeze* or
     * Unfreeze* fields.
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

    /**
     * OwerNumber exists here but not in MS146_CoinOwerBalanceEntity, so it has no counterpart when
     * code moves between the two records.
     */
    public String getOwerNumber() {
        return getValueNoNull("OwerNumber");
    }


    public void setOwerNumber(String OwerNumber) {
        setValue("OwerNumber", OwerNumber);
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

    public static class DAO extends BaseEntityDao<MS275_CoinAccountBalanceEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Runs R.string.sql_get_new_account_status_list_byid with personID as its only parameter
         * and returns the single entity that getItemByArgs builds from the result.
         */
        public MS275_CoinAccountBalanceEntity getByPersonID(final String personID) {
            return getItemByArgs(R.string.sql_get_new_account_status_list_byid, new String[]{personID});
        }
    }
}
