package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;
import net.fentalio.vsfa.v007v.print.MakeCollectionsPrintTemplate;
import net.fentalio.vsfa.v007v.print.VSfaPrintRecord;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 拜访 > 收款: with the print buttons on (C385, C385.PrintAll), "print all" sends the collection bill to the paired printer and keeps it in the print records. */
@RunWith(RobolectricTestRunner.class)
public class CollectionStepPrintTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void collectionStepPrintsItsBill() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        WorkManagerActivity work = VisitJobsTest.openVisit();
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, LesseeCMKey, LesseeCMValue, Belong, IsDelete, f_server_type) VALUES ('print-1', 'C385', '1', '1', '0', 'MAIN'), ('print-2', 'C385.PrintAll', '1', '1', '0', 'MAIN')");
        WhenFullInitSyncThenAutoClearCache.clear();
        View page = ExchangeStepJobsTest.openStep(work, MakeCollectionsFragment.class).getView();
        // The step's default account gets the amount collected.
        ViewGroup accounts = page.findViewById(R.id.layout_jiesuan_account_list);
        ((EditText) accounts.getChildAt(0).findViewById(R.id.edtShouKuan)).setText("12.50");
        pump(500);

        page.findViewById(R.id.btnPrintAll).performClick();
        pump(1000);

        assertTrue(printer.received("12.50", CollectionBillPrintTest.GBK));
        assertEquals(1, VSfaPrintRecord.getAllMakeCollectionsPrintRecord().size());
        MakeCollectionsPrintTemplate recorded = VSfaPrintRecord.getAllMakeCollectionsPrintRecord().get(0);
        assertTrue(recorded.getCustomerName() != null && !recorded.getCustomerName().isEmpty());
        assertTrue(recorded.getCustomerName(), printer.received(recorded.getCustomerName(), CollectionBillPrintTest.GBK));
    }
}
