package net.fentalio.vsfa.v110v.vehicle.summarizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyReviewFragment;
import net.fentalio.vsfa.v104v.work.CollectionStepJobsTest;
import net.fentalio.vsfa.v104v.work.VisitJobsTest;
import net.fentalio.vsfa.v110v.vehicle.hongchong.HongChongEntity;
import net.fentalio.vsfa.v110v.vehicle.hongchong.HongChongListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sales summary (R: HZJS): today's van-sales settlement with a sale made on a visit, then the day's goods, bill and fees
 * written off; the visit's bill in the reverse list (R: DJHC), and its arrears carried into the next visit.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SummarizingJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** On the review tab, taps the tile that opens screen and starts it. */
    public static Activity openReviewTile(MainManagerActivity main, Class<? extends Activity> screen) throws Exception {
        main.findViewById(R.id.rbtnReview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MyReviewFragment) || f.getView() == null) continue;
            GridView grid = f.getView().findViewById(R.id.gridView1);
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
                if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                    AppStartTest.layOut(main, 1920);
                    AppStartTest.tapDrawnRow(grid, i);
                    return FeeManagerListActivityTest.startNext(main);
                }
        }
        throw new AssertionError("no review tile for " + screen.getSimpleName());
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysSalesAreSettled() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CollectionStepJobsTest.sellWithAWriteOff(main);
        Activity list = openReviewTile(main, SummarizingListActivity.class);
        ListView days = list.findViewById(R.id.lv_vehicle_summarizing);
        assertEquals(1, days.getAdapter().getCount());
        // The seed's 5 + 1 milk at 60, 3 yoghurt at 48 (400 paid, 30 written off) and the visit's 408 (250 paid, 18.50 written off).
        AppStartTest.layOut(list, 1920);
        assertEquals("Yingshou: 912.00", text(AppStartTest.drawnRow(days, 0), R.id.tvYingShou));
        assertEquals("Arrearages: -213.50", text(AppStartTest.drawnRow(days, 0), R.id.tvJieyu));
        assertEquals("Paid: 650.00", text(AppStartTest.drawnRow(days, 0), R.id.tvShiShou));

        // Last month's tab, then today's again before last month's rows have come: today still lists its day.
        list.findViewById(R.id.rbtn_Cancellation).performClick();
        list.findViewById(R.id.rbtn_Ready).performClick();
        for (int i = 0; i < 10; i++) AppStartTest.pump();
        AppStartTest.layOut(list, 1920);
        assertEquals(1, days.getAdapter().getCount());
        assertEquals("Yingshou: 912.00", text(AppStartTest.drawnRow(days, 0), R.id.tvYingShou));

        // This month's tab lists the days newest first: today on top.
        android.view.View month = list.findViewById(R.id.rbtn_Already);
        assertTrue(month.isShown());
        month.performClick();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefreshLayout);
        for (int i = 0; i < 50 && refresh.isRefreshing(); i++) AppStartTest.pump();
        AppStartTest.layOut(list, 1920);
        assertEquals("Yingshou: 912.00", text(AppStartTest.drawnRow(days, 0), R.id.tvYingShou));
        AppStartTest.tapDrawnRow(days, 0);
        Activity details = FeeManagerListActivityTest.startNext(list);
        // The demo company works in multi-unit mode: the three goods sold are drawn on the detail, over the sales total.
        assertTrue(details instanceof SummarizingDetailsActivity_MPU);
        AppStartTest.screenshot(details, 1920, "summarizing-detail");
        ListView sales = details.findViewById(R.id.lvSales);
        assertEquals(3, sales.getChildCount());
        AppStartTest.drawnRow(sales, 2);
        assertTrue(details.findViewById(R.id.txvSales).isShown());
        assertTrue(((TextView) details.findViewById(R.id.txvSales)).getText().toString().contains("912"));
        // The display fees written off: 30 on the seed's bill, 18.50 on the visit's.
        assertEquals("Fee write-off: 48.50 yuan", ((TextView) AppStartTest.onScreen(details.findViewById(R.id.txvFeiYongChongDi))).getText().toString());

        // The visit's bill is among today's bills to reverse, with its sales, payment and fee.
        AppStartTest.back(details, list);
        Activity bills = openReviewTile(main, HongChongListActivity.class);
        ListView rows = bills.findViewById(R.id.lvHongChong);
        assertEquals(3, rows.getAdapter().getCount());
        int visit = 0;
        while (((HongChongEntity.HongChongInfoData) rows.getAdapter().getItem(visit)).PaidMoney != 250) visit++;
        AppStartTest.layOut(bills, 1920);
        AppStartTest.tapDrawnRow(rows, visit);
        Activity bill = FeeManagerListActivityTest.startNext(bills);
        AppStartTest.layOut(bill, 1920);
        assertTrue(((TextView) bill.findViewById(R.id.txvSales)).getText().toString().contains("408"));
        assertTrue(((TextView) AppStartTest.onScreen(bill.findViewById(R.id.txvShiShou))).getText().toString().startsWith("Paid: 250.00"));
        assertEquals("Fee write-off: 18.50 yuan", ((TextView) AppStartTest.onScreen(bill.findViewById(R.id.txvFeiYongChongDi))).getText().toString());

        AppStartTest.back(bill, bills);
        // The next visit to 好又多 carries 70.00 (the seeded 100 less the 30 written off) and the visit's 139.50.
        assertEquals("209.50", CollectionStepJobsTest.carried(VisitJobsTest.openVisit(main), "209.50"));
    }
}
