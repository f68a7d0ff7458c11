/*
 * Read-only view of one attendance settings row: each getter returns the named column of the
 * underlying BaseEntity as a string, so callers must parse times and differences themselves. The
 * nested Dao loads the rows with the query held in the string resource sign_in_sql.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class AttendanceSetEntity extends BaseEntity {

    public String getTID() {
        // The key includes the square brackets and must match the column key exactly as written.
        return getValue("[TID]");
    }

    public String getIsEnabled() {
        return getValue("IsEnabled");
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public String getClasses() {
        return getValue("Classes");
    }

    public String getSignInTime() {
        return getValue("SignInTime");
    }

    public String getSignOutime() {
        return getValue("SignOutime");
    }

    public String getLateDifftime() {
        return getValue("LateDifftime");
    }

    public String getLeaveDifftime(){
        return getValue("LeaveDifftime");
    }

    public String getLeaveAbsenteeismDifftime(){
        return getValue("LeaveAbsenteeismDifftime");
    }

    public String getLateAbsenteeismDifftime(){
        return getValue("LateAbsenteeismDifftime");
    }

    public String getMaxStartSignInDifftime(){
        return getValue("MaxStartSignInDifftime");
    }

    public String getMaxEndSignOutDifftime(){
        return getValue("MaxEndSignOutDifftime");
    }


    public static class Dao extends BaseEntityDao<AttendanceSetEntity>{

        public Dao(Context context) {
            super(context);
        }

        /**
         * Returns every row the resource query yields, through the base DAO's getList.
         */
        public List<AttendanceSetEntity> getAttendanceEntity(){
            return getList(R.string.sign_in_sql);
        }
    }
}
