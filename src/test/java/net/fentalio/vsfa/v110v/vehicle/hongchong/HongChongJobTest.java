package net.fentalio.vsfa.v110v.vehicle.hongchong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v110v.vehicle.summarizing.SummarizingJobTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reverse sales bills (R: DJHC): a bill of today is reversed and leaves the list; the other is reprinted. */
@RunWith(RobolectricTestRunner.class)
public class HongChongJobTest {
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
    public void aBillIsReversedAndAnotherReprinted() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = SummarizingJobTest.openReviewTile(main, HongChongListActivity.class);
        ListView bills = list.findViewById(R.id.lvHongChong);
        assertEquals(2, bills.getAdapter().getCount());
        int i = "好又多超市".equals(((HongChongEntity.HongChongInfoData) bills.getAdapter().getItem(0)).CustomerInfoName) ? 0 : 1;
        bills.performItemClick(null, i, i);
        Activity details = FeeManagerListActivityTest.startNext(list);
        assertTrue(details instanceof HongChongDetailsActivity_MPU);
        assertTrue(((TextView) details.findViewById(R.id.txvSales)).getText().toString().contains("300"));

        details.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(details);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(details);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(details).getResultCode());
        shadowOf(list).receiveResult(details.getIntent(), Activity.RESULT_FIRST_USER, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, bills.getAdapter().getCount());
        assertEquals("联华便利店", ((HongChongEntity.HongChongInfoData) bills.getAdapter().getItem(0)).CustomerInfoName);

        // The bill left is reprinted.
        bills.performItemClick(null, 0, 0);
        Activity other = FeeManagerListActivityTest.startNext(list);
        other.findViewById(R.id.btnPrint).performClick();
        StockMenuJobsTest.pump(other);
        Dialog modes = ShadowDialog.getLatestDialog();
        if (modes != null && modes.isShowing() && modes.findViewById(android.R.id.list) != null) {
            ((ListView) modes.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            StockMenuJobsTest.pump(other);
        }
        assertTrue(printer.received("酸奶200g", CollectionBillPrintTest.GBK));
    }
}
