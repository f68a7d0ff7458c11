package net.fentalio.vsfa.v050v.timinglocate;

import static net.fentalio.vsfa.AppStartTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/**
 * Timed location (CM02 IsAutoGpsEnabled): the collect that each screen's resume starts keeps the best fix of its
 * collect time as a MS41_GPSAutoCollect row, which the timed upload sends. The switch and a whole-day work time go
 * into the stand-in's store from this test only, so no other test collects.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingLocateServiceTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aFixDuringTheCollectIsSavedAndUploaded() throws Exception {
        BackendServer server = AppStartTest.server();
        // the seed's GPS config with the timed location on (collect 30 s every 300 s), and a work time of the whole day
        server.putRow("CM02_GPSConfig", row("TID", "5b1f0c3e-2d4a-5e7b-9c81-0a6f3d2e4b10", "GpsCollectSec", "30", "CollectIntervalSec", "300",
                "IsAutoGpsEnabled", "1", "VisitPrecision", "500", "CustomerPrecision", "500", "AttendancePrecision", "500", "VisitGpsTimeout", "30",
                "VisitNoGPSType", "1", "AttendanceNoGPSType", "1", "BasePrecision", "200", "CusNoGPSKey", "1", "VisitInValidDistanceType", "1",
                "VisitValidDistance", "500", "IsDelete", "0"));
        server.putRow("CM03_AttendanceSetting", row("TID", "b69beeb1-f6cc-5d01-befe-faa3181cbedb", "Classes", "常白班",
                "SignInTime", "00:00:00", "SignOutime", "23:59:59", "IsEnabled", "1", "IsDelete", "0"));
        Context app = RuntimeEnvironment.getApplication();
        android.location.LocationManager gps = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);

        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // the device gives a fix every second through the collect time
        for (int i = 0; i < 35; i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.25);
            fix.setLongitude(120.16);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            CustomerJobs.pump(1000);
        }
        List<Map<String, String>> rows = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs("SELECT TID, LAT, LNG, Accuracy FROM MS41_GPSAutoCollect"));
        assertEquals(1, rows.size());
        // GCJ-02 moves a point in Hangzhou by a few hundred metres from WGS-84
        assertEquals(30.25, Double.parseDouble(rows.get(0).get("LAT")), 0.01);
        assertEquals(120.16, Double.parseDouble(rows.get(0).get("LNG")), 0.01);
        assertEquals("8.0", rows.get(0).get("Accuracy"));

        // Later (the upload check runs at most once a minute) the user opens Sync data (More): its resume starts the upload.
        CustomerJobs.pump(30_000);
        main.findViewById(R.id.rbtnMore).performClick();
        AttendanceJobs.idle();
        ListView more = main.findViewById(R.id.listView);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (((MenuItem) more.getAdapter().getItem(i)).NameResId == R.string.label_asny_data) CustomerJobs.tapDrawnRow(main.getWindow(), more, i);
        }
        AttendanceJobs.follow(main);
        boolean uploaded = false;
        for (int i = 0; i < 50 && !uploaded; i++) {
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                AppStartTest.startService(service);
            }
            CustomerJobs.pump(100);
            for (Map<String, String> r : server.getUploadedRows("MS41_GPSAutoCollect")) uploaded |= rows.get(0).get("TID").equalsIgnoreCase(r.get("TID"));
        }
        assertTrue("not uploaded", uploaded);
        assertEquals("1", DBHelper.getStringByArgs("SELECT IsDelete FROM MS41_GPSAutoCollect WHERE TID = ?", rows.get(0).get("TID")));
    }
}
