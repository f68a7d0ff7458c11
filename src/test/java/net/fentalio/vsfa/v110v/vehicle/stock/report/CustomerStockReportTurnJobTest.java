package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Customer stock report (W: KCTB), turned after the customer is picked: the page comes back once and its count is sent (one login per class, as in CustomerStockReportJobTest). */
@RunWith(RobolectricTestRunner.class)
public class CustomerStockReportTurnJobTest {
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
    public void aReportTurnedAfterThePickIsStillSent() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, ReportProductStockListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(list);
        ActivityController<ReportProductStockActivity> turning = Robolectric.buildActivity(ReportProductStockActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Activity report = turning.get();
        CustomerStockReportJobTest.pickCustomer(report);

        // The phone is turned: the report page comes back once, the picker is not opened again, and 12 counted on it are sent.
        // As in SalesReportJobTest: the picker's finish took the report's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(report);
        report = turning.recreate().get();
        StockMenuJobsTest.pump(report);
        assertNull(shadowOf(report).getNextStartedActivity());
        View page = null;
        int pages = 0;
        for (Fragment f : ((FragmentActivity) report).getSupportFragmentManager().getFragments())
            if (f instanceof ReportProductStockFragment) { page = f.getView(); pages++; }
        assertEquals(1, pages);
        CustomerStockReportJobTest.addMilk(report, page);
        ((CounterView) ((RecyclerView) page.findViewById(R.id.rvReportProductList)).getChildAt(0).findViewById(R.id.cvSmallCount)).setCount(12);
        StockMenuJobsTest.pump(report);
        report.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(report);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
    }
}
