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
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sales summary (R: HZJS): today's van-sales settlement, then the day's goods, bill and fee written off. */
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
        Activity list = openReviewTile(main, SummarizingListActivity.class);
        ListView days = list.findViewById(R.id.lv_vehicle_summarizing);
        assertEquals(1, days.getAdapter().getCount());
        // 5 + 1 milk at 60, 3 yoghurt at 48; 400 paid.
        AppStartTest.layOut(list, 1920);
        assertEquals("Yingshou: 504.00", text(AppStartTest.drawnRow(days, 0), R.id.tvYingShou));
        assertEquals("Arrearages: -104.00", text(AppStartTest.drawnRow(days, 0), R.id.tvJieyu));
        assertEquals("Paid: 400.00", text(AppStartTest.drawnRow(days, 0), R.id.tvShiShou));

        // This month's tab lists the days newest first: today on top.
        android.view.View month = list.findViewById(R.id.rbtn_Already);
        assertTrue(month.isShown());
        month.performClick();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefreshLayout);
        for (int i = 0; i < 50 && refresh.isRefreshing(); i++) AppStartTest.pump();
        AppStartTest.layOut(list, 1920);
        assertEquals("Yingshou: 504.00", text(AppStartTest.drawnRow(days, 0), R.id.tvYingShou));
        AppStartTest.tapDrawnRow(days, 0);
        Activity details = FeeManagerListActivityTest.startNext(list);
        // The demo company works in multi-unit mode: both goods sold are drawn on the detail, over the sales total.
        assertTrue(details instanceof SummarizingDetailsActivity_MPU);
        AppStartTest.screenshot(details, 1920, "summarizing-detail");
        ListView sales = details.findViewById(R.id.lvSales);
        assertEquals(2, sales.getChildCount());
        AppStartTest.drawnRow(sales, 1);
        assertTrue(details.findViewById(R.id.txvSales).isShown());
        assertTrue(((TextView) details.findViewById(R.id.txvSales)).getText().toString().contains("504"));
        // 好又多's bill has a display fee of 30 written off against it.
        assertEquals("Fee write-off: 30.00 yuan", ((TextView) AppStartTest.onScreen(details.findViewById(R.id.txvFeiYongChongDi))).getText().toString());
    }
}
