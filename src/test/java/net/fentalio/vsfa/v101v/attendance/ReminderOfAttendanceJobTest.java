package net.fentalio.vsfa.v101v.attendance;

import static net.fentalio.vsfa.AppStartTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import net.fentalio.framework.InnerClock;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import vsfa.backend.BackendServer;

/**
 * Attendance reminder (CM01 EnableReminderOfAttendance, with the daily check-in H5 menu): after the login the day's
 * check-in time from the server's attendance config sets an alarm 15 minutes ahead; when the clock reaches it the
 * reminder service posts the check-in notification. Config, menu and switch go into the stand-in's store from this
 * test only, so no other test gets reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderOfAttendanceJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theCheckInTimeSetsAnAlarmThatPostsTheReminder() throws Exception {
        LocalDateTime now = LocalDateTime.now(ZoneId.of("GMT+8"));
        // The reminder is for a check-in later today: in the day's last minutes there is none to set, so the new day is awaited.
        if (now.toLocalTime().isAfter(java.time.LocalTime.of(23, 56))) {
            Thread.sleep(Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay().plusSeconds(1)).toMillis());
            now = LocalDateTime.now(ZoneId.of("GMT+8"));
        }
        java.time.LocalTime checkInAt = now.toLocalTime().isBefore(java.time.LocalTime.of(23, 29)) ? now.toLocalTime().plusMinutes(30) : java.time.LocalTime.of(23, 59, 59);
        String checkIn = checkInAt.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        // the app's default is 15 minutes ahead; late in the day the tenant's setting makes it less
        int ahead = (int) Math.min(15, Duration.between(now.toLocalTime(), checkInAt).toMinutes() / 2);

        BackendServer server = AppStartTest.server();
        server.putRow("CM01_LesseeCM", row("TID", "4c9e1a7b-2d5f-4e83-9b06-7a1c3e5d9f20", "LesseeCMKey", "EnableReminderOfAttendance",
                "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        server.putRow("CM01_LesseeCM", row("TID", "4c9e1a7b-2d5f-4e83-9b06-7a1c3e5d9f21", "LesseeCMKey", "EnableReminderOfAttendanceMinutesOfAhead",
                "LesseeCMValue", String.valueOf(ahead), "Belong", "1", "IsDelete", "0"));
        // the daily check-in H5 menu of zhangsan's role (the reminder opens it)
        String menu = "e7b3c5a1-6d2f-4a98-8c14-3f9b0d7e2a61";
        server.putRow("SMS07_SystemMenu", row("TID", menu, "MenuName", "出勤打卡", "MenuNameKey", "menu.H5",
                "MenuUrl", "H5;{\"content_url\":\"/H5/Module/Attendance/Attendance.dist/#/pages/checkIn/index\",\"position\":90}",
                "ModuleNumber", "C022", "OrderIndex", "190", "IsEnabled", "1", "IsDelete", "0"));
        server.putRow("SMS28_TemplateMenu", row("TID", "1f8d4b62-3a7e-4c05-b9d1-6e2a8c4f0b73", "TemplateID", "d75d7a91-2523-55ea-828a-943a8f3d85d5",
                "MenuID", menu, "IsEnabled", "1", "IsDelete", "0"));
        server.putRow("SRS25_SystemRole_Rule", row("TID", "9a2c6e84-5b1d-4f37-a0e9-8d3b7c1f5e42", "SystemRoleID", "ec72c33a-eabc-54bc-bafb-d1d6efb6992d",
                "MenuID", menu, "IsDelete", "0"));
        // the shift's times as the app reads them (HH:mm:ss), in place of the seed's
        server.putRow("CM03_AttendanceSetting", row("TID", "b69beeb1-f6cc-5d01-befe-faa3181cbedb", "Classes", "常白班",
                "SignInTime", checkIn, "SignOutime", "23:59:59", "IsEnabled", "1", "IsDelete", "0"));

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int i = 0; i < 50 && alarm == null; i++) {
            CustomerJobs.pump(100);
            alarm = shadowOf(alarms).peekNextScheduledAlarm();
        }
        assertNotNull("no reminder alarm", alarm);
        assertEquals(ReminderOfAttendanceService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // "ahead" minutes before the check-in time (of the app's clock, which the alarm follows; it runs on Robolectric's elapsed time, which the harness's waits after the login (the launch pictures among them) move ahead of the wall clock by seconds; a wrong minute is 60)
        java.util.Calendar at = InnerClock.getCurrentCalendarAndOnlyDate();
        String[] hms = checkIn.split(":");
        at.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
        at.set(java.util.Calendar.MINUTE, Integer.parseInt(hms[1]) - ahead);
        at.set(java.util.Calendar.SECOND, Integer.parseInt(hms[2]));
        long expected = at.getTimeInMillis() - InnerClock.getCurrentTimeMillis();
        long actual = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("alarm in " + actual / 1000 + " s, expected " + expected / 1000, Math.abs(actual - expected) < 30_000);

        // The clock reaches the alarm: the reminder service posts the check-in notification.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - System.currentTimeMillis() + 1000));
        alarm.operation.send();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderOfAttendanceService.class.getName(), service.getComponent().getClassName());
        AppStartTest.startService(service);
        CustomerJobs.pump(300);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(checkIn.hashCode());
        assertNotNull("no check-in notification", posted);
        assertEquals("打卡提醒", shadowOf(posted).getContentTitle().toString());
        assertEquals(VSfaI18N.getResText("AppStrReminderOfAttendanceTip4In", main.getString(R.string.h1265)), shadowOf(posted).getContentText().toString());
    }
}
