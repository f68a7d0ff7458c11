package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v110v.vehicle.delivery.DeliveryTaskJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Move stock (W: MoveStock): the salesman saves two bills from 总仓 to the vehicle's warehouse and voids one (4 of 酸奶, 2 of 矿泉水) from the list; the manager opens the other (3 of 纯牛奶) from the list and approves it, stock moved; a search by status lists only that status's bills, one by a typed bill number that bill alone, whose detail draws both its lines with their units and no reverse button; the approval reversed from the bill's screen, it is to audit again with its stock moved back. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MoveStockJobTest {
    private static final String MILK = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The stand-in's rows of that table. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> rows(String table) throws Exception {
        Object backend = AppStartTest.server();
        java.lang.reflect.Field store = backend.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(backend);
        java.lang.reflect.Method rows = s.getClass().getDeclaredMethod("rows", String.class);
        rows.setAccessible(true);
        return (List<Map<String, String>>) rows.invoke(s, table);
    }

    /** The stand-in's MS33_Stock quantity of 纯牛奶, by warehouse id. */
    private static Map<String, String> milkStock() throws Exception {
        Map<String, String> found = new java.util.TreeMap<>();
        for (Map<String, String> r : rows("MS33_Stock"))
            if (MILK.equalsIgnoreCase(r.get("ProductID"))) found.put(r.get("WarehouseID"), r.get("Quantity"));
        return found;
    }

    /** The shown view with that id under root, in a unit row (one whose unit name is shown). */
    private static View shown(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id && ((TextView) ((View) root.getParent()).findViewById(R.id.tvUnit)).getText().length() > 0) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks the warehouse of that name in the select dialog the text view opens. */
    private static void pickWarehouse(Activity add, int field, String name) throws Exception {
        add.findViewById(field).performClick();
        VanSales.pump(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView() != null ? dialog.getListView() : (ListView) first(dialog.getWindow().getDecorView());
        AppStartTest.layOut(dialog.getWindow(), 1920);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(AppStartTest.drawnRow(list, i)).contains(name)) {
                AppStartTest.tapDrawnRow(list, i);
                VanSales.pump(1000);
                return;
            }
        }
        throw new AssertionError("no warehouse " + name);
    }

    private static View first(View root) {
        if (root instanceof ListView) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        return s.toString();
    }

    /** From the list's add button: a bill of counts[i] x products[i] from 总仓 to the vehicle's warehouse, dated, not yet saved. */
    private static Activity newBill(Activity list, String[] products, int... counts) throws Exception {
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(list.findViewById(R.id.btnRight));
        Activity add = FeeManagerListActivityTest.startNext(list);
        pickWarehouse(add, R.id.txvInfo2, "总仓");
        pickWarehouse(add, R.id.txvInfo1, "沪A12345车仓");
        for (int p = 0; p < products.length; p++) {
            ((TextView) add.findViewById(R.id.edSearch)).setText(products[p]);
            StockMenuJobsTest.pump(add);
            AppStartTest.tapDrawnRow((ListView) add.findViewById(R.id.lvSearchResult), 0);
            StockMenuJobsTest.pump(add);
            assertFalse(add.findViewById(R.id.lvSearchResult).isShown());
            for (int i = 0; i < counts[p]; i++) {
                // the unit row under the product's line
                ViewGroup lines = (ViewGroup) add.findViewById(android.R.id.list);
                int at = 0;
                while (!text(lines.getChildAt(at)).contains(products[p])) at++;
                shown(lines.getChildAt(at + 1), R.id.ivCounterPlus).performClick();
                StockMenuJobsTest.pump(add);
            }
        }
        // With lines added the input area has collapsed to the in-warehouse row: More brings the date row back.
        add.findViewById(R.id.btnMore).performClick();
        assertTrue(add.findViewById(R.id.txvInfo3).isShown());
        add.findViewById(R.id.txvInfo3).performClick();
        VanSales.pump(500);
        AlertDialog picked = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picked.findViewById(R.id.datePicker1)).updateDate(2026, 11, 15);
        picked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VanSales.pump(500);
        return add;
    }

    /** Saves the bill from the shown save button (the title bar's when the bottom bar is hidden) and hands the result to the list. */
    private static void save(Activity list, Activity add, int button) throws Exception {
        assertTrue(add.findViewById(button).isShown());
        add.findViewById(button).performClick();
        StockMenuJobsTest.pump(add);
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(add);
        org.robolectric.Shadows.shadowOf(list).receiveResult(add.getIntent(), org.robolectric.Shadows.shadowOf(add).getResultCode(), null);
        StockMenuJobsTest.pump(list);
    }

    @Test
    public void threeMoveToTheVehicle() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        MoveStockListActivity list = (MoveStockListActivity) DeliveryTaskJobsTest.openWorkMenu(main, "MoveStock");
        Activity add = newBill(list, new String[] {"纯牛奶"}, 3);
        assertEquals("3箱", ((TextView) add.findViewById(R.id.txvTotalCount)).getText().toString());
        // The total bar shows the count and, tapped, opens the count detail over the screen; the back key closes it.
        AppStartTest.layOut(add, 1920);
        assertTrue(text(add.findViewById(R.id.linearLayoutTongJi)).contains("3箱"));
        AppStartTest.tap(add.findViewById(R.id.linearLayoutTongJi));
        View detail = AppStartTest.topWindow();
        assertTrue(detail != add.getWindow().getDecorView() && text(detail).contains("3箱"));
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(AppStartTest.topWindow() == add.getWindow().getDecorView());
        // The salesman only saves (his role does not approve move-stock bills): no approve button, save in the title bar.
        assertFalse(add.findViewById(R.id.btnConfirm).isShown());
        save(list, add, R.id.btnRight);
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=500, e884b59c-0182-556f-b26f-6d88f86c3d14=20}", milkStock().toString());

        // A second bill, of two lines (4 of 酸奶, 2 of 矿泉水), saved too: the list (its bills to approve, status 1) shows both, the newest first.
        save(list, newBill(list, new String[] {"酸奶", "矿泉水"}, 4, 2), R.id.btnRight);
        assertEquals(2, list.getDataModel().getPurchaseNoteList().size());
        MoveStockListModel.Bill bill = list.getDataModel().getPurchaseNoteList().get(0);
        assertEquals("总仓>沪A12345车仓:1", bill.OutWarehouseName + ">" + bill.TargetWarehouseName + ":" + bill.ApproveStatus);

        // Tapped, it opens for editing with its line; voided there, it leaves the list and the stock stays.
        ViewGroup rows = (ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list);
        rows.getChildAt(0).performClick();
        Activity edit = FeeManagerListActivityTest.startNext(list);
        assertEquals(MoveStockAddActivity.class, edit.getClass());
        AppStartTest.screenshot(edit, 1920, "move-stock-void");
        assertEquals("6箱", ((TextView) edit.findViewById(R.id.txvTotalCount)).getText().toString());
        edit.findViewById(R.id.btnCancel).performClick();
        StockMenuJobsTest.pump(edit);
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(edit);
        assertEquals("3", find(rows("DMS.api.MoveStock"), bill.TID).get("ApproveStatus"));
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=500, e884b59c-0182-556f-b26f-6d88f86c3d14=20}", milkStock().toString());
        org.robolectric.Shadows.shadowOf(list).receiveResult(edit.getIntent(), org.robolectric.Shadows.shadowOf(edit).getResultCode(), null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, list.getDataModel().getPurchaseNoteList().size());

        // The manager (lisi) approves the bill of 3 from its own screen, opened from its drawn row in the list.
        AppStartTest.logOut(main);
        main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        list = (MoveStockListActivity) DeliveryTaskJobsTest.openWorkMenu(main, "MoveStock");
        rows = (ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        Activity approve = FeeManagerListActivityTest.startNext(list);
        assertEquals(MoveStockAddActivity.class, approve.getClass());
        AppStartTest.screenshot(approve, 1920, "move-stock-approve");
        assertEquals("3箱", ((TextView) approve.findViewById(R.id.txvTotalCount)).getText().toString());
        assertTrue(approve.findViewById(R.id.btnConfirm).isShown());
        approve.findViewById(R.id.btnConfirm).performClick();
        StockMenuJobsTest.pump(approve);
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(approve);

        // Approved by lisi: 3 of 纯牛奶 left 总仓 (500) for the vehicle's warehouse (20).
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=497, e884b59c-0182-556f-b26f-6d88f86c3d14=23}", milkStock().toString());
        Map<String, String> approved = null;
        for (Map<String, String> r : rows("DMS.api.MoveStock")) if (!bill.TID.equalsIgnoreCase(r.get("TID"))) approved = r;
        com.google.gson.JsonObject line = com.google.gson.JsonParser.parseString(approved.get("Details")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(MILK + ":3:2:李四", line.get("ProductID").getAsString() + ":" + line.get("ProductCount").getAsString() + ":" + approved.get("ApproveStatus") + ":" + approved.get("AuditPersonName"));
        org.robolectric.Shadows.shadowOf(list).receiveResult(approve.getIntent(), org.robolectric.Shadows.shadowOf(approve).getResultCode(), null);
        StockMenuJobsTest.pump(list);
        assertEquals(0, list.getDataModel().getPurchaseNoteList().size());

        // Searched by status through the dialog (approved, 2): the list holds the approved bill alone, not the void one.
        list.findViewById(R.id.btnSearch).performClick();
        StockMenuJobsTest.pump(list);
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.btn2).performClick();
        search.findViewById(R.id.btnSave).performClick();
        StockMenuJobsTest.pump(list);
        assertEquals(1, list.getDataModel().getPurchaseNoteList().size());
        assertEquals(2, list.getDataModel().getPurchaseNoteList().get(0).ApproveStatus);
        assertEquals(1, ((ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list)).getChildCount());

        // Searched by the void bill's number typed into its box, all statuses: that bill alone.
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btn0));
        AppStartTest.tap(search.findViewById(R.id.edtBillNumber));
        ((TextView) search.getWindow().getDecorView().findFocus()).setText(bill.MoveStockNumber);
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        StockMenuJobsTest.pump(list);
        assertEquals(1, ((ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list)).getChildCount());
        assertEquals(bill.TID, list.getDataModel().getPurchaseNoteList().get(0).TID);

        // Opened, the void bill's detail draws both its lines within its list, each count with its unit.
        AppStartTest.tap(((ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list)).getChildAt(0));
        Activity voided = FeeManagerListActivityTest.startNext(list);
        assertEquals(MoveStockDetailActivity.class, voided.getClass());
        AppStartTest.screenshot(voided, 1920, "move-stock-detail");
        ViewGroup lines = (ViewGroup) voided.findViewById(android.R.id.list);
        assertEquals(2, lines.getChildCount());
        StringBuilder shownLines = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            View drawn = lines.getChildAt(i);
            assertTrue(drawn.getBottom() <= lines.getHeight());
            shownLines.append(((TextView) drawn.findViewById(R.id.tvProductName)).getText()).append(' ').append(((TextView) drawn.findViewById(R.id.txvCount)).getText()).append(';');
        }
        assertEquals("矿泉水550ml 2箱;酸奶200g 4箱;", shownLines.toString());
        assertFalse(voided.findViewById(R.id.btnCancel).isShown()); // a void bill has no approval to reverse
        AppStartTest.back(voided);

        // Searched for all bills (number cleared), the approved one opens on its screen; its action row's button and OK reverse the approval.
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.edtBillNumber));
        ((TextView) search.getWindow().getDecorView().findFocus()).setText("");
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        StockMenuJobsTest.pump(list);
        assertEquals(2, list.getDataModel().getPurchaseNoteList().size());
        int at = approved.get("TID").equalsIgnoreCase(list.getDataModel().getPurchaseNoteList().get(0).TID) ? 0 : 1;
        AppStartTest.tap(((ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list)).getChildAt(at));
        Activity reverse = FeeManagerListActivityTest.startNext(list);
        assertEquals(MoveStockDetailActivity.class, reverse.getClass());
        AppStartTest.layOut(reverse, 1920);
        AppStartTest.tap(reverse.findViewById(R.id.btnCancel));
        StockMenuJobsTest.ok();
        StockMenuJobsTest.pump(reverse);
        assertTrue(reverse.isFinishing());
        org.robolectric.Shadows.shadowOf(list).receiveResult(reverse.getIntent(), org.robolectric.Shadows.shadowOf(reverse).getResultCode(), null);
        StockMenuJobsTest.pump(list);

        // Under To audit the list shows it alone, unaudited, and its 3 of 纯牛奶 are back in 总仓.
        AppStartTest.tap(list.findViewById(R.id.btnSearch));
        search = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(search.getWindow(), 1920);
        AppStartTest.tap(search.findViewById(R.id.btn1));
        AppStartTest.tap(search.findViewById(R.id.btnSave));
        StockMenuJobsTest.pump(list);
        View row = ((ViewGroup) AppStartTest.layOut(list, 1920).findViewById(android.R.id.list)).getChildAt(0);
        assertEquals(1, list.getDataModel().getPurchaseNoteList().size());
        assertEquals(approved.get("TID"), list.getDataModel().getPurchaseNoteList().get(0).TID);
        assertEquals(list.getString(R.string.label_to_audit), ((TextView) row.findViewById(R.id.txvStatus)).getText().toString());
        assertFalse(row.findViewById(R.id.layoutApproval).isShown());
        assertEquals("{156943cf-5c72-5b85-8656-86d4f13d5055=500, e884b59c-0182-556f-b26f-6d88f86c3d14=20}", milkStock().toString());
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String tid) {
        for (Map<String, String> r : rows) if (tid.equalsIgnoreCase(r.get("TID"))) return r;
        throw new AssertionError("no bill " + tid);
    }
}
