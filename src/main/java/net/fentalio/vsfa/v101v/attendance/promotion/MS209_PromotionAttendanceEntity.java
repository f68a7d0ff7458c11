/*
 * Models one promotion attendance record stored in the MS209_PromotionAttendance table, with each
 * getter and setter reading or writing a named column through the base entity's value store. Most
 * getters go through getValueNoNull, but AttendanceCMID, FlightDesc, SignLAT and SignLNG are read
 * with plain getValue. getMS237_AttendanceCMEntity looks up the attendance rule for the record's
 * CustomerID on first use and keeps it in a field. The nested Dao loads records by TID, as full
 * history or for today, and saves them after stamping the delete flag and the logged-in person and
 * account.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class MS209_PromotionAttendanceEntity extends BaseObjectEntity {

    public static final String TABLE_NAME = "MS209_PromotionAttendance";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getAttendanceCMID() {
        return getValue("AttendanceCMID");
    }

    public void setAttendanceCMID(String attendanceCMID) {
        setValue("AttendanceCMID", attendanceCMID);
    }

    public String getAttendanceType() {
        return getValueNoNull("AttendanceType");
    }

    public void setAttendanceType(String attendanceType) {
        setValue("AttendanceType", attendanceType);
    }

    @NonNull
    public String getAttendanceTypeValue() {
        // A blank type yields an empty label. Otherwise only "0" maps to 上班, and every other value
        // maps to 下班, so "1" and an unexpected "2" both show 下班.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getAttendanceType())) {
            return "";
        }
        return getAttendanceType().equals("0") ? "上班" : "下班";
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public String getFaceValidated() {
        return getValueNoNull("FaceValidated");
    }

    public void setFaceValidated(String faceValidated) {
        setValue("FaceValidated", faceValidated);
    }

    public String getFaceValidatedScore() {
        return getValueNoNull("FaceValidatedScore");
    }

    public void setFaceValidatedScore(String faceValidatedScore) {
        setValue("FaceValidatedScore", faceValidatedScore);
    }

    public String getFlightDesc() {
        return getValue("FlightDesc");
    }

    @Nullable
    public MS237_AttendanceCMEntity getMS237_AttendanceCMEntity() {
        // The rule is fetched once through the application-wide context and reused after that. A
        // null result is not remembered, so the query runs again on every call until a rule is
        // found. A CustomerID changed after the first successful lookup does not refresh the
        // cached rule.
        if(mMS237_attendanceCMEntity == null){
            mMS237_attendanceCMEntity = new MS237_AttendanceCMEntity.DAO(VSfaApplication.getInstance()).getItemByCustomerId(this.getCustomerID());
        }
        return mMS237_attendanceCMEntity;
    }

    /**
     * Holds the lookup result for getMS237_AttendanceCMEntity and is not a column of this table.
     */
    private MS237_AttendanceCMEntity mMS237_attendanceCMEntity;

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getPromotionFlightID() {
        return getValueNoNull("PromotionFlightID");
    }

    public void setPromotionFlightID(String promotionFlightID) {
        setValue("PromotionFlightID", promotionFlightID);
    }

    public String getPromotionPlanID() {
        return getValueNoNull("PromotionPlanID");
    }

    public void setPromotionPlanID(String promotionPlanID) {
        setValue("PromotionPlanID", promotionPlanID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getSignLAT() {
        return getValue("SignLAT");
    }

    public void setSignLAT(String signLAT) {
        setValue("SignLAT", signLAT);
    }

    public String getSignLNG() {
        return getValue("SignLNG");
    }

    public void setSignLNG(String signLNG) {
        setValue("SignLNG", signLNG);
    }

    public String getSignLocation() {
        return getValueNoNull("SignLocation");
    }

    public void setSignLocation(String signLocation) {
        setValue("SignLocation", signLocation);
    }

    public String getSignTime() {
        return getValueNoNull("SignTime");
    }

    public void setSignTime(String signTime) {
        setValue("SignTime", signTime);
    }

    public void setFaceLiveness(String faceLiveness) {
        setValue("FaceLiveness", faceLiveness);
    }

    public void setSign(String sign){
        setValue("Sign", sign);
    }

    public static class Dao extends BaseEntityDao<MS209_PromotionAttendanceEntity>{

        public Dao(Context context){super(context);}

        public MS209_PromotionAttendanceEntity find(String TID){
            // Returns the first matching row, or null when the query yields no rows.
            List<MS209_PromotionAttendanceEntity> result = this.getList(R.string.sql_getPromotionAttendanceByTID, TID);
            return  result.isEmpty() ? null : result.get(0);
        }

        /**
         * 从数据库中获取历史考勤记录
         */
        public List<MS209_PromotionAttendanceEntity> getHistoricalRecord(){
            return this.getList(R.string.sql_getPromotionAttendanceList);
        }

        /**
         * 从数据库中获取今天所有的考勤记录
         */
        public List<MS209_PromotionAttendanceEntity> getTodayRecord(){
            // Passes the current clock value, in database format, as the only query argument.
            return this.getList(R.string.sql_getTodayRecord, VSfaInnerClock.getCurrentDateTime4DB());
        }

        /**
         * 保存考勤记录到数据库中
         */
        public void save(MS209_PromotionAttendanceEntity entity){
            // Whatever the caller put in IsDelete, PersonID or AccountID is overwritten here. The
            // call therefore needs a last-login entity, and a null one would throw a
            // NullPointerException before anything is saved.
            entity.setValue("IsDelete", "0");
            entity.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            // Calls the inherited two-argument save with this table's name, not this one-argument
            // method, so there is no recursion.
            this.save(TABLE_NAME, entity);
        }
    }
}
