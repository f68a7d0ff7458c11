package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderListDataEntity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryTaskJobsTest;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Manage orders (W: SDD01): a new order for a customer is sent for approval and edited by zhangsan, then approved from its detail by the manager lisi (SDD01 with its approval operation). */
@RunWith(RobolectricTestRunner.class)
public class VehicleOrderAddEditApproveTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static OrderListDataEntity.Orders newest(ListView list, String customer) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OrderListDataEntity.Orders o = (OrderListDataEntity.Orders) list.getAdapter().getItem(i);
            if (o.getOrderNumber().length() > 6 && customer.equals(o.getCustomerName())) return o;
        }
        throw new AssertionError("no new order of " + customer);
    }

    /** Opens the newest order's detail and taps the action at index of its title menu (edit, approve). */
    private static Activity openAction(Activity list, int index) throws Exception {
        ((ListView) list.findViewById(R.id.lv_order_list)).performItemClick(null, 0, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        detail.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(detail);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = menu.getContentView().findViewById(R.id.title_list);
        actions.performItemClick(null, index, index);
        StockMenuJobsTest.pump(detail);
        return detail;
    }

    @Test
    public void aNewOrderIsSentEditedAndApproved() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = DeliveryTaskJobsTest.openWorkMenu(main, "SDD01");
        ListView orders = list.findViewById(R.id.lv_order_list);
        int before = orders.getAdapter().getCount();

        list.findViewById(R.id.btnRight).performClick();
        Activity customers = FeeManagerListActivityTest.startNext(list);
        ListView lv = customers.findViewById(R.id.lv_customer_warehouse);
        lv.performItemClick(null, 0, 0);
        Activity add = FeeManagerListActivityTest.startNext(customers);
        String customer = add.getIntent().getStringExtra("CustomerName");
        ((TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(add);
        ((ListView) add.findViewById(R.id.lvSearchResult)).performItemClick(null, 0, 0);
        StockMenuJobsTest.pump(add);
        ((TextView) add.findViewById(R.id.new_lv_order_list).findViewById(R.id.edtCount)).setText("3");
        StockMenuJobsTest.pump(add);
        add.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);
        shadowOf(list).receiveResult(customers.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        orders = list.findViewById(R.id.lv_order_list);
        assertEquals(before + 1, orders.getAdapter().getCount());
        OrderListDataEntity.Orders sent = newest(orders, customer);
        assertEquals("07", sent.getOrderStatusKey());
        assertEquals(180.0, sent.getTotalSum(), 0.001);

        // Its own order, to approve: edited (the count becomes 5), then approved.
        Activity detail = openAction(list, 0);
        Activity edit = FeeManagerListActivityTest.startNext(detail);
        StockMenuJobsTest.pump(edit);
        ((TextView) edit.findViewById(R.id.new_lv_order_list).findViewById(R.id.edtCount)).setText("5");
        StockMenuJobsTest.pump(edit);
        edit.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(edit);
        // (The detail closes on the editor's result; under Robolectric the editor's finish already dropped the
        // app's shared finish receiver that the detail's finish would drop again, so the list is answered here.)
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals(300.0, newest(list.findViewById(R.id.lv_order_list), customer).getTotalSum(), 0.001);

        // The manager's order menu offers only the approval on another's order.
        AppStartTest.logOut(main);
        main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        list = DeliveryTaskJobsTest.openWorkMenu(main, "SDD01");
        detail = openAction(list, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(detail);
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals("01", newest(list.findViewById(R.id.lv_order_list), customer).getOrderStatusKey());
    }
}
