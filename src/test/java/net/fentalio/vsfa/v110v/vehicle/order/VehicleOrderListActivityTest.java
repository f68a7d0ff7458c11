package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;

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

/** Manage orders (W: SDD01_AD, the manager's): the orders listed from the server, one voided from its detail. */
@RunWith(RobolectricTestRunner.class)
public class VehicleOrderListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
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
        int i = row(orders, "DD0001");
        assertEquals(600.0, ((OrderListDataEntity.Orders) orders.getAdapter().getItem(i)).getTotalSum(), 0.001);
        orders.performItemClick(null, i, i);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertEquals("好又多超市", ((TextView) detail.findViewById(R.id.customer_name)).getText().toString());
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
