/*
 * Wraps one MS01_Account row as a BaseEntity, and each getter and setter reads or writes the value
 * stored under the column of the same name. A nested Dao loads a single account by TID. PersonID,
 * PersonName and WorkPhone are read with getValueNoNull, while every other getter uses getValue.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;

public class MS01_AccountEntity extends BaseEntity {


    public String getAccountLevelKey() {
        return getValue("AccountLevelKey");
    }

    public void setAccountLevelKey(String value) {
        setValue("AccountLevelKey", value);
    }

    public String getAccountName() {
        return getValue("AccountName");
    }

    public void setAccountName(String value) {
        setValue("AccountName", value);
    }

    public String getAccountTypeKey() {
        return getValue("AccountTypeKey");
    }

    public void setAccountTypeKey(String value) {
        setValue("AccountTypeKey", value);
    }

    public String getBindType() {
        return getValue("BindType");
    }

    public void setBindType(String value) {
        setValue("BindType", value);
    }

    public String getIMEI() {
        return getValue("IMEI");
    }

    public void setIMEI(String value) {
        setValue("IMEI", value);
    }

    public String getIMSI() {
        return getValue("IMSI");
    }

    public void setIMSI(String value) {
        setValue("IMSI", value);
    }

    /**
     * IsDelete and IsEnabled are held as strings, and getAccount only returns rows where IsDelete
     * is 0 and IsEnabled is 1.
     */
    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }
    public String getIsLock() {
        return getValue("IsLock");
    }

    public void setIsLock(String value) {
        setValue("IsLock", value);
    }

    public String getPWD() {
        return getValue("PWD");
    }

    public void setPWD(String value) {
        setValue("PWD", value);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

    /**
     * TID is the column that getAccount matches its id argument against.
     */
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getUnlockDateTime() {
        return getValue("UnlockDateTime");
    }

    public void setUnlockDateTime(String value) {
        setValue("UnlockDateTime", value);
    }

    public String getWorkPhone() {
        return getValueNoNull("WorkPhone");
    }

    public void setWorkPhone(String value) {
        setValue("WorkPhone", value);
    }

    public String getWorkPlatform() {
        return getValue("WorkPlatform");
    }

    public void setWorkPlatform(String value) {
        setValue("WorkPlatform", value);
    }

    /**
     * Query helper for this entity type, built on BaseEntityDao, so each matched row comes back as
     * an MS01_AccountEntity.
     */
    public static class Dao extends BaseEntityDao<MS01_AccountEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Returns null when no row matches. The id is passed through TextUtils.valueOfNoNull
         * before it is bound as ?1. A deleted or disabled account is never returned, even when its
         * TID matches.
         */
        @Nullable
        public MS01_AccountEntity getAccount(String id){
            return  getItemByArgs("SELECT * FROM MS01_Account WHERE TID=?1 AND IsDelete=0 AND IsEnabled=1",new String[]{TextUtils.valueOfNoNull(id)});
        }

    }
}
