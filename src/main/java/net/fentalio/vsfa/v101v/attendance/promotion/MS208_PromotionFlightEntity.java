/*
 * Maps rows of the MS208 flight header, with getters reading BaseEntity values by column name. The
 * deprecated private getters still name their columns but are not part of the public surface. The
 * one value that is not a column, the MS237 id, is set by MS208_PromotionFlightModel on its
 * copies. The DAO serves a single resource query either as a list or as a map keyed by TID.
 */
package net.fentalio.vsfa.v101v.attendance.promotion;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 班次管理_表头（MS208）
 */
public class MS208_PromotionFlightEntity extends BaseEntity {

    public String getFlightDesc() { return getValue("FlightDesc"); }


    @Deprecated
    private String getAttendanceIn() { return getValue("AttendanceIn"); }


    @Deprecated
    private String getAttendanceOut() { return getValue("AttendanceOut"); }

    public String getIsDelete() { return getValue("IsDelete"); }

    @Deprecated
    private String getLateAbsenteeismDifftime() { return getValue("LateAbsenteeismDifftime"); }

    @Deprecated
    private String getLateDifftime() { return getValue("LateDifftime"); }

    @Deprecated
    private String getLeaveAbsenteeismDifftime() { return getValue("LeaveAbsenteeismDifftime"); }

    @Deprecated
    private String getLeaveDifftime() { return getValue("LeaveDifftime"); }

    @Deprecated
    private String getMaxEndSignOutDifftime() { return getValue("MaxEndSignOutDifftime"); }

    @Deprecated
    private String getMaxStartSignInDifftime() { return getValue("MaxStartSignInDifftime"); }

    public String getRemark() { return getValue("Remark"); }

    public void setRemark(String value) { setValue("Remark", value); }

    public String getTID() { return getValue("TID"); }

    public void setTID(String value) { setValue("TID", value); }

    public String getWorkType() { return getValue("WorkType"); }

    /**
     * Not a column: MS208_PromotionFlightModel.init sets it on copied entities to record which
     * MS237 row produced the flight. Entities loaded straight from the DAO leave it null.
     */
    private String mMS237_AttendanceCMTid;

    public String getMS237_AttendanceCMTid() {
        return mMS237_AttendanceCMTid;
    }

    public void setMS237_AttendanceCMTid(String mMS237_AttendanceCMTid) {
        this.mMS237_AttendanceCMTid = mMS237_AttendanceCMTid;
    }

    public static class DAO extends BaseEntityDao<MS208_PromotionFlightEntity> {

        public DAO(Context context) {
            super(context);
        }

        @NonNull
        public List<MS208_PromotionFlightEntity> getPromotionFlightList() {
            return super.getList(R.string.sql_get_MS208_PromotionFlight);
        }

        @NonNull
        public Map<String, MS208_PromotionFlightEntity> getPromotionFlightMap() {
            return super.getMap("TID", R.string.sql_get_MS208_PromotionFlight);
        }
    }
}
