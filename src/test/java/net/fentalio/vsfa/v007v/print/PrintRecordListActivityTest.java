package net.fentalio.vsfa.v007v.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.loading.LoadingListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 设置 > 打印记录:重打一张记下的收款单,和一张打印过的装车申请单(补货)。 */
@RunWith(RobolectricTestRunner.class)
public class PrintRecordListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps the type's row on the print types screen and, in the record list it opens (drawn at a phone's size), the first record and then yes. */
    private static PrintRecordListActivity reprintFirst(PrintTypeListActivity types, int typeRow) throws Exception {
        CustomerJobs.tapDrawnRow(types.getWindow(), types.findViewById(R.id.lv), typeRow);
        PrintRecordListActivity records = (PrintRecordListActivity) CollectionBillPrintTest.next(types);
        CustomerJobs.tapDrawnRow(records.getWindow(), records.findViewById(R.id.lv), 0);
        CustomerJobs.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(1000);
        return records;
    }

    /** On the loading detail: print, then the print kind's drawn row in the dialog (0 detail, 1 totals by item). */
    private static void print(Activity detail, int kind) throws Exception {
        detail.findViewById(R.id.btnPrint).performClick();
        CustomerJobs.pump(300);
        android.app.Dialog kinds = ShadowDialog.getLatestDialog();
        CustomerJobs.tapDrawnRow(kinds.getWindow(), kinds.findViewById(android.R.id.list), kind);
        CustomerJobs.pump(1000);
    }

    @Test
    public void recordedCollectionAndLoadingBillsAreReprintedFromTheRecordList() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");

        // Work > loading (ZC) > the applied bill > print > detail: the loading bill reaches the printer.
        Activity loading = FeeManagerListActivityTest.openWorkTile(main, LoadingListActivity.class);
        VanSales.pump(2000);
        CustomerJobs.tapDrawnRow(loading.getWindow(), loading.findViewById(R.id.listView), 0);
        Activity detail = VanSales.next(loading);
        VanSales.pump(2000);
        print(detail, 0);
        assertTrue(printer.received("ZC202601010001", CollectionBillPrintTest.GBK));

        // Settings > print records.
        main.findViewById(R.id.rbtnMore).performClick();
        CustomerJobs.pump(500);
        main.findViewById(R.id.ibtnSetting).performClick();
        Activity settings = CollectionBillPrintTest.next(main);
        AppStartTest.layOut(settings, 1920);
        AppStartTest.tap(settings.findViewById(R.id.layout_setting_bluetooth_print_record));
        CustomerJobs.pump(500);
        PrintTypeListActivity types = (PrintTypeListActivity) CollectionBillPrintTest.next(settings);

        // 收款: a recorded collection bill.
        printer = CollectionBillPrintTest.pairedPrinter();
        VSfaPrintRecord.addMakeCollectionsPrintRecord(CollectionBillPrintTest.bill());
        AppStartTest.back(reprintFirst(types, 0));
        assertTrue(printer.received("SK-0001", CollectionBillPrintTest.GBK));

        // 补货: the loading bill printed above is listed and prints again.
        printer = CollectionBillPrintTest.pairedPrinter();
        PrintRecordListActivity records = reprintFirst(types, 1);
        ListView rows = records.findViewById(R.id.lv);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("ZC202601010001", ((TextView) CustomerJobs.drawnRow(records.getWindow(), rows, 0).findViewById(R.id.tv_invoiceNumber)).getText().toString());
        assertTrue(printer.received("ZC202601010001", CollectionBillPrintTest.GBK));
        AppStartTest.back(records);

        // printed again with the second option (totals by item), it is kept as such and prints so again from the records
        printer = CollectionBillPrintTest.pairedPrinter();
        print(detail, 1);
        assertTrue(printer.received("品项", CollectionBillPrintTest.GBK));
        printer = CollectionBillPrintTest.pairedPrinter();
        records = reprintFirst(types, 1);
        assertEquals(1, ((ListView) records.findViewById(R.id.lv)).getAdapter().getCount());
        assertTrue(printer.received("ZC202601010001", CollectionBillPrintTest.GBK));
        assertTrue(printer.received("品项", CollectionBillPrintTest.GBK));
    }
}
