/*
 * Wraps one vacation-request row as string values stored by key in the BaseEntity value map, and
 * its nested Dao reads such rows and writes new ones. Each getter and setter pair reads or writes
 * the key of the same name. The Dao's save path stamps the signed-in person's identity and a
 * not-deleted flag before inserting into the MS17_VacationRecord table, so callers fill in only
 * the request details.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class PersonRecordEntity extends BaseEntity {
	public String getAccountID() {
		return getValue("AccountID");
	}

	public void setAccountID(String AccountID) {
		setValue("AccountID", AccountID);
	}
	
	public String getAccuracy() {
		return getValue("Accuracy");
	}

	public void setAccuracy(String Accuracy) {
		setValue("Accuracy", Accuracy);
	}
	
	public String getApplyDateTime() {
		return getValue("ApplyDateTime");
	}

	public void setApplyDateTime(String ApplyDateTime) {
		setValue("ApplyDateTime", ApplyDateTime);
	}
	
	public String getApprovalDateTime() {
		return getValue("ApprovalDateTime");
	}

	public void setApprovalDateTime(String ApprovalDateTime) {
		setValue("ApprovalDateTime", ApprovalDateTime);
	}
	
	public String getApprovalPersonID() {
		return getValue("ApprovalPersonID");
	}

	public void setApprovalPersonID(String ApprovalPersonID) {
		setValue("ApprovalPersonID", ApprovalPersonID);
	}
	
	public String getApprovalPersonName() {
		return getValue("ApprovalPersonName");
	}

	public void setApprovalPersonName(String ApprovalPersonName) {
		setValue("ApprovalPersonName", ApprovalPersonName);
	}
	
	public String getApprovalRemark() {
		return getValue("ApprovalRemark");
	}

	public void setApprovalRemark(String ApprovalRemark) {
		setValue("ApprovalRemark", ApprovalRemark);
	}
	
	public String getApprovalStatus() {
		return getValue("ApprovalStatus");
	}

	public void setApprovalStatus(String ApprovalStatus) {
		setValue("ApprovalStatus", ApprovalStatus);
	}
	
	public String getEndDateTime() {
		return getValue("EndDateTime");
	}

	public void setEndDateTime(String EndDateTime) {
		setValue("EndDateTime", EndDateTime);
	}
	
	public String getIsDelete() {
		return getValue("IsDelete");
	}

	public void setIsDelete(String IsDelete) {
		setValue("IsDelete", IsDelete);
	}
	
	public String getLAT() {
		return getValue("LAT");
	}

	public void setLAT(String LAT) {
		setValue("LAT", LAT);
	}
	
	public String getLNG() {
		return getValue("LNG");
	}

	public void setLNG(String LNG) {
		setValue("LNG", LNG);
	}
	
	public String getLocation() {
		return getValue("Location");
	}

	public void setLocation(String Location) {
		setValue("Location", Location);
	}
	
	public String getPersonID() {
		return getValue("PersonID");
	}

	public void setPersonID(String PersonID) {
		setValue("PersonID", PersonID);
	}
	
	public String getPersonName() {
		return getValue("PersonName");
	}

	public void setPersonName(String PersonName) {
		setValue("PersonName", PersonName);
	}
	
	public String getRemark() {
		return getValue("Remark");
	}

	public void setRemark(String Remark) {
		setValue("Remark", Remark);
	}
	
	public String getStartDateTime() {
		return getValue("StartDateTime");
	}

	public void setStartDateTime(String StartDateTime) {
		setValue("StartDateTime", StartDateTime);
	}
	
	public String getTID() {
		return getValue("TID");
	}

	public void setTID(String TID) {
		setValue("TID", TID);
	}
	
	public String getVacationTypeKey() {
		return getValue("VacationTypeKey");
	}

	public void setVacationTypeKey(String VacationTypeKey) {
		setValue("VacationTypeKey", VacationTypeKey);
	}
	
	/**
	 * Reads the "va" key, which no setter in this class writes, so it has a value only when a
	 * loaded row carries that column.
	 */
	public String getValue() {
		return getValue("va");
	}

	/**
	 * DAO bound to a Context; each query method passes a string resource ID and an argument array
	 * to getList.
	 */
	public static class Dao extends BaseEntityDao<PersonRecordEntity> {
		public Dao(Context context) {
			super(context);
		}
		/**
		 * 通过主键查询PersonAbsence
		 * @param TID
		 * @return
		 */
		public PersonRecordEntity getPersonAbsenceByTID(String TID){
			// The TID is the only bound argument, so the result holds just the rows matching that
			// key.
			List<PersonRecordEntity> recordlist= this.getList(R.string.getPersonAbsenceByTID,new Object[]{TID});
			// A null list and an empty list both mean no match, and the caller gets null rather
			// than an exception.
			if(recordlist==null||recordlist.isEmpty()){
				return null;
			}else {
				// If several rows come back, only the first is returned.
				return recordlist.get(0);
			}
		}
		/**
		 * 查询所有的个人事假信息
		 * @return
		 */
		public List<PersonRecordEntity> getPersonList(){
			// The current language code is the only bound argument; no person filter is passed, so
			// which rows return depends on the query alone.
			return this.getList(R.string.getVacationList,new Object[]{VSfaConfig.getLanguageCode()});
		}
		/**
		 * insert into
		 * @param entity
		 * @return
		 */
		public String savePerson(PersonRecordEntity entity){
			// Overwrites whatever the caller set: IsDelete is forced to "0", and the three
			// identity fields come from the application's login entity, so a record is always
			// saved under the signed-in account.
			entity.setValue("IsDelete","0");
			entity.setValue("PersonID", VSfaApplication.getInstance().getLoginEntity().getPersonID());
			entity.setValue("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName());
			entity.setValue("AccountID", VSfaApplication.getInstance().getLoginEntity().getAccountID());
			// Returns whatever save reports for the insert into MS17_VacationRecord; savePerson
			// adds nothing to that result.
			return this.save("MS17_VacationRecord",entity);
		}
	}
}
