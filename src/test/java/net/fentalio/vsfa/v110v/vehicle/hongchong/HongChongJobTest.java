package net.fentalio.vsfa.v110v.vehicle.hongchong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.printer.FakeBtPrinter;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v110v.vehicle.summarizing.SummarizingJobTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reverse sales bills (R: DJHC): today's two bills are batch-printed; one is reversed and leaves the list; the other is reprinted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

    /** The status the batch print list shows on a row, once the list has drawn its rows. */
    static String status(Activity batch, ListView rows, int row) throws Exception {
        AppStartTest.layOut(batch, 1920);
        return ((TextView) AppStartTest.drawnRow(rows, row).findViewById(R.id.txvStatus)).getText().toString();
    }

    @Test
    public void aBillIsReversedAndAnotherReprinted() throws Exception {
        FakeBtPrinter printer = CollectionBillPrintTest.pairedPrinter();
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = SummarizingJobTest.openReviewTile(main, HongChongListActivity.class);
        ListView bills = list.findViewById(R.id.lvHongChong);
        assertEquals(2, bills.getAdapter().getCount());

        // Both of today's bills are batch-printed, one after the other; each row ends as printed.
        list.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(list);
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(android.R.id.selectAll).performClick();
        choose.findViewById(android.R.id.button2).performClick();
        StockMenuJobsTest.pump(list);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(HongChongBatchPrintActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<HongChongBatchPrintActivity> screen = Robolectric.buildActivity(HongChongBatchPrintActivity.class, started).setup();
        Activity batch = screen.get();
        ListView rows = batch.findViewById(android.R.id.list);
        String printed = batch.getString(R.string.h1427);
        for (int n = 0; n < 20 && !(printed.equals(status(batch, rows, 0)) && printed.equals(status(batch, rows, 1))); n++) StockMenuJobsTest.pump(batch);
        assertEquals(printed, status(batch, rows, 0));
        assertEquals(printed, status(batch, rows, 1));
        assertTrue(printer.received("好又多超市", CollectionBillPrintTest.GBK));
        assertTrue(printer.received("联华便利店", CollectionBillPrintTest.GBK));
        // Back to the list: the screen closes and stops listening for print dialogs.
        batch.findViewById(R.id.btnLeft).performClick();
        screen.pause().stop().destroy();
        // The device's sync service uploads the two print logs (a bill is reversed only with nothing left to upload).
        for (int n = 0; n < 10 && VSfaConfig.hasUnUploadedDataTask(); n++) CustomerJobs.runServices(1000);
        assertEquals(2, AppStartTest.server().getUploadedRows("MS191_PrintDriveLog").size());
        int i = "好又多超市".equals(((HongChongEntity.HongChongInfoData) bills.getAdapter().getItem(0)).CustomerInfoName) ? 0 : 1;
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(bills, i);
        Activity details = FeeManagerListActivityTest.startNext(list);
        assertTrue(details instanceof HongChongDetailsActivity_MPU);
        // The detail's figures as drawn: the sales total and the money paid; the bill has no discount, so its row and amount are hidden.
        AppStartTest.screenshot(details, 1920, "hongchong-detail");
        assertTrue(details.findViewById(R.id.txvSales).isShown());
        assertTrue(((TextView) details.findViewById(R.id.txvSales)).getText().toString().contains("300"));
        assertFalse(details.findViewById(R.id.tvPrivilege).isShown());
        assertTrue(((TextView) AppStartTest.onScreen(details.findViewById(R.id.txvShiShou))).getText().toString().startsWith("Paid: 300.00"));
        // The display fee of 30 written off against the bill.
        assertEquals("Fee write-off: 30.00 yuan", ((TextView) AppStartTest.onScreen(details.findViewById(R.id.txvFeiYongChongDi))).getText().toString());

        details.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(details);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(details);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(details).getResultCode());
        shadowOf(list).receiveResult(details.getIntent(), Activity.RESULT_FIRST_USER, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, bills.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("联华便利店", ((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvCostomerName)).getText().toString());

        // A search by dates: both picked (today) in their pickers and saved; the bill left is listed.
        AppStartTest.tap(AppStartTest.onScreen(list.findViewById(R.id.btnSearch)));
        Dialog search = ShadowDialog.getLatestDialog();
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        for (int id : new int[] {R.id.btn_start_time, R.id.btn_end_time}) {
            AppStartTest.layOut(search.getWindow(), 1920);
            AppStartTest.tap(search.findViewById(id));
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ((android.widget.DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
            AppStartTest.layOut(picker.getWindow(), 1920);
            AppStartTest.tap(picker.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(today.toString(), ((TextView) search.findViewById(id)).getText().toString());
        }
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        StockMenuJobsTest.pump(list);
        assertFalse(search.isShowing());
        assertEquals(1, bills.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("联华便利店", ((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvCostomerName)).getText().toString());

        // A search from yesterday also lists yesterday's bill; the today tab, tapped again, shows today's bill alone.
        AppStartTest.server().putRow("VehicleCall.SaleNote", AppStartTest.row("TID", "9a4e2b10-6c3d-5f21-8e7a-1b2c3d4e5f03", "SaleNumber", "XS0003",
                "PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0", "SaleDate", today.minusDays(1).toString(), "CustomerName", "好又多超市", "PaidMoney", "80", "IsDelete", "0"));
        AppStartTest.tap(AppStartTest.onScreen(list.findViewById(R.id.btnSearch)));
        search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btn_start_time));
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) from.findViewById(R.id.datePicker1)).updateDate(today.minusDays(1).getYear(), today.minusDays(1).getMonthValue() - 1, today.minusDays(1).getDayOfMonth());
        AppStartTest.layOut(from.getWindow(), 1920);
        AppStartTest.tap(from.getButton(AlertDialog.BUTTON_POSITIVE));
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        StockMenuJobsTest.pump(list);
        assertEquals(2, bills.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(AppStartTest.onScreen(list.findViewById(R.id.rbtn_Ready)));
        StockMenuJobsTest.pump(list);
        assertEquals(1, bills.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("联华便利店", ((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvCostomerName)).getText().toString());

        // The bill left is reprinted (to a printer that has received nothing yet).
        printer = CollectionBillPrintTest.pairedPrinter();
        AppStartTest.tapDrawnRow(bills, 0);
        Activity other = FeeManagerListActivityTest.startNext(list);
        other.findViewById(R.id.btnPrint).performClick();
        StockMenuJobsTest.pump(other);
        Dialog modes = ShadowDialog.getLatestDialog();
        if (modes != null && modes.isShowing() && modes.findViewById(android.R.id.list) != null) {
            AppStartTest.layOut(modes.getWindow(), 1920);
            AppStartTest.tapDrawnRow(modes.findViewById(android.R.id.list), 0);
            StockMenuJobsTest.pump(other);
        }
        assertTrue(printer.received("酸奶200g", CollectionBillPrintTest.GBK));

        // Opened again, its print tapped while the bill is still being fetched: the screen waits for the bill.
        other.findViewById(R.id.btnLeft).performClick();
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(bills, 0);
        StockMenuJobsTest.pump(list);
        Activity again = Robolectric.buildActivity(HongChongDetailsActivity_MPU.class, shadowOf(list).getNextStartedActivity()).create().get();
        again.findViewById(R.id.btnPrint).performClick();
        StockMenuJobsTest.pump(again);
        assertTrue(((TextView) again.findViewById(R.id.txvShiShou)).getText().toString().startsWith("Paid: "));
    }
}
