package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the template visit tests share: from the launcher to a template's Work tile (one per MS137 template), the screens it opens, and the visit's save. */
public abstract class TemplateJobs extends AttendanceJobs {
    /** From the launcher to the Work tab, then a tap on the template's tile; returns the screen it opens. */
    static Activity openTemplate(String name) throws Exception {
        login();
        return tapTile(name);
    }

    /** From the launcher to the main screen, logged in as the sales user. */
    static void login() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        sMain = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        pump(1000);
    }

    static MainManagerActivity sMain;

    /** Taps the template's tile on the Work tab of the main screen that openTemplate reached; returns the screen it opens. */
    static Activity tapTile(String name) throws Exception {
        MainManagerActivity main = sMain;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyWorkFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((MenuItem) grid.getAdapter().getItem(i)).Name)) {
                    main.findViewById(R.id.rbtnWork).performClick();
                    AppStartTest.layOut(main, 1920);
                    AppStartTest.tapDrawnRow(grid, i);
                    pump(1000);
                    Activity opened = next(main);
                    return CustomerJobs.departed(opened) ? tapTile(name) : opened;
                }
            }
        }
        throw new AssertionError("no Work tile " + name);
    }

    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        pump(1500);
        return a;
    }

    /**
     * Shows every step of the template once, laid out as the user sees it so its lists draw their rows, saves with the title's
     * right button and checks that the work record was uploaded; returns it.
     */
    static String finishVisit(WorkStepManagerActivity work) throws Exception {
        ViewPager pager = work.findViewById(R.id.viewPager1);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            pump(500);
            AppStartTest.layOut(work, 1920);
        }
        work.findViewById(R.id.btnRight).performClick();
        pump(2000);
        assertTrue(work.isFinishing());
        String id = DBHelper.getString("SELECT TID FROM MS140_WorkRecord");
        assertTrue(uploadedRow("MS140_WorkRecord", id));
        return id;
    }

    /** Runs the services that the save started (the upload among them); true when the server holds the row. */
    static boolean uploadedRow(String table, String tid) throws Exception {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; pump(200)) {
            if (service.getComponent() != null)
                AppStartTest.startService(service);
        }
        for (int i = 0; i < 50; i++, pump(100)) {
            for (java.util.Map<String, String> row : sServer.getUploadedRows(table)) if (tid.equalsIgnoreCase(row.get("TID"))) return true;
        }
        return false;
    }
}
