package net.fentalio.vsfa.v110v.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MenuFirstBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.back.VehicleInActivity;
import net.fentalio.vsfa.v110v.vehicle.depart.VehicleOutActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The van salesman's jobs from the vehicle status bar of the work tab. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Clicks the view and builds the activity the click starts. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) throws Exception {
        from.findViewById(viewId).performClick();
        pump(1500);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Coming back to the main screen redraws the work tab's status bar. */
    static void backToMain(Activity main) throws InterruptedException {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFirstBaseFragment && f.isAdded()) ((MenuFirstBaseFragment) f).refreshVehicleStatusBar();
        }
        pump(500);
    }

    static String vehicleStatus() {
        return DBHelper.getString("SELECT StatusKey FROM MS09_Vehicle");
    }

    @Test
    public void departsAndReturnsTheVehicle() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        pump(2000);
        assertEquals("01", vehicleStatus());
        VehicleOutActivity out = open(main, R.id.btnVehicleOutOrIn, VehicleOutActivity.class);
        pump(2000);
        ((TextView) out.findViewById(R.id.ed_mileage)).setText("1200");
        ((TextView) out.findViewById(R.id.ed_oil_mass)).setText("30");
        out.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("02", vehicleStatus());

        backToMain(main);
        VehicleInActivity in = open(main, R.id.btnVehicleOutOrIn, VehicleInActivity.class);
        ((TextView) in.findViewById(R.id.ed_mileage)).setText("1260");
        in.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("01", vehicleStatus());
    }
}
