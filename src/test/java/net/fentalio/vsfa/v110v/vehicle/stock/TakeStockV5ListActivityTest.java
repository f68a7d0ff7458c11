package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.ok;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.pump;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stock count V5 (W: PDv5): a count of the main warehouse is begun on the server, counted and saved; the list of counts
 * in progress holds it, its detail shows the counted and the stock, and confirming it there closes it; the list's status
 * tabs then list the approved, the given-up and all counts.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeStockV5ListActivityTest {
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
    public void aCountIsSavedShownAndConfirmed() throws Exception {
        // a count given up earlier
        String today = java.time.LocalDateTime.now(java.time.ZoneId.of("GMT+8")).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        AppStartTest.server().putRow("DMS.StockCheck", AppStartTest.row("TID", "5c8e2f0a-1b7d-4c3e-9a61-2f4d8b0c7e15", "StockCheckNumber", "PD-GIVEN-UP",
                "WarehouseName", "主仓库", "PersonName", "张三", "CheckDateTime", today, "CheckStatu", "2", "CheckResult", "0", "Items", "[]"));
        TakeStockV5ListActivity list = (TakeStockV5ListActivity) FeeManagerListActivityTest.openWorkTile("zhangsan", TakeStockV5ListActivity.class);
        RecyclerListView bills = list.findViewById(android.R.id.list);
        pump(list);
        assertEquals(0, bills.getListAdapter().getCount());
        list.findViewById(R.id.btnRight).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(list);
        ListView warehouses = pick.findViewById(R.id.listView);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(warehouses, 0);
        Activity count = FeeManagerListActivityTest.startNext(pick);
        assertTrue(count instanceof TakeStockV5Activity);

        // begin the count (the server opens its bill)
        count.findViewById(R.id.btnOpen).performClick();
        pump(count);
        ok();
        pump(count);
        assertEquals(android.view.View.VISIBLE, count.findViewById(R.id.btnSave).getVisibility());

        // 纯牛奶 in the normal status, 7 counted
        ((TextView) count.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(count);
        AppStartTest.tapDrawnRow((ListView) count.findViewById(R.id.lvSearchResult), 0);
        pump(count);
        android.app.Dialog status = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) status.findViewById(R.id.cbNormal)).setChecked(true);
        status.findViewById(R.id.btnSave).performClick();
        pump(count);
        RecyclerView tree = count.findViewById(android.R.id.list);
        tree.scrollToPosition(2);
        pump(count);
        for (int i = 0; i < 7; i++) {
            View plus = tree.getChildAt(tree.getChildCount() - 1).findViewById(R.id.layoutProductUnit0).findViewById(R.id.ivCounterPlus);
            assertTrue(plus.isShown());
            plus.performClick();
            pump(count);
        }
        count.findViewById(R.id.btnSave).performClick();
        pump(count);
        ok();
        pump(count);
        assertTrue(count.isFinishing());

        // the count's result closes the warehouse picker (as in UnloadingListActivityTest: under Robolectric the count's
        // finish took every screen's finish-app receiver with it)
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(pick);
        shadowOf(pick).receiveResult(count.getIntent(), shadowOf(count).getResultCode(), null);
        assertTrue(pick.isFinishing());

        // the counts in progress (the tab the list opens on; not the one given up): the saved one, with 7 counted against
        // the stock of 500
        shadowOf(list).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
        pump(list);
        assertEquals(1, bills.getListAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertTrue(bills.getChildAt(0).isShown());
        String number = ((TextView) bills.getChildAt(0).findViewById(R.id.txvBillNumber)).getText().toString();
        bills.getChildAt(0).performClick();
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof TakeStockV5DetailActivity);
        RecyclerView lines = detail.findViewById(android.R.id.list);
        pump(detail);
        TextView counted = null, stock = null;
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (lines.getChildAt(i).findViewById(R.id.txvLabel2) != null) {
                counted = lines.getChildAt(i).findViewById(R.id.txvLabel2);
                stock = lines.getChildAt(i).findViewById(R.id.txvLabel1);
            }
        }
        assertEquals("7箱", counted.getText().toString());
        assertEquals("500箱", stock.getText().toString());

        // confirmed, it leaves the counts in progress
        detail.findViewById(R.id.btnConfirm).performClick();
        pump(detail);
        ok();
        pump(detail);
        assertTrue(detail.isFinishing());
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        pump(list);
        assertEquals(0, bills.getListAdapter().getCount());

        // the status tabs: Approved lists the confirmed count, Given up the one given up, All both
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btn3));
        pump(list);
        assertEquals(1, bills.getListAdapter().getCount());
        assertEquals(number, ((TextView) bills.getChildAt(0).findViewById(R.id.txvBillNumber)).getText().toString());
        AppStartTest.tap(list.findViewById(R.id.btn2));
        pump(list);
        assertEquals(1, bills.getListAdapter().getCount());
        assertEquals("PD-GIVEN-UP", ((TextView) bills.getChildAt(0).findViewById(R.id.txvBillNumber)).getText().toString());
        AppStartTest.tap(list.findViewById(R.id.btn0));
        pump(list);
        assertEquals(2, bills.getListAdapter().getCount());

        // Search by a bill number that exists nowhere lists none; by one that exists, that bill alone
        for (String typed : new String[] {"PD-NOWHERE", "PD-GIVEN-UP"}) {
            AppStartTest.layOut(list, 1920);
            AppStartTest.tap(list.findViewById(R.id.btnSearch));
            android.app.Dialog search = ShadowDialog.getLatestDialog();
            AppStartTest.layOut(search.getWindow(), 1920);
            ((TextView) search.findViewById(R.id.edtBillNumber)).setText(typed);
            AppStartTest.tap(search.findViewById(R.id.btnSave));
            pump(list);
            assertEquals(typed.equals("PD-GIVEN-UP") ? 1 : 0, bills.getListAdapter().getCount());
        }
        AppStartTest.layOut(list, 1920);
        assertEquals("PD-GIVEN-UP", ((TextView) bills.getChildAt(0).findViewById(R.id.txvBillNumber)).getText().toString());

        // A new count with 纯牛奶 listed in the normal status: its bar code scanned twice, the first time choosing the
        // damaged status, adds that status's line and counts 2 there.
        list.findViewById(R.id.btnRight).performClick();
        pick = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow((ListView) pick.findViewById(R.id.listView), 0);
        TakeStockV5Activity recount = (TakeStockV5Activity) FeeManagerListActivityTest.startNext(pick);
        recount.findViewById(R.id.btnOpen).performClick();
        pump(recount);
        ok();
        pump(recount);
        ((TextView) recount.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(recount);
        AppStartTest.tapDrawnRow((ListView) recount.findViewById(R.id.lvSearchResult), 0);
        pump(recount);
        status = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) status.findViewById(R.id.cbNormal)).setChecked(true);
        status.findViewById(R.id.btnSave).performClick();
        pump(recount);
        recount.onBarCodeScanned("6901000000011");
        pump(recount);
        android.app.Dialog statuses = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(statuses.getWindow(), 1920);
        AppStartTest.tapDrawnRow((ListView) statuses.findViewById(android.R.id.list), 1);
        pump(recount);
        recount.onBarCodeScanned("6901000000011");
        pump(recount);
        assertEquals("P1020: 纯牛奶250ml 箱 2", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
