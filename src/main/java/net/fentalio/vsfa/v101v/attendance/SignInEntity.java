/*
 * Holds one attendance record as named column values of a BaseEntity, with typed getters and
 * setters for each column. Its Dao reads records through query resources and writes new sign-ins
 * to MS16_Attendance. Before saving, the Dao adds the logged-in person's IDs and a not-deleted
 * flag.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 说明：签到记录
 */
public class SignInEntity extends BaseEntity {
    /**
     * The parsed AttendanceDateTime, filled lazily by getAttendanceDateTimeAsCalendar.
     */
    private Calendar mAttendanceDateTimeCalendar;

    // 签到时间
    public String getAttendanceDateTime() {
        return getValue("AttendanceDateTime");
    }

    public void setAttendanceDateTime(String attendanceDateTime) {
        setValue( "AttendanceDateTime", attendanceDateTime);
    }

    /**
     * Parses with the pattern "yyyy-MM-dd HH:mm:ss SSS" on the first call only, and later calls on
     * this instance return the same Calendar object. A stored value in another format throws
     * ParseException.
     */
    public Calendar getAttendanceDateTimeAsCalendar() throws ParseException {
        if(mAttendanceDateTimeCalendar == null) {
            mAttendanceDateTimeCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm:ss SSS", getAttendanceDateTime());
        }
        return mAttendanceDateTimeCalendar;
    }


    // 签到类型（0上班，1下班）
    public String getAttendanceType() {
        return getValue("AttendanceType");
    }

    public void setAttendanceType(String attendanceType) {
        setValue( "AttendanceType", attendanceType);
    }


    // 纬度
    public String getLAT() {
        return getValue("LAT");
    }

    public void setLAT(String lAT) {
        setValue( "LAT", lAT);
    }

    // 经度
    public String getLNG() {
        return getValue("LNG");
    }

    public void setLNG(String lNG) {
        setValue( "LNG", lNG);
    }

    // 位置详情
    public String getLocation() {
        return getValue("Location");
    }

    public void setLocation(String location) {
        setValue( "Location", location);
    }


    // 备注
    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue( "Remark", remark);
    }


    // 签到详情ID
    public String getSignInID() {
        return getValue("SignInID");
    }

    public void setSignInID(String signInID) {
        setValue( "SignInID", signInID);
    }


    // 签到状态(1迟到2早退3旷工4异常5正常)
    public String getStatusKey() {
        return getValue("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue( "StatusKey", statusKey);
    }


    // 唯一编码
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String tID) {
        setValue( "TID", tID);
    }

    public static class Dao extends BaseEntityDao<SignInEntity> {

        public Dao(Context context) {
            super(context);
        }
        /**
         * Returns the first row the query yields, or null when the result is null or empty.
         */
        public SignInEntity getAttandanceByTid(String signTid){
            List<SignInEntity> signInEntitys = getList(R.string.getAttandanceByTid, signTid);
            return (signInEntitys == null || signInEntitys.isEmpty()) ? null : signInEntitys.get(0);
        }

        public List<SignInEntity> getLastSignInDataList() {
            return getList(R.string.getLastSignInDataList);
        }

        public List<SignInEntity> getLastSignOutDataList() {
            return getList(R.string.getLastSignOutDataList);
        }


        /**
         * Marks the row as not deleted and copies PersonID, PersonName and AccountID from the last
         * login entity before saving. A null last login makes these calls throw before anything is
         * saved.
         */
        public String saveSignIn (SignInEntity newEntity){
            newEntity.setValue("IsDelete", "0");
            newEntity.setValue("PersonID", VSfaConfig.getLastLoginEntity().getPersonID());
            newEntity.setValue("PersonName", VSfaConfig.getLastLoginEntity().getPersonName());
            newEntity.setValue("AccountID", VSfaConfig.getLastLoginEntity().getAccountID());
            return save("MS16_Attendance", newEntity);
        }

    }
}
