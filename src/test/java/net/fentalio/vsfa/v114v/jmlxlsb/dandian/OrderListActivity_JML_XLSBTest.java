package net.fentalio.vsfa.v114v.jmlxlsb.dandian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import java.util.Map;

import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderProductEntity;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Single-store order sales-put (W:SDD01_JMLDDXLSB, zhangsan): a store picked, a product counted at the sub-org's price and commission rate, the order saved, uploaded and listed. */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivity_JML_XLSBTest {
    private static final String MILK = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";

    @BeforeClass
    public static void startServer() throws Exception {
        AttendanceJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AttendanceJobs.stopServer();
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void anOrderIsSavedSentAndListed() throws Exception {
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", OrderListActivity_JML_XLSB.class);
        ListAdapter before = ((ListView) list.findViewById(R.id.lv_review_visit)).getAdapter();
        Set<String> old = new HashSet<>();
        for (int i = 0; i < before.getCount(); i++) old.add(((MS30_Order) before.getItem(i)).getTID());

        // The list's 新增 (btnRight) starts this only in the JML flavours (BuildConfig.IS_DEV_FOR_JML*), which this
        // build (JLB) leaves off; the test calls the screen's own start as that button does.
        OrderAddActivity_JML_XLSB.start(list);
        Activity customers = FeeManagerListActivityTest.startNext(list);
        assertTrue(customers instanceof WorkBySelectCustomerActivity);
        ListView stores = customers.findViewById(R.id.listView);
        String storeName = ((net.fentalio.vsfa.v102v.customer.CustomerEntity) stores.getAdapter().getItem(0)).getCustomerName();
        AppStartTest.layOut(customers, 1920);
        AppStartTest.tapDrawnRow(stores, 0);
        Activity add = FeeManagerListActivityTest.startNext(customers);
        assertTrue(add instanceof OrderAddActivity_JML_XLSB);
        // an org manager whose org has sub-orgs first picks one (prices and rates are the sub-org's)
        Activity orgPick = FeeManagerListActivityTest.startNext(add);
        AppStartTest.layOut(orgPick, 1920);
        AppStartTest.tapDrawnRow(orgPick.findViewById(android.R.id.list), 0);
        shadowOf(add).receiveResult(orgPick.getIntent(), shadowOf(orgPick).getResultCode(), shadowOf(orgPick).getResultIntent());
        pump();

        add.findViewById(R.id.btnAddProduct).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(add);
        assertTrue(pick instanceof OrderSelectProductActivity);
        ListView products = pick.findViewById(R.id.lv_product);
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (MILK.equals(((OrderProductEntity) products.getAdapter().getItem(i)).getProductID())) {
                products.setSelection(i);
                AppStartTest.layOut(pick, 1920);
                View select = AppStartTest.drawnRow(products, i).findViewById(R.id.ll_product_select);
                AppStartTest.tap(AppStartTest.onScreen(select));
            }
        }
        pick.findViewById(R.id.btnSave).performClick();
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        pump();

        // 3 at the sub-org's price 60 and commission rate 2.5
        ListView lines = add.findViewById(R.id.new_lv_order_list);
        assertEquals(1, lines.getAdapter().getCount());
        AppStartTest.layOut(add, 1920);
        EditText count = AppStartTest.drawnRow(lines, 0).findViewById(R.id.edt_Small_count);
        assertTrue(count.isShown());
        count.setText("3");
        assertEquals("180.00", ((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString());
        assertEquals("7.50", ((TextView) add.findViewById(R.id.txvFenChengAmount)).getText().toString());
        // As in OrderStepJobsTest: the pickers' finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        add.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(add.isFinishing());

        Activity again = Robolectric.buildActivity(OrderListActivity_JML_XLSB.class, list.getIntent()).setup().get();
        pump();
        ListAdapter after = ((ListView) again.findViewById(R.id.lv_review_visit)).getAdapter();
        MS30_Order order = null;
        for (int i = 0; i < after.getCount(); i++) {
            if (!old.contains(((MS30_Order) after.getItem(i)).getTID())) order = (MS30_Order) after.getItem(i);
        }
        assertNotNull(order);
        assertEquals(storeName, order.getCustomerName());
        assertEquals(180.0, Double.parseDouble(order.getTotalSum()), 0.001);
        assertTrue(StepJobs.uploadedRow("MS30_Order", order.getTID()));
        for (Map<String, String> r : AttendanceJobs.sServer.getUploadedRows("MS30_Order")) {
            if (order.getTID().equalsIgnoreCase(r.get("TID"))) assertEquals(180, Double.parseDouble(r.get("TotalSum")), 0.001);
        }
        Map<String, String> line = null;
        for (Map<String, String> r : AttendanceJobs.sServer.getUploadedRows("TS08_OrderDetail")) if (order.getTID().equalsIgnoreCase(r.get("OrderID"))) line = r;
        assertNotNull(line);
        assertEquals(MILK, line.get("ProductID"));
        assertEquals(3, Double.parseDouble(line.get("Count")), 0.001);
        assertEquals(60, Double.parseDouble(line.get("Price")), 0.001);
    }
}
