package net.fentalio.vsfa.v113v.fee.bx;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Print an agreement (fee list, W:FEE01, BX mode): the audited agreement's view prints it on the paired printer. */
@RunWith(RobolectricTestRunner.class)
public class FeeViewPrintTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        // This company keeps its fee agreements in the BX mode (C461; the seed company's is SMRY).
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", "BX", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theAgreementIsPrinted() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", FeeManagerListActivity.class);
        ListView rows = list.findViewById(R.id.listView);
        int i = "FY0001".equals(((MS174_FeeAgreementEntity) rows.getAdapter().getItem(0)).getFeeNumber()) ? 0 : 1;
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(rows, i);
        Activity view = FeeManagerListActivityTest.startNext(list);

        // not pending (02): the first title button prints
        view.findViewById(R.id.BtnRRight1).performClick();
        CustomerJobs.pump(2000);
        assertTrue(printer.received("费用协议", CollectionBillPrintTest.GBK));
        assertTrue(printer.received("FY0001", CollectionBillPrintTest.GBK));
        assertTrue(printer.received("端架陈列", CollectionBillPrintTest.GBK));
    }
}
