/*
 * Holds one office-absence record as named text values kept by BaseEntity, and reads and saves
 * such records. Each accessor pair reads or writes one column name through getValue and setValue.
 * The nested Dao runs queries named by string resources to fetch one record by TID or the full
 * list. On save, it stamps the logged-in user's person and account fields and a delete flag of
 * "0", then writes the entity to the "MS18_OfficeRecord" table. OfficialAbsenceActivity creates
 * records through it, and OfficalAbsenceListActivity lists them.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class OfficRecordEntity extends BaseEntity {

    public String getAccuracy() {
        return getValue("Accuracy");
    }

    public void setAccuracy(String accuracy) {
        setValue("Accuracy", accuracy);
    }

    public String getApprovalDateTime() {
        return getValue("ApprovalDateTime");
    }

    public void setApprovalDateTime(String approvalDateTime) {
        setValue("ApprovalDateTime", approvalDateTime);
    }

    public String getApprovalPersonID() {
        return getValue("ApprovalPersonID");
    }

    public void setApprovalPersonID(String approvalPersonID) {
        setValue("ApprovalPersonID", approvalPersonID);
    }

    public String getApprovalPersonName() {
        return getValue("ApprovalPersonName");
    }

    public void setApprovalPersonName(String approvalPersonName) {
        setValue("ApprovalPersonName", approvalPersonName);
    }

    public String getApprovalRemark() {
        return getValue("ApprovalRemark");
    }

    public void setApprovalRemark(String approvalRemark) {
        setValue("ApprovalRemark", approvalRemark);
    }

    public String getApprovalStatus() {
        return getValue("ApprovalStatus");
    }

    public void setApprovalStatus(String approvalStatus) {
        setValue("ApprovalStatus", approvalStatus);
    }

    /**
     * Start, end and record times are kept as text. OfficialAbsenceActivity.save writes start and
     * end in the "yyyy-MM-dd HH:mm:ss SSS" form, and both screens parse that same form back.
     */
    public String getEndDateTime() {
        return getValue("EndDateTime");
    }

    public void setEndDateTime(String endDateTime) {
        setValue("EndDateTime", endDateTime);
    }

    /**
     * LAT and LNG hold String.valueOf of a double, so a record saved without a picked location
     * stores "0.0" in both.
     */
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

    public void seLocation(String Location) {
        setValue("Location", Location);
    }

    public String getOfficeTypeKey() {
        return getValue("OfficeTypeKey");
    }

    public void setOfficeTypeKey(String officeTypeKey) {
        setValue("OfficeTypeKey", officeTypeKey);
    }

    public String getRecordDateTime() {
        return getValue("RecordDateTime");
    }

    public void setRecordDateTime(String recordDateTime) {
        setValue("RecordDateTime", recordDateTime);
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

    public void setStartDateTime(String startDateTime) {
        setValue("StartDateTime", startDateTime);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Reads the "va" field, which no setter in this class writes. The list screen shows it as the
     * row's status text and passes it on as the "VacationType" extra.
     */
    public String getValue() {
        return getValue("va");
    }

    public static class Dao extends BaseEntityDao<OfficRecordEntity> {
        public Dao(Context context) {
            super(context);
        }
        public OfficRecordEntity getOfficeByTID(String tid)
        {
            // The TID is the query's only argument. Only the first row is returned, and a null or
            // empty result gives null, which the caller checks.
            List<OfficRecordEntity> list = getList(R.string.getOfficeAbsenceByTID, new Object[]{tid});
            return list == null || list.isEmpty() ? null : list.get(0);

        }

        public List<OfficRecordEntity> getOfficeList() {
            // The current language code is the only query argument, so the list comes from the
            // getOfficeList query run for that language.
            return getList(R.string.getOfficeList, new Object[]{VSfaConfig.getLanguageCode()});
        }

        public String saveOffice(OfficRecordEntity entity) {
            // These four values overwrite anything the caller set under the same names, so the
            // saved row always belongs to the logged-in user. This needs a login entity to be
            // present.
            entity.setValue("IsDelete", "0");
            entity.setValue("PersonID", VSfaApplication.getInstance().getLoginEntity().getPersonID());
            entity.setValue("PersonName", VSfaApplication.getInstance().getLoginEntity().getPersonName());
           entity.setValue("AccountID",VSfaApplication.getInstance().getLoginEntity().getAccountID());
           return save("MS18_OfficeRecord", entity);
        }
    }
}
