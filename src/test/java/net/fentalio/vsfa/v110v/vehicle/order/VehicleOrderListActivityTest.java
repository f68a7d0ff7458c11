package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderListDataEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Manage orders (W: SDD01_AD, AnDe order mode): the orders listed from the server, one voided from its detail. The company here gives the manager's order menu and its approval operation as SDD01_AD instead of SDD01. */
@RunWith(RobolectricTestRunner.class)
public class VehicleOrderListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        String sdd01Ad = "48560cc5-14b7-5a05-9acd-3aa12199a81d", manager = "5da3ae6f-c2b5-5c0b-a2a1-6dfaaccd2d40", approval = "96ef869d-6c48-56cf-8d43-b9cac3107693";
        AppStartTest.server().putRow("SRS08_Menu_Operation", AppStartTest.row("TID", approval, "MenuID", sdd01Ad, "OperationKey", "f17984ab-a0a3-580a-a1e5-7e5cdd773422",
                "RoleID", "423e68f1-9b2d-5858-aef3-29c741e0010b", "IsDelete", "0"));
        AppStartTest.server().putRow("SRS25_SystemRole_Rule", AppStartTest.row("TID", "f81b5e03-b099-5ef7-a0ba-d8b136e1ad37", "SystemRoleID", manager, "MenuID", sdd01Ad, "MenuOperationID", null, "IsDelete", "0"));
        AppStartTest.server().putRow("SRS25_SystemRole_Rule", AppStartTest.row("TID", "8a5dc6c2-b3e1-5132-a5f5-d7e443d4db40", "SystemRoleID", manager, "MenuID", sdd01Ad, "MenuOperationID", approval, "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static int row(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (number.equals(((OrderListDataEntity.Orders) list.getAdapter().getItem(i)).getOrderNumber())) return i;
        throw new AssertionError("no order " + number);
    }

    @Test
    public void anOrderToAssignIsVoided() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("lisi", VehicleOrderListActivity.class);
        ListView orders = list.findViewById(R.id.lv_order_list);
        assertEquals(2, orders.getAdapter().getCount());
        // Filter, 7 days: the two orders of five days ago come too.
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.ibtn_select_condition));
        Activity filter = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(filter, 1920);
        assertEquals("待审核", ((TextView) filter.findViewById(R.id.btn_daishenhe)).getText().toString());
        AppStartTest.tap(filter.findViewById(R.id.btn_quick_select_date2));
        AppStartTest.tap(filter.findViewById(R.id.btnSave));
        shadowOf(list).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        StockMenuJobsTest.pump(list);
        assertEquals(4, orders.getAdapter().getCount());
        int i = row(orders, "DD0001");
        AppStartTest.layOut(list, 1920);
        assertEquals(600.0, Double.parseDouble(((TextView) AppStartTest.drawnRow(orders, i).findViewById(R.id.order_acount)).getText().toString()), 0.001);
        AppStartTest.tapDrawnRow(orders, i);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertEquals("好又多超市", ((TextView) detail.findViewById(R.id.customer_name)).getText().toString());
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.btnRight).isShown());
        detail.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(detail);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StockMenuJobsTest.pump(detail);

        Activity again = Robolectric.buildActivity(VehicleOrderListActivity.class, list.getIntent()).setup().get();
        StockMenuJobsTest.pump(again);
        ListView after = again.findViewById(R.id.lv_order_list);
        assertEquals("06", ((OrderListDataEntity.Orders) after.getAdapter().getItem(row(after, "DD0001"))).getOrderStatusKey());
    }
}
