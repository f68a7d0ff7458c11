/*
 * Wraps one account row as column-value pairs held by BaseEntity, with a string getter and setter
 * for each column, and pairs it with a nested Dao that loads an account by its TID through a query
 * stored as a string resource and saves rows into MS01_Account. Callers get an entity from
 * Dao.getAccount, read or change its fields, then pass it back to Dao.save.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

//用户Entity，相当于二维表中的一行,主要的字段对应到数据库表的相应字段
public class AccountEntity extends BaseEntity
{

	public String getAccountLevelKey() {
		return getValue("AccountLevelKey");
	}

	public void setAccountLevelKey(String s) {
		setValue("AccountLevelKey", s);
	}

	public String getAccountName() {
		return getValue("AccountName");
	}

	public void setAccountName(String s) {
		setValue("AccountName", s);
	}

	public String getAccountTypeKey() {
		return getValue("AccountTypeKey");
	}

	public void setAccountTypeKey(String s) {
		setValue("AccountTypeKey", s);
	}

	public String getBindType() {
		return getValue("BindType");
	}

	public void setBindType(String s) {
		setValue("BindType", s);
	}

	public String getIMEI() {
		return getValue("IMEI");
	}

	public void setIMEI(String s) {
		setValue("IMEI", s);
	}

	public String getIMSI() {
		return getValue("IMSI");
	}

	public void setIMSI(String s) {
		setValue("IMSI", s);
	}

	public String getIsDelete() {
		return getValue("IsDelete");
	}

	public void setIsDelete(String s) {
		setValue("IsDelete", s);
	}

	public String getIsEnabled() {
		return getValue("IsEnabled");
	}

	public void setIsEnabled(String s) {
		setValue("IsEnabled", s);
	}

	public String getIsLock() {
		return getValue("IsLock");
	}

	public void setIsLock(String s) {
		setValue("IsLock", s);
	}

	public String getPWD() {
		return getValue("PWD");
	}

	public void setPWD(String s) {
		setValue("PWD", s);
	}

	/**
	 * PersonID, PersonName and WorkPhone are read with getValueNoNull, while every other column in
	 * this class is read with getValue.
	 */
	public String getPersonID() {
		return getValueNoNull("PersonID");
	}

	public void setPersonID(String s) {
		setValue("PersonID", s);
	}

	public String getPersonName() {
		return getValueNoNull("PersonName");
	}

	public void setPersonName(String s) {
		setValue("PersonName", s);
	}

	public String getTID() {
		return getValue("TID");
	}

	public void setTID(String s) {
		setValue("TID", s);
	}

	public String getUnlockDateTime() {
		return getValue("UnlockDateTime");
	}

	public void setUnlockDateTime(String s) {
		setValue("UnlockDateTime", s);
	}

	public String getWorkPhone() {
		return getValueNoNull("WorkPhone");
	}

	public void setWorkPhone(String s) {
		setValue("WorkPhone", s);
	}

	public String getWorkPlatform() {
		return getValue("WorkPlatform");
	}

	public void setWorkPlatform(String s) {
		setValue("WorkPlatform", s);
	}


	/**
	 * Binds AccountEntity to the MS01_Account table; reads run the query kept in the
	 * getAccountList string resource.
	 */
	public static class Dao extends BaseEntityDao<AccountEntity> {

		public Dao(Context context) {
			super(context);
		}
		/**
		 * @return 获取用户数据，没有就返回空
		 * @param accountTID UUID
		 */
		public AccountEntity getAccount(String accountTID) {
			// The TID is the only argument of the query resource; when several rows match, only
			// the first is returned, and a null or empty result list both give null.
			List<AccountEntity>ret = super.getList(R.string.getAccountList,accountTID);
			return ret == null || ret.isEmpty()? null:ret.get(0);
		}

		public void save(AccountEntity accountEntity) {
			super.save("MS01_Account",accountEntity);
		}
	}
}
