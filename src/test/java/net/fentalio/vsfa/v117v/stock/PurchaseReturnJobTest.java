package net.fentalio.vsfa.v117v.stock;

import static net.fentalio.vsfa.v117v.stock.PurchaseAndStockInJobTest.pick;
import static net.fentalio.vsfa.v117v.stock.PurchaseAndStockInJobTest.productPage;
import static net.fentalio.vsfa.v117v.stock.PurchaseAndStockInJobTest.tab;
import static net.fentalio.vsfa.v117v.stock.PurchaseAndStockInJobTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Purchase / stock-in (W: CGRK01): a purchase return is added and passed. Its own class: each test class runs in its
 * own JVM (surefire reuseForks false) and a second start from the launcher in one class stops at the login.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseReturnJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /**
     * A return (btnOpen, type 02) of a box of water, then more milk than 总仓 holds, is saved; its pass is refused naming
     * the milk, it stays new, and 总仓 still holds all it held (the water's line, before the milk's, is not taken out).
     */
    @Test
    public void aReturnBeyondTheStockIsRefusedByTheProductName() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, PurchaseAndStockInBillListActivity.class);
        AppStartTest.tap(PurchaseAndStockInJobTest.drawnWithWords(list, "新增采购退单"));
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertEquals("新增采购退单", ((TextView) add.findViewById(R.id.txvTitle)).getText().toString());
        View page = productPage(add);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(tab(add, "1"));
        AppStartTest.layOut(add, 1920);
        pick(add, page, "矿泉水", true);
        pick(add, page, "纯牛奶", true);
        // 999 boxes typed on the keypad that the milk's lot's count box opens (its line, use type and lot come after the water's; 总仓 holds 500).
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(((RecyclerListView) page.findViewById(android.R.id.list)).getChildAt(5).findViewById(R.id.txvCount));
        View keypad = AppStartTest.topWindow();
        for (String key : new String[] {"Clear", "9", "9", "9", "OK"}) {
            ArrayList<View> found = new ArrayList<>();
            keypad.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) if (v instanceof Button) AppStartTest.tap(v);
        }
        StockMenuJobsTest.pump(add);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.btnRight));
        yes(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);

        // The new return, opened from its drawn row and passed, is refused with the milk's name.
        RecyclerListView bills = list.findViewById(android.R.id.list);
        PurchaseAndStockInBillListModel.PurchaseNote bill = (PurchaseAndStockInBillListModel.PurchaseNote) bills.getListAdapter().getItem(0);
        AppStartTest.layOut(list, 1920);
        AppStartTest.tap(bills.getChildAt(0));
        Activity edit = FeeManagerListActivityTest.startNext(list);
        Map<String, String> held = stock();
        AppStartTest.layOut(edit, 1920);
        AppStartTest.tap(edit.findViewById(R.id.btnConfirm));
        yes(edit);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing() && refusal.getWindow().getDecorView() == AppStartTest.topWindow());
        assertEquals("库存不足:纯牛奶250ml", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        Map<String, String> stored = null;
        for (Map<String, String> n : AppStartTest.server().getRows("Purchase.PurchaseNote")) if (n.get("TID").equals(bill.TID)) stored = n;
        assertEquals("02 4", stored.get("PurchaseNoteTypeKey") + " " + stored.get("LastStauts"));
        assertEquals(held, stock());
    }

    /** The stand-in's MS33_Stock quantities, by warehouse id and product id. */
    private static Map<String, String> stock() {
        Map<String, String> found = new TreeMap<>();
        for (Map<String, String> r : AppStartTest.server().getRows("MS33_Stock")) found.put(r.get("WarehouseID") + " " + r.get("ProductID"), r.get("Quantity"));
        return found;
    }
}
