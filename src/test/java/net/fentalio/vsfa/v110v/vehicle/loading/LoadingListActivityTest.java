package net.fentalio.vsfa.v110v.vehicle.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.fentalio.vsfa.v110v.vehicle.VanSales.pump;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Loading the vehicle (W: ZC*) from an applied bill: the confirmed counts move from the warehouse onto the vehicle. */
@RunWith(RobolectricTestRunner.class)
public class LoadingListActivityTest {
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
    public void loadingAnAppliedBillRaisesTheVehicleStock() throws Exception {
        // The seeded bill (纯牛奶 10) gets a line of 酸奶200g 5 before its milk.
        java.util.Map<String, String> seeded = new java.util.LinkedHashMap<>(AppStartTest.server().getRows("VehicleCall.LoadVehiclePlan").get(0));
        seeded.put("Details", seeded.get("Details").replace("[{", "[{\"ProductID\": \"" + YOGHURT + "\", \"ProductName\": \"酸奶200g\", \"Count\": \"5\", \"StockSatus\": \"01\", "
                + "\"IsGood\": \"1\", \"ProductUnit\": \"箱\", \"Spec\": \"200g*12\", \"SKU\": \"" + YOGHURT + "\"}, {"));
        AppStartTest.server().putRow("VehicleCall.LoadVehiclePlan", seeded);
        AppStartTest.server().putRow("VehicleCall.LoadVehiclePlan", AppStartTest.row("TID", "3f2a9c10-7b1e-5d4a-9e61-0c5b8a7d2e09", "LoadVehiclePlanNumber", "ZC0009",
                "AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c", "PersonName", "张三", "VehicleNumber", "沪A12345",
                "MakingPlanDateTime", java.time.LocalDate.now().minusDays(10) + " 08:00:00", "Status", "01"));
        android.app.Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", LoadingListActivity.class);
        pump(2000);
        assertEquals("已申请>已装车>已作废", tabs(list));
        ListView bills = list.findViewById(R.id.listView);
        assertEquals(2, bills.getAdapter().getCount());
        // Search, 3 days: the bill made today stays, the one of ten days ago goes.
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btn_quick_select_date1));
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        assertEquals("Apply bill of lading: 1/2", ((TextView) list.findViewById(R.id.txvTitle)).getText().toString());
        // The bill has no audit time yet: only that line of its row is hidden, the bill itself shows.
        AppStartTest.layOut(list, 1920);
        assertTrue(AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvBillNumber).isShown());
        assertFalse(AppStartTest.drawnRow(bills, 0).findViewById(R.id.txvAuditTime).isShown());
        AppStartTest.tapDrawnRow(bills, 0);
        android.app.Activity detail = VanSales.next(list);
        assertEquals(LoadingDetailActivity_MPU.class, detail.getClass());
        pump(2000);
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.btnRight).isShown());
        detail.findViewById(R.id.btnRight).performClick();
        android.app.Activity edit = VanSales.next(detail);
        pump(2000);
        // 501 typed over the milk line's 10: 总仓 holds 500, so the confirm is refused, naming the product, and nothing moves,
        // not even the 酸奶 line before it.
        AppStartTest.layOut(edit, 1920);
        // each line draws three rows (product, price, count): the milk's count is the sixth
        android.view.ViewGroup lines = edit.findViewById(android.R.id.list);
        EditText count = (EditText) AppStartTest.onScreen(lines.getChildAt(5).findViewById(R.id.edtSmallCount).findViewById(R.id.etAmount));
        AppStartTest.tap(count);
        count.setText("501");
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("库存不足:纯牛奶250ml", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=500/300, e884b59c-0182-556f-b26f-6d88f86c3d14=20/12}", stock());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        count.setText("10");
        edit.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(3000);

        new DownDeliveryDialog(edit, null).show();
        pump(2000);
        // the refused 501 moved nothing: the vehicle's 20 took only the 10
        assertEquals("30", DBHelper.getString("SELECT Quantity FROM MS33_Stock WHERE ProductID = '2575af19-5f05-56bf-9e45-ffb65ffe4e13'"));
    }

    private static final String YOGHURT = "b6606648-bac0-594f-866f-f0fcd35a74c1";

    /** The stand-in's MS33_Stock quantities of 纯牛奶/酸奶200g, by warehouse id. */
    private static String stock() {
        java.util.Map<String, String> found = new java.util.TreeMap<>();
        for (String product : new String[] {"2575af19-5f05-56bf-9e45-ffb65ffe4e13", YOGHURT})
            for (java.util.Map<String, String> r : AppStartTest.server().getRows("MS33_Stock"))
                if (product.equalsIgnoreCase(r.get("ProductID"))) found.merge(r.get("WarehouseID"), r.get("Quantity"), (a, b) -> a + "/" + b);
        return found.toString();
    }

    /** The names on the list's three status tabs. */
    public static String tabs(android.app.Activity list) {
        return ((TextView) list.findViewById(R.id.rbtn_Ready)).getText() + ">" + ((TextView) list.findViewById(R.id.rbtn_Already)).getText()
                + ">" + ((TextView) list.findViewById(R.id.rbtn_Cancellation)).getText();
    }
}
