package net.fentalio.vsfa.v102v.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity_Downloaded;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 在线下载客户(主管检核 > 下载),按范围:用户离开又回到设置界面后定位才到,仍按当前位置的范围下载。 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDownloadOnlineRadiusTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void downloadsByRadiusAroundAFixThatCameAfterALeave() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TodayVisitManagerActivity_Downloaded check = CustomerJobs.openTile("lisi", TodayVisitManagerActivity_Downloaded.class);
        pump(1000);
        AppStartTest.layOut(check, 1920);
        AppStartTest.tap(check.findViewById(R.id.btnRight));
        ActivityController<CustomerDownloadOnlineSettingActivity> screen = Robolectric.buildActivity(CustomerDownloadOnlineSettingActivity.class,
                shadowOf(check).getNextStartedActivity()).setup();
        CustomerDownloadOnlineSettingActivity setting = screen.get();
        // The screen goes off before a fix arrives, and on again.
        screen.pause().stop();
        pump(1000);
        screen.restart().resume();
        // A fix at 联华便利店 (about 500 m from it once the app reads it in GCJ-02; the other stores lie over 1.4 km away).
        TextView where = setting.findViewById(R.id.txvCurrentLoaction);
        String locating = where.getText().toString();
        for (int i = 0; i < 10 && locating.equals(where.getText().toString()); i++) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(31.22);
            fix.setLongitude(121.48);
            fix.setAccuracy(30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            pump(1000);
        }

        // Radius 1000 m, then Search.
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(setting.findViewById(R.id.spnLocationRadio));
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        AppStartTest.tapDrawnRow(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 3);
        assertEquals("1000", ((TextView) setting.findViewById(R.id.spnLocationRadio)).getText().toString());
        AppStartTest.tap(setting.findViewById(R.id.btnRight));
        for (int i = 0; i < 30 && shadowOf(setting).getResultCode() != Activity.RESULT_OK; i++) pump(200);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        List<String> names = new ArrayList<>();
        for (CustomerEntity c : InterfaceDownCustomer.getInstance().getDownloadedCustomers()) names.add(c.getCustomerName());
        assertEquals(List.of("联华便利店"), names);
    }
}
