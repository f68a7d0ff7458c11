package net.fentalio.vsfa.v040v.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v003v.component.CalendarGridView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyReviewFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Review tab: browse products (SCP01), visits (SBF01) and plans (SXL01) list what was synced from the server. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static <T extends Activity> T openReviewTile(MainManagerActivity main, Class<T> screen) throws InterruptedException {
        main.findViewById(R.id.rbtnReview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStartTest.layOut(main, 1920);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyReviewFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) AppStartTest.tapDrawnRow(grid, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** One login for both (a second login in one JVM restarts the app from stale state). */
    @Test
    public void browseProductsVisitsAndPlansListTheSyncedRows() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        ProductListActivity products = openReviewTile(main, ProductListActivity.class);
        AppStartTest.layOut(products, 1920);
        assertEquals(3, ((ListView) products.findViewById(R.id.listView)).getChildCount());
        VisitListActivity visits = openReviewTile(main, VisitListActivity.class);
        ListView visitList = visits.findViewById(R.id.lv_review_visit);
        AppStartTest.layOut(visits, 1920);
        assertEquals(1, visitList.getChildCount());

        // Plans: today's cell carries the count of planned customers and opens their list.
        RouteActivity plans = openReviewTile(main, RouteActivity.class);
        AppStartTest.layOut(plans, 1920);
        CalendarGridView calendar = plans.findViewById(R.id.popupwindow_calendar);
        String today = String.valueOf(LocalDate.now(ZoneId.of("GMT+8")).getDayOfMonth());
        for (int r = 1; r < calendar.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) calendar.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                if (cell.getChildCount() == 0 || !today.equals(((TextView) cell.getChildAt(0)).getText().toString())) continue;
                assertEquals("2", ((TextView) cell.getChildAt(1)).getText().toString());
                assertTrue(cell.isShown() && cell.getBottom() + row.getTop() <= calendar.getHeight());
                cell.performClick();
            }
        }
        Intent next = shadowOf(plans).getNextStartedActivity();
        RouteCustomerListActivity customers = Robolectric.buildActivity(RouteCustomerListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStartTest.layOut(customers, 1920);
        assertEquals(2, ((ListView) customers.findViewById(android.R.id.list)).getChildCount());
    }
}
