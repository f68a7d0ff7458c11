package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /** The count box of the order's drawn line, laid out at a phone's size. */
    private static TextView count(Activity order) throws Exception {
        AppStartTest.layOut(order, 1920);
        TextView count = order.findViewById(R.id.new_lv_order_list).findViewById(R.id.edtCount);
        assertTrue(count.isShown());
        return count;
    }

    /** Opens the newest order's detail and taps its action button: the action at index of its title menu (edit, approve), or its only action. */
    private static Activity openAction(Activity list, int index) throws Exception {
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(list.findViewById(R.id.lv_order_list), 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.btnRight).isShown());
        detail.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(detail);
        // Several actions open the title menu; a single one runs from the button itself.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) {
            android.view.View popup = menu.getContentView().getRootView();
            popup.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.AT_MOST), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST));
            popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
            AppStartTest.tapDrawnRow(menu.getContentView().findViewById(R.id.title_list), index);
        }
        StockMenuJobsTest.pump(detail);
        return detail;
    }

    @Test
    public void aNewOrderIsSentEditedAndApproved() throws Exception {
        // The expected delivery date row is shown (CM01 C432).
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", java.util.UUID.nameUUIDFromBytes("order C432".getBytes()).toString(),
                "LesseeCMKey", "C432", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = DeliveryTaskJobsTest.openWorkMenu(main, "SDD01");
        ListView orders = list.findViewById(R.id.lv_order_list);
        int before = orders.getAdapter().getCount();

        list.findViewById(R.id.btnRight).performClick();
        Activity customers = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(customers, 1920);
        AppStartTest.tapDrawnRow(customers.findViewById(R.id.lv_customer_warehouse), 0);
        Activity add = FeeManagerListActivityTest.startNext(customers);
        String customer = add.getIntent().getStringExtra("CustomerName");
        // A day of January of the next year, picked as the expected delivery date, is taken.
        AppStartTest.layOut(add, 1920);
        TextView date = add.findViewById(R.id.tvPlanDateTime);
        assertTrue(date.isShown());
        date.performClick();
        StockMenuJobsTest.pump(add);
        java.util.Calendar day = net.fentalio.vsfa.v001v.common.VSfaInnerClock.getCurrentCalendar();
        day.add(java.util.Calendar.YEAR, 1);
        day.set(java.util.Calendar.DAY_OF_YEAR, 1);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(add);
        String picked = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertTrue(date.getText().toString(), date.getText().toString().contains(picked));
        ((TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tapDrawnRow(add.findViewById(R.id.lvSearchResult), 0);
        StockMenuJobsTest.pump(add);
        count(add).setText("3");
        StockMenuJobsTest.pump(add);
        add.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);
        // The sent order closes the customer list too (as in ChuangYiDuiTouActivityTest: the add screen's finish took the
        // list's finish-app receiver with it under Robolectric), which answers the order list.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(customers);
        shadowOf(customers).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        StockMenuJobsTest.pump(customers);
        shadowOf(list).receiveResult(customers.getIntent(), shadowOf(customers).getResultCode(), null);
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
        count(edit).setText("5");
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
