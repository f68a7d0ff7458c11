/*
 * Holds one row of TS142_AttendanceCMDetail. It stores an AttendanceCMID, in and out times, a
 * flight ID, a delete flag and a TID, all as strings in BaseEntity's keyed store. Each getter and
 * setter pair reads and writes one column key, and the nested DAO binds the type to BaseEntityDao.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 考勤客户明细
 */
public class TS142_AttendanceCMDetailEntity extends BaseEntity {
    /**
     * Table name for these detail rows.
     */
    public static final String TABLE_NAME = "TS142_AttendanceCMDetail";

    public static class DAO extends BaseEntityDao<TS142_AttendanceCMDetailEntity> {
        public DAO(Context db) {
            super(db);
        }
    }

    public String getAttendanceCMID() {
        return getValueNoNull("AttendanceCMID") ;
    }
    /**
     * Some setter parameters here carry unrelated names, such as clientID, messageID and info. The
     * value is always stored under the key written in the call, here AttendanceCMID.
     */
    public void setAttendanceCMID(String clientID) {
        setValue("AttendanceCMID",clientID);
    }

    /**
     * 上班时间
     */
    public String getAttendanceIn() {
        // In and out times are stored as plain strings, with no parsing or format check in this
        // class.
        return getValueNoNull("AttendanceIn") ;
    }
    public void setAttendanceIn(String messageID) {
        setValue("AttendanceIn",messageID);
    }

    /**
     * 下班时间
     */
    public String getAttendanceOut() {
        return getValueNoNull("AttendanceOut") ;
    }
    public void setAttendanceOut(String info) {
        setValue("AttendanceOut",info);
    }

    /**
     * 班次ID
     */
    public String getFlightID() {
        // FlightID holds the flight's ID as a string key and is not resolved to a description
        // here.
        return getValueNoNull("FlightID") ;
    }
    public void setFlightID(String messageID) {
        setValue("FlightID",messageID);
    }

    /**
     * The delete flag is kept as a raw string and is not interpreted here.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete") ;
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }

    /**
     * TID is read and written under the "TID" key like every other column.
     */
    public String getTID() {
        return getValueNoNull("TID") ;
    }
    public void setTID(String TID) {
        setValue("TID",TID);
    }
}
