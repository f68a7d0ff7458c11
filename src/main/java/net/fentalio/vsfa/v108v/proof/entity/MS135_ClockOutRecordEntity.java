/*
 * Models one attendance clock-out record in MS135_ClockOutRecord. Date, time, position, rule,
 * customer, work type, title and face-validation values are all held as text columns. The DAO
 * reads one record, lists all records with their rule names, queries records for a rule and work
 * type, and saves a record. Records point to rules through ClockOutRuleID, the TID of a
 * CM14_ClockOutRule row.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * 日考勤打卡
 */
public class MS135_ClockOutRecordEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS135_ClockOutRecord";

    public static final String PROOF_STATU_01 = "01";
    public static final String PROOF_STATU_02 = "02";
    public static final String PROOF_STATU_03 = "03";
    public static final String PROOF_STATU_04 = "04";

    public String getClockOutDate() {
        return getValue("ClockOutDate");
    }

    public void setClockOutDate(String psDateTime) {
        setValue("ClockOutDate", psDateTime);
    }

    public String getClockOutTime() {
        return getValue("ClockOutTime");
    }

    public void setClockOutTime(String psDateTime) {
        setValue("ClockOutTime", psDateTime);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String psRemark) {
        setValue("Remark", psRemark);
    }

    public String getLNG() {
        return getValue("LNG");
    }

    public void setLNG(String psLNG) {
        setValue("LNG", psLNG);
    }

    public String getLAT() {
        return getValue("LAT");
    }

    public void setLAT(String psLAT) {
        setValue("LAT", psLAT);
    }

    public String getLocation() {
        return getValue("Location");
    }

    public void setLocation(String psLocation) {
        setValue("Location", psLocation);
    }

    public String getTID() {
        return getValue("TID");
    }


    public void setTID(String psTID) {
        setValue("TID", psTID);
    }

    public String getClockOutRuleID() {
        return getValue("ClockOutRuleID");
    }

    public void setClockOutRuleID(String ClockOutRuleID) {
        setValue("ClockOutRuleID", ClockOutRuleID);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String CustomerName) {
        setValue("CustomerName", CustomerName);
    }

    @NonNull
    public String getRuleTypeKey() {
        return getValueNoNull("RuleTypeKey");
    }

    public void setRuleTypeKey(String RuleTypeKey) {
        setValue("RuleTypeKey", RuleTypeKey);
    }

    @NonNull
    public String getWorkTypeKey() {
        return getValueNoNull("WorkTypeKey");
    }

    public void setWorkTypeKey(String WorkTypeKey) {
        setValue("WorkTypeKey", WorkTypeKey);
    }

    public String getFaceValidated() {
        return getValueNoNull("FaceValidated");
    }

    public void setFaceValidated(String FaceValidated) {
        setValue("FaceValidated", FaceValidated);
    }

    public String getFaceValidatedScore() {
        return getValueNoNull("FaceValidatedScore");
    }

    public void setFaceValidatedScore(String FaceValidatedScore) {
        setValue("FaceValidatedScore", FaceValidatedScore);
    }

    //region setter

    public void setAccuracy(String Accuracy) {
        setValue("Accuracy", Accuracy);
    }

    public void setStateRegionID(String StateRegionID) {
        setValue("StateRegionID", StateRegionID);
    }

    public void setIsValid(String IsValid) {
        setValue("IsValid", IsValid);
    }

    public void setFaceLiveness(String FaceLiveness) {
        setValue("FaceLiveness", FaceLiveness);
    }

    public void setPhoneModel(String PhoneModel) {
        setValue("PhoneModel", PhoneModel);
    }

    //endregion


    public String getTitleText() {
        return getValueNoNull("TitleText");
    }

    public void setTitleText(String TitleText) {
        setValue("TitleText", TitleText);
    }


    public static class DAO extends BaseEntityDao<MS135_ClockOutRecordEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Only a record not marked deleted matches; the TID goes through TextUtils.valueOfNoNull
         * before being bound as ?1.
         */
        public MS135_ClockOutRecordEntity getClockOutByTid(String tid) {
            String sql = "SELECT *\n" +
                    "FROM MS135_ClockOutRecord\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND TID = ?1";
            return getItemByArgs(sql, new String[]{TextUtils.valueOfNoNull(tid)});
        }


        /**
         * Each row carries only six columns, including ClockOutRuleName from the joined rule,
         * which this class has no getter for. The inner join drops records whose rule row is
         * absent, but the rule's IsDelete is not checked, so records of deleted rules still
         * appear. Rows run newest first, by date and then by time. The argument array is empty
         * because the query has no placeholders.
         */
        public List<MS135_ClockOutRecordEntity> getAllList() {
            String sql = "SELECT M.TID              AS TID,\n" +
                    "       C.ClockOutRuleName AS ClockOutRuleName,\n" +
                    "       M.ClockOutRuleID   AS ClockOutRuleID,\n" +
                    "       M.Remark           AS Remark,\n" +
                    "       M.ClockOutDate     AS ClockOutDate,\n" +
                    "       M.ClockOutTime     AS ClockOutTime\n" +
                    "FROM MS135_ClockOutRecord M\n" +
                    "         INNER JOIN CM14_ClockOutRule C\n" +
                    "                    ON C.TID = M.ClockOutRuleID\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "order by M.ClockOutDate desc, M.ClockOutTime desc";
            return getListByArgs(sql, new String[]{});
        }

        /**
         * Binds ruleId and then workTypeKey, in that order, to the query named
         * sql_getProofInDataList.
         */
        public List<MS135_ClockOutRecordEntity> getLastProofInDataListByRuleId(String ruleId, String workTypeKey) {
            return getListByArgs(R.string.sql_getProofInDataList, new String[]{ruleId, workTypeKey});
        }


        /**
         * Writes the entity to MS135_ClockOutRecord through the inherited save, keyed by the table
         * name constant.
         */
        public void saveProofIn(MS135_ClockOutRecordEntity entity) {
            save(TABLE_NAME, entity);
        }

    }

}
