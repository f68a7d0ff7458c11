package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Order management V5 (SDD01v5): the manager (lisi) opens an approved order to its detail lines and sends it back to
 * approval, then batch-approves two orders on the to-approve tab (long-press one drawn row, tap another; Delete's box
 * asks other than Confirm's) and searches the approved orders through the search dialog; a salesman's new order
 * (customer, belong person and product picked, count typed, the order's remark typed) saved to the server and listed
 * with its amount.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleOrderV5ListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The key of the count keyboard with this text. */
    private static View key(View keyboard, String text) {
        if (keyboard instanceof android.widget.Button && text.equals(((TextView) keyboard).getText().toString())) return keyboard;
        if (keyboard instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) keyboard).getChildCount(); i++) {
                View found = key(((android.view.ViewGroup) keyboard).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The drawn row of that order number, or null. */
    private static View row(RecyclerListView rows, String number) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (number.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txvBillNumber)).getText().toString())) return rows.getChildAt(i);
        return null;
    }

    /** The stand-in's status of the order with that number. */
    private static String status(String number) {
        for (Map<String, String> o : AppStartTest.server().getRows("CXOrderManage.Order"))
            if (number.equals(o.get("OrderNumber"))) return o.get("OrderStatusKey");
        return null;
    }

    @Test
    public void theManagerApprovesOrdersOnTheToApproveTabAndANewOrderIsAdded() throws Exception {
        // The manager opens an approved order (DD0001) to its lines and sends it back to approval.
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, VehicleOrderV5ListActivity.class);
        AppStartTest.screenshot(list, 1920, "order-v5-list");
        RecyclerListView rows = list.findViewById(android.R.id.list);
        View row = row(rows, "DD0001");
        assertTrue("no drawn row DD0001", row != null);
        assertEquals("好又多超市", ((TextView) row.findViewById(R.id.txvCustomerName)).getText().toString());
        row.performClick();
        Activity detail = FeeManagerListActivityTest.startNext(list);
        AppStartTest.screenshot(detail, 1920, "order-v5-detail");
        assertEquals("DD0001", ((TextView) detail.findViewById(R.id.txvBillNumber)).getText().toString());
        RecyclerListView lines = detail.findViewById(android.R.id.list);
        assertEquals(1, lines.getChildCount());
        assertEquals("纯牛奶250ml", ((TextView) lines.getChildAt(0).findViewById(R.id.tvProductName)).getText().toString());
        assertEquals("10箱", ((TextView) lines.getChildAt(0).findViewById(R.id.txvCount)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txvTotalCount)).getText().toString().contains("10箱"));

        assertTrue(detail.findViewById(R.id.btnCancel).isShown());
        detail.findViewById(R.id.btnCancel).performClick();
        StockMenuJobsTest.pump(detail);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(detail);
        assertTrue(detail.isFinishing());
        assertEquals("07", status("DD0001"));

        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        StockMenuJobsTest.pump(list);

        // The to-approve tab (07): a long-press on DD0001 selects it and shows the batch bar, a tap adds DD0002; approved
        // together, both are approved (01) and leave the tab, which shows its empty view.
        View toApprove = list.findViewById(R.id.radioGroup).findViewWithTag("07");
        assertTrue(toApprove.isShown());
        toApprove.performClick();
        StockMenuJobsTest.pump(list);
        AppStartTest.screenshot(list, 1920, "order-v5-to-approve");
        assertEquals(2, rows.getChildCount());
        row(rows, "DD0001").performLongClick();
        StockMenuJobsTest.pump(list);
        AppStartTest.layOut(list, 1920);
        row(rows, "DD0002").performClick();
        StockMenuJobsTest.pump(list);
        assertTrue(list.findViewById(R.id.btnConfirm).isShown());
        // Delete's box asks other than Confirm's for the same two orders (both answered No, the two stay selected).
        list.findViewById(R.id.btnConfirm).performClick();
        StockMenuJobsTest.pump(list);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        String approveQuestion = ((TextView) box.findViewById(android.R.id.message)).getText().toString();
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        list.findViewById(R.id.btnDelete).performClick();
        StockMenuJobsTest.pump(list);
        box = (AlertDialog) ShadowDialog.getLatestDialog();
        String voidQuestion = ((TextView) box.findViewById(android.R.id.message)).getText().toString();
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(voidQuestion, !voidQuestion.equals(approveQuestion));
        list.findViewById(R.id.btnConfirm).performClick();
        StockMenuJobsTest.pump(list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(list);
        assertEquals("01", status("DD0001"));
        assertEquals("01", status("DD0002"));
        AppStartTest.layOut(list, 1920);
        assertTrue(list.findViewById(android.R.id.empty).isShown());

        // Searched by status through the dialog (approved, 01): the list holds the two approved orders, not the others.
        list.findViewById(R.id.btnSearch).performClick();
        StockMenuJobsTest.pump(list);
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        assertTrue(search.findViewById(R.id.btn2).isShown());
        search.findViewById(R.id.btn2).performClick();
        search.findViewById(R.id.btnSave).performClick();
        StockMenuJobsTest.pump(list);
        AppStartTest.layOut(list, 1920);
        assertEquals(2, rows.getChildCount());
        assertTrue(row(rows, "DD0001") != null && row(rows, "DD0002") != null);

        // The salesman's new order: customer, belong person and product picked as a user does, its count typed on the
        // keyboard; saved, the stand-in keeps it (to approve) and the list shows it with its amount.
        AppStartTest.logOut(main);
        main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        list = FeeManagerListActivityTest.openWorkTile(main, VehicleOrderV5ListActivity.class);
        java.util.Set<String> before = new java.util.HashSet<>();
        for (Map<String, String> o : AppStartTest.server().getRows("CXOrderManage.Order")) before.add(o.get("TID"));
        list.findViewById(R.id.btnRight).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        // The customer range box that the add screen opens as it starts (its window added before the screen's): closed with
        // Back, then opened by a tap on the screen's customer field, it is the window on top.
        ShadowDialog.getLatestDialog().cancel();
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.txvCustomerName));
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        AppStartTest.tapDrawnRow(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 0);
        StockMenuJobsTest.pump(add);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        Activity customers = Robolectric.buildActivity(CustomerListSelectModeActivity.class, pick.intent).setup().get();
        AppStartTest.layOut(customers, 1920);
        ListView shops = customers.findViewById(android.R.id.list);
        for (int i = 0; i < shops.getChildCount(); i++)
            if ("好又多超市".equals(((CustomerEntity) shops.getItemAtPosition(i)).getCustomerName())) AppStartTest.tapDrawnRow(shops, i);
        shadowOf(add).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        add.findViewById(R.id.txvBelongPerson).performClick();
        StockMenuJobsTest.pump(add);
        ListView persons = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        for (int i = 0; i < persons.getCount(); i++)
            if ("李四".equals(((WebApi4OrderNoteGetUserByAccountId.DeliveryPerson) persons.getItemAtPosition(i)).PersonName)) AppStartTest.tapDrawnRow(persons, i);
        add.findViewById(R.id.edSearch).requestFocus();
        ((TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        ListView found = add.findViewById(R.id.lvSearchResult);
        AppStartTest.tapDrawnRow(found, 0);
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        RecyclerView products = add.findViewById(android.R.id.list);
        View count = products.findViewById(R.id.layoutProductUnit0).findViewById(R.id.txvCount);
        assertTrue(count.isShown());
        count.performClick();
        StockMenuJobsTest.pump(add);
        View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        key(keyboard, "3").performClick();
        key(keyboard, "OK").performClick();
        StockMenuJobsTest.pump(add);
        AppStartTest.screenshot(add, 1920, "order-v5-add");
        // the title bar (back, title) heads the screen, above the order's fields
        assertTrue(AppStartTest.onScreen(add.findViewById(R.id.txvTitle)).getBottom() <= add.findViewById(R.id.layoutInput).getTop());
        assertEquals("好又多超市", ((TextView) add.findViewById(R.id.txvCustomerName)).getText().toString());
        assertEquals("李四", ((TextView) add.findViewById(R.id.txvBelongPerson)).getText().toString());
        assertEquals("180.00", ((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString());
        // As in JMLRXSB_ListActivityTest: the customer picker's finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        // the order's remark box, in the screen's own column (each line has a remark box of its own), typed into
        TextView remark = add.findViewById(R.id.edtRemark);
        assertTrue(remark.getParent() == add.findViewById(R.id.layoutInput).getParent());
        FeeAddActivityTest.type(add, remark, "周五上午送到后门");
        // zhangsan may not approve, so Save is the title bar's right button (the bottom bar's is hidden)
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.btnRight)));
        StockMenuJobsTest.pump(add);
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);
        assertTrue(add.isFinishing());
        Map<String, String> saved = null;
        for (Map<String, String> o : AppStartTest.server().getRows("CXOrderManage.Order"))
            if (!before.contains(o.get("TID"))) saved = o;
        assertTrue("the stand-in has no new order", saved != null);
        assertEquals("07", saved.get("OrderStatusKey"));
        assertEquals("好又多超市", saved.get("CustomerName"));
        assertEquals("周五上午送到后门", saved.get("Remark"));
        assertEquals("1aa9eec3-c3b5-506b-b41c-169974cbc256", saved.get("AccountID"));
        assertTrue(saved.get("Details"), saved.get("Details").contains("\"Count\":\"3\""));
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        StockMenuJobsTest.pump(list);
        AppStartTest.layOut(list, 1920);
        rows = list.findViewById(android.R.id.list);
        row = row(rows, saved.get("OrderNumber"));
        assertTrue("no drawn row " + saved.get("OrderNumber"), row != null);
        assertEquals("180.00", ((TextView) row.findViewById(R.id.txvTotalAmount)).getText().toString());

        // DD0002, approved by the manager above: its detail names him and when
        AppStartTest.tap(row(rows, "DD0002"));
        Activity approved = FeeManagerListActivityTest.startNext(list);
        String approval = ((TextView) approved.findViewById(R.id.txvApprovalPersonName)).getText().toString();
        assertTrue(approval, approval.startsWith("李四 ( " + java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")) + " "));
    }
}
