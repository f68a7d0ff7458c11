package net.fentalio.vsfa.v110v.vehicle.unloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v002v.entity.VehicleGiveBackEntity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v110v.vehicle.unloading.applybill.UnloadingApplyBillListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Unloading the vehicle (W: XC01) by a bill requested in the app (CK07), then without a bill: the confirmed counts go back from the vehicle to the warehouse. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class UnloadingListActivityTest {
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
    public void unloadingABillRequestedInTheAppLowersTheVehicleStock() throws Exception {
        android.app.Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        // the request (CK07 in the stock menu): 纯牛奶 back to the first warehouse
        android.app.Activity menu = FeeManagerListActivityTest.openWorkTile(main, StockMenuActivity.class);
        android.widget.AdapterView<?> entries = menu.findViewById(R.id.gridView1);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).ClassType == UnloadingApplyBillListActivity.class) {
                AppStartTest.layOut(menu, 1920);
                AppStartTest.tapDrawnRow(entries, i);
            }
        }
        StockMenuJobsTest.ok();
        android.app.Activity requests = FeeManagerListActivityTest.startNext(menu);
        requests.findViewById(R.id.btnRight).performClick();
        android.app.Activity pick = FeeManagerListActivityTest.startNext(requests);
        ListView warehouses = pick.findViewById(R.id.listView);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(warehouses, 0);
        android.app.Activity add = FeeManagerListActivityTest.startNext(pick);
        ((android.widget.TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tapDrawnRow(add.findViewById(R.id.lvSearchResult), 0);
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        count(add.findViewById(android.R.id.list)).setText("5");
        add.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);
        // The sent request closes the warehouse picker; the user goes back from the requests and the stock menu to the Work
        // tab. (As in ChuangYiDuiTouActivityTest: under Robolectric each finish takes every screen's finish-app receiver with it.)
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(pick);
        shadowOf(pick).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        StockMenuJobsTest.pump(pick);
        shadowOf(requests).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
        for (android.app.Activity back : new android.app.Activity[] {requests, menu}) {
            net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(back);
            AppStartTest.back(back);
            StockMenuJobsTest.pump(back);
        }

        // unloading (XC01) by that bill, next to the seeded one
        android.app.Activity list = FeeManagerListActivityTest.openWorkTile(main, UnloadingListActivity.class);
        pump(2000);
        assertEquals("已申请>已卸车>已作废", net.fentalio.vsfa.v110v.vehicle.loading.LoadingListActivityTest.tabs(list));
        ListView bills = list.findViewById(R.id.listView);
        assertEquals(2, bills.getAdapter().getCount());
        int bill = "XC202601010001".equals(((VehicleGiveBackEntity) bills.getAdapter().getItem(0)).getUnloadVehiclePlanNumber()) ? 1 : 0;
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(bills, bill);
        android.app.Activity detail = VanSales.next(list);
        assertEquals(UnloadingDetailActivity_MPU.class, detail.getClass());
        pump(2000);
        detail.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(detail);
        pump(2000);
        // The unloaded count of the bill's line is typed in.
        AppStartTest.layOut(edit, 1920);
        count(edit.findViewById(android.R.id.list)).setText("5");
        pump(1000);
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);

        new DownDeliveryDialog(edit, null).show();
        pump(2000);
        assertEquals("15", DBHelper.getString("SELECT Quantity FROM MS33_Stock WHERE ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));

        // Without a bill (无单还货): the user's free vehicle and the warehouse are picked from their drop-downs, 纯牛奶 2 added.
        list.findViewById(R.id.btnRight).performClick();
        android.app.Activity noBill = VanSales.next(list);
        assertEquals(UnloadingDetailActivity_MPU.class, noBill.getClass());
        pump(2000);
        pick(noBill, R.id.edtVehicleNumber);
        pick(noBill, R.id.edtPickWareHouse);
        AppStartTest.screenshot(noBill, 1920, "unloading-no-bill");
        // No send person to pick when unloading: its row is hidden with its container.
        assertFalse(noBill.findViewById(R.id.edtSendPerson).isShown());
        assertEquals("沪A12345>总仓", ((android.widget.TextView) noBill.findViewById(R.id.edtVehicleNumber)).getText()
                + ">" + ((android.widget.TextView) noBill.findViewById(R.id.edtPickWareHouse)).getText());
        noBill.findViewById(R.id.btnRight).performClick();
        android.app.Activity unload = VanSales.next(noBill);
        assertEquals(UnloadingAddOrEditActivity_MPU.class, unload.getClass());
        pump(2000);
        ((android.widget.TextView) unload.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(1500);
        AppStartTest.layOut(unload, 1920);
        AppStartTest.tapDrawnRow(unload.findViewById(R.id.lvSearchResult), 0);
        pump(1000);
        AppStartTest.layOut(unload, 1920);
        count(unload.findViewById(android.R.id.list)).setText("2");
        pump(1000);
        unload.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);
        // The stand-in moved the 2 from the vehicle's warehouse (15 left) to 总仓 (500 + 5 + 2).
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=507, e884b59c-0182-556f-b26f-6d88f86c3d14=13}", milkStock().toString());
    }

    /** Taps the pick field, which opens its drop-down, and taps the drop-down's first row. */
    private static void pick(android.app.Activity screen, int field) throws Exception {
        android.widget.AutoCompleteTextView box = screen.findViewById(field);
        box.performClick();
        pump(500);
        java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView rows = ((android.widget.ListPopupWindow) popup.get(box)).getListView();
        android.view.View shown = rows.getRootView();
        shown.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.AT_MOST), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST));
        shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
        AppStartTest.tapDrawnRow(rows, 0);
        pump(500);
    }

    /** The count box of the first line as drawn (lay the screen out first); fails unless it is shown. */
    private static android.widget.TextView count(ListView lines) {
        android.widget.TextView count = AppStartTest.drawnRow(lines, 0).findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtCount);
        org.junit.Assert.assertTrue(count.isShown());
        return count;
    }

    /** The stand-in's MS33_Stock quantity of 纯牛奶, by warehouse id. */
    private static java.util.Map<String, String> milkStock() {
        java.util.Map<String, String> found = new java.util.TreeMap<>();
        for (java.util.Map<String, String> r : AppStartTest.server().getRows("MS33_Stock"))
            if ("2575af19-5f05-56bf-9e45-ffb65ffe4e13".equalsIgnoreCase(r.get("ProductID"))) found.put(r.get("WarehouseID"), r.get("Quantity"));
        return found;
    }
}
