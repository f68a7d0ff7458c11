/*
 * Schedules and cancels wake-up alarms that start a given Service. Requested times are in
 * InnerClock time and are shifted onto the system clock before AlarmManager sees them. Every
 * PendingIntent here uses request code 0 and an Intent that names only the service class. So set,
 * setRepeating and cancel for the same class share one alarm slot: a new call replaces the earlier
 * alarm, and cancel removes it. Failures are logged and swallowed, so callers get no error.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;

public class AlarmManagerUtils
{
    private static final String TAG = AlarmManagerUtils.class.getSimpleName();

    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancel(Context context, Class<? extends Service> triggerServiceClass)
    {
        try
        {
            // Matches the Intent used by set. Extras and flags take no part in PendingIntent
            // matching, so this finds the alarm whatever extras it was set with.
            Intent alarmIntent = new Intent(context, triggerServiceClass);
            PendingIntent pendingIntent;
            // From API 23 the PendingIntent is marked immutable. FLAG_UPDATE_CURRENT makes an
            // existing one take this Intent's extras.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager && pendingIntent != null)
            {
                alarmManager.cancel(pendingIntent);
            }
        }
        catch (Throwable ex)
        {
            LogEx.e(TAG, "cancel", ex);
        }
    }

    /**
     * Schedules a one-shot alarm with no extras.
     */
    public static void set(Context context, Date triggerDate, Class<? extends Service> triggerServiceClass)
    {
        LogEx.i(TAG, "set", "triggerServiceClass=", triggerServiceClass.getSimpleName(), "triggerDate=", DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", triggerDate));
        set(context, triggerDate.getTime(), triggerServiceClass, null);
    }
    public static void set(Context context, Calendar triggerCalendar, Class<? extends Service> triggerServiceClass, Bundle extras)
    {
        LogEx.i(TAG, "set", "triggerServiceClass=", triggerServiceClass.getSimpleName(), "triggerDate=", DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", triggerCalendar));
        set(context, triggerCalendar.getTimeInMillis(), triggerServiceClass, extras);
    }
    @SuppressLint("UnspecifiedImmutableFlag")
    private static void set(Context context, long triggerTimestamp, Class<? extends Service> triggerServiceClass, Bundle extras){
        // Example: if InnerClock reads 60,000 ms ahead of the system clock, the alarm is set
        // 60,000 ms earlier in system time, which is the requested moment by the inner clock.
        try
        {
            //按系统时间与内部时钟的差值换算出实际的触发时间
            long realTriggerAtMillis = System.currentTimeMillis()
                    + (triggerTimestamp - InnerClock.getCurrentTimeMillis());

            Intent alarmIntent = new Intent(context, triggerServiceClass);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Extras travel on the Intent; with FLAG_UPDATE_CURRENT they replace the extras of an
            // alarm already pending for the same service.
            if(extras != null) {
                alarmIntent.putExtras(extras);
            }
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager)
            {
                // From API 23 the alarm may fire while the device is idle. API 19 to 22 use
                // setExact because plain set is inexact there, and older releases deliver set
                // exactly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            realTriggerAtMillis, pendingIntent);
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            realTriggerAtMillis, pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            realTriggerAtMillis, pendingIntent);
                }
            }
        }
        catch (Throwable ex)
        {
            LogEx.e(TAG, "set", ex);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public static void setRepeating(Context context, Date firstTriggerTime, Class<? extends Service> triggerServiceClass, long intervalMillis)
    {
        try {
            LogEx.i(TAG, "setAlarmManamger", "triggerServiceClass=", triggerServiceClass.getSimpleName(), "triggerDate=", DateTimeUtils.getFormatedDateTime("dd日 HH:mm:ss", firstTriggerTime));

            //按系统时间与内部时钟的差值换算出实际的首次触发时间
            long firtstRealTriggerAtTime = System.currentTimeMillis() + (firstTriggerTime.getTime() - InnerClock.getCurrentTimeMillis());
            // Uses the same InnerClock-to-system shift as set, applied to the first trigger only;
            // later repeats follow intervalMillis on the system clock.
            Intent alarmIntent = new Intent(context, triggerServiceClass);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getService(context, 0, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager) {
                // From API 19, AlarmManager treats repeating alarms as inexact, so repeats may
                // drift from intervalMillis.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        firtstRealTriggerAtTime, intervalMillis, pendingIntent);
            }
        } catch (Throwable ex) {
            LogEx.e(TAG, "setRepeating", ex);
        }
    }
}
