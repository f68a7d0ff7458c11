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

/** Sales summary (R: HZJS): today's van-sales settlement, then the day's goods and bill. */
@RunWith(RobolectricTestRunner.class)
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
                    grid.performItemClick(null, i, i);
                    return FeeManagerListActivityTest.startNext(main);
                }
        }
        throw new AssertionError("no review tile for " + screen.getSimpleName());
    }

    @Test
    public void todaysSalesAreSettled() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = openReviewTile(main, SummarizingListActivity.class);
        ListView days = list.findViewById(R.id.lv_vehicle_summarizing);
        assertEquals(1, days.getAdapter().getCount());
        SummarizingListActivity.SummarizingInfoData today = (SummarizingListActivity.SummarizingInfoData) days.getAdapter().getItem(0);
        // 5 + 1 milk at 60, 3 yoghurt at 48; 400 paid.
        assertEquals(504.0, today.ReceivableMoney, 0.001);
        assertEquals(-104.0, today.CurrentArrears, 0.001);

        // This month's tab lists the days newest first: today on top.
        AppStartTest.layOut(list, 1920);
        android.view.View month = list.findViewById(R.id.rbtn_Already);
        assertTrue(month.isShown());
        month.performClick();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = list.findViewById(R.id.swipeRefreshLayout);
        for (int i = 0; i < 50 && refresh.isRefreshing(); i++) AppStartTest.pump();
        assertEquals(504.0, ((SummarizingListActivity.SummarizingInfoData) days.getAdapter().getItem(0)).ReceivableMoney, 0.001);
        AppStartTest.layOut(list, 1920);
        android.view.View row = days.getChildAt(0);
        assertTrue(row.isShown());
        days.performItemClick(row, 0, days.getItemIdAtPosition(0));
        Activity details = FeeManagerListActivityTest.startNext(list);
        // The demo company works in multi-unit mode.
        assertTrue(details instanceof SummarizingDetailsActivity_MPU);
        assertEquals(2, ((ListView) details.findViewById(R.id.lvSales)).getAdapter().getCount());
        assertTrue(((TextView) details.findViewById(R.id.txvSales)).getText().toString().contains("504"));
    }
}
