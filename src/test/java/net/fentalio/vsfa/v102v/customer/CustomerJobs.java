package net.fentalio.vsfa.v102v.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
                    return Robolectric.buildActivity(screen, next).setup().get();
                }
            }
        }
        throw new AssertionError("no Work tile for " + screen.getSimpleName());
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
