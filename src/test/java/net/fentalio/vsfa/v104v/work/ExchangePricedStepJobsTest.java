package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductTwoModeFragment;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductWithPriceFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The visit's exchange step in its priced mode (CM01 ExchangeProductMode DIFF): goods taken back and goods given out, each
 * list at its own prices; the exchange keeps both totals and the difference the customer pays.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangePricedStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The count box of the list's row for this product in this stock status. */
    static EditText countOf(View page, String product, String status) {
        ViewGroup list = page.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (product.equals(((TextView) row.findViewById(R.id.txvName)).getText().toString())
                    && status.equals(((TextView) row.findViewById(R.id.txvStatus)).getText().toString()))
                return (EditText) OrderStepJobsTest.views(row, R.id.etCount).get(0);
        }
        throw new AssertionError(product + " " + status);
    }

    /**
     * One near-expiry 矿泉水550ml taken back at its price 24; two normal ones given out from the van at 24: the exchange is
     * saved with 24 taken back, 48 given out and 24 to pay, its two lines queued for upload.
     */
    @Test
    public void aPricedExchangeIsSavedWithBothSidesAndTheDifference() throws Exception {
        ReturnLimitJobsTest.setting("ExchangeProductMode", "DIFF");
        WorkManagerActivity work = VisitJobsTest.openVisit();
        Fragment host = ExchangeStepJobsTest.openStep(work, ExchangeProductTwoModeFragment.class);
        Fragment priced = host.getChildFragmentManager().findFragmentById(R.id.fragment1);
        assertEquals(ExchangeProductWithPriceFragment_MPU.class, priced.getClass());
        pump(1000);
        View page = priced.getView();
        ExchangeStepJobsTest.pick(work, page, R.id.cbExpiring);
        countOf(page, "矿泉水550ml", "临期").setText("1");
        pump(1000);
        page.findViewById(R.id.btn2).performClick();
        pump(1000);
        ExchangeStepJobsTest.pick(work, page, R.id.cbChoice);
        countOf(page, "矿泉水550ml", "正常").setText("2");
        pump(1000);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("24 48 24", ExchangeStepJobsTest.scalar("SELECT CAST(ReplaceInTotalSum AS INTEGER) || ' ' || CAST(ReplaceOutTotalSum AS INTEGER) || ' ' || CAST(ReplaceTotalDiff AS INTEGER) FROM MS236_Replace x"
                + ExchangeStepJobsTest.QUEUED + "'MS236_Replace'"));
        assertEquals("矿泉水550ml 03 1 24", ExchangeStepJobsTest.scalar("SELECT x.ProductName || ' ' || x.StockSatus || ' ' || x.Count || ' ' || CAST(x.Price AS INTEGER) FROM TS91_ReplaceInDetail x"
                + ExchangeStepJobsTest.QUEUED + "'TS91_ReplaceInDetail'"));
        assertEquals("矿泉水550ml 01 2 24", ExchangeStepJobsTest.scalar("SELECT x.ProductName || ' ' || x.StockSatus || ' ' || x.Count || ' ' || CAST(x.Price AS INTEGER) FROM TS92_ReplaceOutDetail x"
                + ExchangeStepJobsTest.QUEUED + "'TS92_ReplaceOutDetail'"));
    }
}
