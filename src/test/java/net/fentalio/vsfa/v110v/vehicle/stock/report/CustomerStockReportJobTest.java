package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Customer stock report (W: KCTB): a customer is picked, a product counted, the report sent and listed, and its detail shows the counted line. */
@RunWith(RobolectricTestRunner.class)
public class CustomerStockReportJobTest {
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
    public void aCountedProductIsReported() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, ReportProductStockListActivity.class);
        countOneProductFor(list);

        // The drawn row opens the customer's reported stock: the product with its status and the 12 counted.
        AppStartTest.layOut(list, 1920);
        ((RecyclerListView) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof ReportProductStockListDetailActivity);
        AppStartTest.layOut(detail, 1920);
        assertEquals("好又多超市", ((TextView) detail.findViewById(R.id.txvCustomerName)).getText().toString());
        ListView lines = detail.findViewById(android.R.id.list);
        assertEquals(1, lines.getChildCount());
        assertEquals("纯牛奶250ml", ((TextView) lines.getChildAt(0).findViewById(R.id.txvName)).getText().toString());
        assertEquals("12箱", ((TextView) lines.getChildAt(0).findViewById(R.id.txvCount)).getText().toString().trim());
    }

    /** From the list of reports: add one for a customer with 12 of a product, send it, and find it listed. */
    static void countOneProductFor(Activity list) throws Exception {
        RecyclerListView reports = list.findViewById(android.R.id.list);
        assertEquals(0, reports.getListAdapter().getCount());

        list.findViewById(R.id.btnRight).performClick();
        Activity report = FeeManagerListActivityTest.startNext(list);
        pickCustomer(report);
        assertEquals("好又多超市", ((TextView) report.findViewById(R.id.txvCustomerName)).getText().toString());

        View page = reportPage(report);
        addMilk(report, page);
        RecyclerView rows = page.findViewById(R.id.rvReportProductList);
        CounterView counter = rows.getChildAt(0).findViewById(R.id.cvSmallCount);
        assertTrue(counter.isShown());
        counter.setCount(12);
        StockMenuJobsTest.pump(report);
        // The stand-in refuses a report without a counted line, so RESULT_OK means the 12 went out.
        report.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(report);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

        shadowOf(list).receiveResult(report.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, reports.getListAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("好又多超市", ((TextView) reports.getChildAt(0).findViewById(R.id.txvCostomerName)).getText().toString());
    }

    /** In a new report: picks 好又多超市 in the customer picker that the report opened. */
    static void pickCustomer(Activity report) throws Exception {
        Activity pick = FeeManagerListActivityTest.startNext(report);
        ListView customers = pick.findViewById(R.id.listView);
        int i = 0;
        while (!"好又多超市".equals(((CustomerEntity) customers.getAdapter().getItem(i)).getCustomerName())) i++;
        customers.setSelection(i);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(customers, i);
        shadowOf(report).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        StockMenuJobsTest.pump(report);
    }

    /** The report's product page. */
    static View reportPage(Activity report) {
        for (Fragment f : ((FragmentActivity) report).getSupportFragmentManager().getFragments())
            if (f instanceof ReportProductStockFragment) return f.getView();
        return null;
    }

    /** Finds the milk by name on the report's page and adds it. */
    static void addMilk(Activity report, View page) throws Exception {
        ((TextView) page.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(report);
        AppStartTest.tapDrawnRow((ListView) page.findViewById(R.id.lvSearchResult), 0);
        StockMenuJobsTest.pump(report);
    }
}
