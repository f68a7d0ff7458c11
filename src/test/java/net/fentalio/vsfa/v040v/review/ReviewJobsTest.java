package net.fentalio.vsfa.v040v.review;

import static org.junit.Assert.assertEquals;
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
import net.fentalio.vsfa.v030v.main.FinishDailyWorkJobTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyReviewFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Review tab: browse products (SCP01), visits (SBF01) and plans (SXL01) list what was synced from the server; any drawn day of the plan calendar opens that day's plans. */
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
        // A plan on last month's 1st (its mark sits in the grid's first week).
        LocalDate first = LocalDate.now(ZoneId.of("GMT+8")).withDayOfMonth(1).minusMonths(1);
        AppStartTest.server().putRow("MS19_VisitPlan", AppStartTest.row("TID", "3f9d2c61-7a4e-4b05-9c18-e6a0b7d4f251", "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c",
                "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "CustomerID", "2aa1117d-50d3-5001-92e2-a9c6358caf2c", "RouteID", "413a4154-2582-505f-badd-7ba1352207f8",
                "VisitDate", first.toString(), "Sequence", "1", "VisitActivityID", null, "Count", "1", "CurrentCycleNO", "1", "NextRouteNO", "1", "IsDelete", "0"));
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        ProductListActivity products = openReviewTile(main, ProductListActivity.class);
        AppStartTest.layOut(products, 1920);
        // the seed's three goods and its gift
        assertEquals(4, ((ListView) products.findViewById(R.id.listView)).getChildCount());
        AppStartTest.back(products);
        VisitListActivity visits = openReviewTile(main, VisitListActivity.class);
        ListView visitList = visits.findViewById(R.id.lv_review_visit);
        AppStartTest.layOut(visits, 1920);
        assertEquals(1, visitList.getChildCount());
        AppStartTest.back(visits);

        // Plans: today's cell carries the count of planned customers and opens their list.
        RouteActivity plans = openReviewTile(main, RouteActivity.class);
        AppStartTest.layOut(plans, 1920);
        CalendarGridView calendar = plans.findViewById(R.id.popupwindow_calendar);
        ViewGroup cell = (ViewGroup) FinishDailyWorkJobTest.dayCell(calendar, LocalDate.now(ZoneId.of("GMT+8")).getDayOfMonth());
        assertEquals("2", ((TextView) cell.getChildAt(1)).getText().toString());
        AppStartTest.tap(cell);
        Intent next = shadowOf(plans).getNextStartedActivity();
        RouteCustomerListActivity customers = Robolectric.buildActivity(RouteCustomerListActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStartTest.layOut(customers, 1920);
        assertEquals(2, ((ListView) customers.findViewById(android.R.id.list)).getChildCount());
        AppStartTest.back(customers);
        // Last month's 21st, in a later week than the marked 1st, opens that day's plans.
        AppStartTest.tap(plans.findViewById(R.id.popupwindow_calendar_last_month));
        AppStartTest.layOut(plans, 1920);
        AppStartTest.tap(FinishDailyWorkJobTest.dayCell(calendar, 21));
        assertEquals(first.withDayOfMonth(21) + " 00:00:00 000", shadowOf(plans).getNextStartedActivity().getStringExtra("time"));
    }
}
