package net.fentalio.vsfa.v007v.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 设置 > 打印记录:重打一张记下的收款单。 */
@RunWith(RobolectricTestRunner.class)
public class PrintRecordListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void recordedCollectionBillIsReprintedFromTheRecordList() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        PrintTypeListActivity types = (PrintTypeListActivity) CollectionBillPrintTest.openFromSettings(R.id.layout_setting_bluetooth_print_record);
        VSfaPrintRecord.addMakeCollectionsPrintRecord(CollectionBillPrintTest.bill());
        shadowOf((ListView) types.findViewById(R.id.lv)).performItemClick(0);
        PrintRecordListActivity records = (PrintRecordListActivity) CollectionBillPrintTest.next(types);

        shadowOf((ListView) records.findViewById(R.id.lv)).performItemClick(0);
        CustomerJobs.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(1000);

        assertTrue(printer.received("SK-0001", CollectionBillPrintTest.GBK));
    }
}
