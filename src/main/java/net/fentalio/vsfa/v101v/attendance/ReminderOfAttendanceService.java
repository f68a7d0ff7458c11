/*
 * Serves as the alarm target set by ReminderOfAttendance: it reads the IsOut and Time extras and
 * shows the matching clock-out or clock-in reminder at once, without re-checking the schedule.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Intent;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.exception.LogEx;

public class ReminderOfAttendanceService extends BaseService {
    public static final String EXTRA_KEY_BOL_IS_OUT = "IsOut";
    public static final String EXTRA_KEY_STR_TIME = "Time";

    /**
     * A missing IsOut extra defaults to false, so the clock-in reminder is shown. START_NOT_STICKY
     * keeps the service from being recreated after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isOut = intent.getBooleanExtra(EXTRA_KEY_BOL_IS_OUT, false);
        if (isOut) {
            ReminderOfAttendance.initReminder_showNotification4Out(intent.getStringExtra(EXTRA_KEY_STR_TIME));
        } else {
            ReminderOfAttendance.initReminder_showNotification4In(intent.getStringExtra(EXTRA_KEY_STR_TIME));
        }
        LogEx.i(ReminderOfAttendance.TAG, "定时服务,到点已执行!");
        return START_NOT_STICKY;
    }
}
