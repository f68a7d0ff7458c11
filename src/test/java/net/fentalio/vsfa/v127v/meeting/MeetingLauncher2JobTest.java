package net.fentalio.vsfa.v127v.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Work tab's meeting tile (MeetingLauncher2), from the launcher as zhangsan: the newest meeting app comes from the host the company's setting JYMeetingApkVersionInfoUrl names (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MeetingLauncher2JobTest extends AttendanceJobs {
    /** The meeting app is not installed: the screen offers the newest version published on the server, with its size. */
    @Test
    public void theMeetingTileOffersTheNewestMeetingApp() throws Exception {
        Activity main = workTab("zhangsan");
        MeetingLauncher2Activity launcher = (MeetingLauncher2Activity) clickTile(main, MeetingLauncher2Activity.class);
        idle();
        TextView info = launcher.findViewById(R.id.txvInfo);
        for (int i = 0; i < 20 && info.getText().length() == 0; i++) idle();
        assertEquals(launcher.getString(R.string.z1100, "3.0.1", Formatter.formatFileSize(launcher, 12485856)), info.getText().toString());

        // Android 14 and later refuse a receiver registered without an export flag: back on the Work tab, the tile opens as before.
        AppStartTest.back(launcher);
        // The closed screen goes, as the system destroys a finished one, and with it its receivers of the meeting app's launch results.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(launcher);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("ACTION_START_LIVE_ON_SUCCESS")).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("ACTION_START_LIVE_ON_ERROR")).isEmpty());
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            launcher = (MeetingLauncher2Activity) clickTile(main, MeetingLauncher2Activity.class);
            idle();
            info = launcher.findViewById(R.id.txvInfo);
            for (int i = 0; i < 20 && info.getText().length() == 0; i++) idle();
            assertEquals(launcher.getString(R.string.z1100, "3.0.1", Formatter.formatFileSize(launcher, 12485856)), info.getText().toString());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }

        // With the meeting app 3.0.1 installed, the user leaves the screen before a fix, turns GPS on and comes back:
        // the screen offers Start, and once a fix comes Start opens the meeting app with it.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.hisightsoft.meeting.aliyun";
        app.versionCode = 3;
        app.versionName = "3.0.1";
        shadowOf(launcher.getPackageManager()).installPackage(app);
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(new ComponentName(app.packageName, app.packageName + ".LauncherActivity"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(launcher);
        LocationManager lm = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(launcher);
        idle();
        TextView start = launcher.findViewById(R.id.btnOpen);
        assertEquals(launcher.getString(R.string.z2082), start.getText().toString());
        Intent meeting = null;
        for (int i = 0; i < 10 && meeting == null; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.23192);
            fix.setLongitude(121.465451);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            idle();
            AppStartTest.layOut(launcher, 1920);
            AppStartTest.tap(start);
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (app.packageName.equals(next.getComponent().getPackageName())) meeting = next;
            }
        }
        assertNotNull(meeting);
        assertNotNull(meeting.getStringExtra(MeetingLauncher2Activity.INTENT_EXTRA_KEY_STR_LATITUDE));
    }
}
