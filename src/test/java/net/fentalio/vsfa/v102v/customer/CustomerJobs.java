package net.fentalio.vsfa.v102v.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v110v.vehicle.depart.VehicleOutActivity;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the customer and today-visit job tests share: from the launcher through the login to the Work tab, then a tap on the job's tile. */
public final class CustomerJobs {
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openTile(String user, Class<T> screen) throws Exception {
        return openTile((MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, user, "123456"), screen);
    }

    /** On the main screen, opens the Work tab and taps the drawn tile that opens screen. */
    public static <T extends Activity> T openTile(MainManagerActivity main, Class<T> screen) throws Exception {
        pump(1000);
        main.findViewById(R.id.rbtnWork).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                    tapDrawnRow(main.getWindow(), grid, i);
                    pump(1000);
                    Intent next = shadowOf(main).getNextStartedActivity();
                    Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
                    T opened = Robolectric.buildActivity(screen, next).setup().get();
                    return departed(opened) ? openTile(main, screen) : opened;
                }
            }
        }
        throw new AssertionError("no Work tile for " + screen.getSimpleName());
    }

    /**
     * A van salesman whose vehicle is not out meets the "Cars no drive" box over the screen he opened: he departs through
     * its 立即出车 (the departure screen, saved as it comes) and opens the screen again. True when he departed.
     */
    public static boolean departed(Activity opened) throws Exception {
        pump(1000);
        android.app.Dialog box = ShadowDialog.getLatestDialog();
        if (!(box instanceof AlertDialog) || !box.isShowing()) return false;
        TextView message = box.findViewById(android.R.id.message);
        if (message == null || !opened.getString(R.string.info_CarsNoDrive).contentEquals(message.getText())) return false;
        AppStartTest.layOut(box.getWindow(), 1920);
        try { // the screen under the box takes no touch
            AppStartTest.tap(opened.findViewById(android.R.id.content));
            throw new IllegalStateException("a tap reached the screen under the box");
        } catch (AssertionError covered) {
            Assert.assertTrue(box.isShowing());
        }
        android.widget.Button go = ((AlertDialog) box).getButton(DialogInterface.BUTTON_NEGATIVE);
        Assert.assertEquals("立即出车", go.getText().toString());
        AppStartTest.tap(go);
        Intent depart = next();
        Assert.assertEquals(VehicleOutActivity.class.getName(), depart.getComponent().getClassName());
        Activity out = Robolectric.buildActivity(VehicleOutActivity.class, depart).setup().get();
        runServices(3000);
        AppStartTest.layOut(out, 1920);
        AppStartTest.tap(out.findViewById(R.id.btnRight));
        for (int i = 0; i < 100 && !out.isFinishing(); i++) runServices(200);
        Assert.assertTrue("departed", MS09_VehicleEntity.DAO.isOutVehicle());
        return true;
    }

    /** Lays the window out at a phone's size, scrolls the list to the position as a user would when it is off screen, and gives its drawn row. */
    public static View drawnRow(Window window, AdapterView<?> list, int position) throws InterruptedException {
        AppStartTest.layOut(window, 1920);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppStartTest.layOut(window, 1920);
        }
        return AppStartTest.drawnRow(list, position);
    }

    /** Taps the drawn row of the position (scrolled to, on a phone-sized screen) at its centre, as a finger does. */
    public static void tapDrawnRow(Window window, AdapterView<?> list, int position) throws InterruptedException {
        AppStartTest.tap(drawnRow(window, list, position));
    }

    /** Runs the services started meanwhile (e.g. the sync before an edit) until the next screen is started. */
    public static Intent next() throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            runServices(200);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("no screen started");
    }

    /** Like pump, and runs the services started meanwhile as a device would (e.g. a full sync). */
    public static void runServices(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            pump(100);
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                AppStartTest.startService(service);
            }
        }
    }

    /** Lets the background requests answer and the main thread handle them. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
