package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sell-out report (W: XLTB): a customer's sold quantity of a product is sent and listed for today, and its detail shows the line. */
@RunWith(RobolectricTestRunner.class)
public class SalesReportJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The last small-unit counter under v: the use-type row's (the product row above it has one too). */
    private static CounterView smallCounter(View v) {
        CounterView last = v instanceof CounterView && v.getId() == R.id.cvSmallCount ? (CounterView) v : null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CounterView found = smallCounter(((ViewGroup) v).getChildAt(i));
                if (found != null) last = found;
            }
        return last;
    }

    @Test
    public void aSellOutIsReported() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, SalesReportListActivity.class);
        ListView reports = list.findViewById(android.R.id.list);
        assertEquals(0, reports.getAdapter().getCount());

        list.findViewById(R.id.btnRight).performClick();
        Activity report = FeeManagerListActivityTest.startNext(list);
        Activity pick = FeeManagerListActivityTest.startNext(report);
        ListView customers = pick.findViewById(R.id.listView);
        int i = 0;
        while (!"联华便利店".equals(((CustomerEntity) customers.getAdapter().getItem(i)).getCustomerName())) i++;
        customers.performItemClick(null, i, i);
        shadowOf(report).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        StockMenuJobsTest.pump(report);
        assertEquals("联华便利店", ((TextView) report.findViewById(R.id.txvCustomerName)).getText().toString());

        ((TextView) report.findViewById(R.id.edSearch)).setText("酸奶");
        StockMenuJobsTest.pump(report);
        ((ListView) report.findViewById(R.id.lvSearchResult)).performItemClick(null, 0, 0);
        StockMenuJobsTest.pump(report);
        // The stock status dialog: normal is checked for a new product.
        Dialog status = ShadowDialog.getLatestDialog();
        status.findViewById(R.id.btnSave).performClick();
        StockMenuJobsTest.pump(report);
        smallCounter(report.findViewById(R.id.rvReportProductList)).setCount(8);
        StockMenuJobsTest.pump(report);
        report.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(report);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(report);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

        shadowOf(list).receiveResult(report.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, reports.getAdapter().getCount());
        assertEquals("联华便利店", ((SalesReportListActivity.ResponseObj.SalesReportEntity) reports.getAdapter().getItem(0)).getCustomerName());

        // The drawn row opens the report's detail: the customer, and under the product its use type and the 8 sold.
        AppStartTest.layOut(list, 1920);
        reports.performItemClick(reports.getChildAt(0), 0, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof SalesReportListDetailActivity);
        AppStartTest.layOut(detail, 1920);
        assertEquals("联华便利店", ((TextView) detail.findViewById(R.id.txvCustomerName)).getText().toString());
        // Rows: the product with its stock status, its use type, its lot (shown in lot mode only) and its unit.
        ViewGroup lines = detail.findViewById(android.R.id.list);
        assertEquals(4, lines.getChildCount());
        assertEquals("酸奶200g", ((TextView) lines.getChildAt(0).findViewById(R.id.tv_product_name)).getText().toString());
        assertEquals("8", ((TextView) lines.getChildAt(3).findViewById(R.id.tv_big_number)).getText().toString());
        assertEquals("箱", ((TextView) lines.getChildAt(3).findViewById(R.id.tv_big_unit)).getText().toString());
    }
}
