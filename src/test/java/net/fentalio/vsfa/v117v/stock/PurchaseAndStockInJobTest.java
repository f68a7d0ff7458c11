package net.fentalio.vsfa.v117v.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.bx.FeeAddActivityTest;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAdd4Fragment;
import net.fentalio.vsfa.v117v.stock.add.PurchaseAndStockInAddActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Purchase / stock-in (W: CGRK01): a purchase bill is added, then confirmed from the list of new bills; a role without the Add sees the list without its add buttons. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndStockInJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        // The manager's role is given the purchase list (CGRK01) without its Add.
        AppStartTest.server().putRow("SRS25_SystemRole_Rule", AppStartTest.row("TID", "0d9c3a71-6e2b-5f48-9a1d-7b5e2c8f4a10", "SystemRoleID", "5da3ae6f-c2b5-5c0b-a2a1-6dfaaccd2d40",
                "MenuID", "4b3e9057-39f0-5203-a08d-21bd4336fe0e", "MenuOperationID", null, "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static View productPage(Activity add) {
        for (Fragment f : ((FragmentActivity) add).getSupportFragmentManager().getFragments())
            if (f instanceof PurchaseAndStockInAdd4Fragment) return f.getView();
        throw new AssertionError("no product page");
    }

    /** The page tab of that tag: the RadioGroup under the pager (the info page's date block holds one of the same id). */
    static View tab(Activity add, String tag) {
        View pager = add.findViewById(R.id.viewPager1);
        ViewGroup parent = (ViewGroup) pager.getParent();
        return parent.getChildAt(parent.indexOfChild(pager) + 1).findViewWithTag(tag);
    }

    /** A product searched by its name on the product page and its found row tapped; the first pick answers the use type (normal). */
    static void pick(Activity add, View page, String name, boolean first) throws Exception {
        ((TextView) page.findViewById(R.id.edSearch)).setText(name);
        StockMenuJobsTest.pump(add);
        AppStartTest.tapDrawnRow((ListView) page.findViewById(R.id.lvSearchResult), 0);
        StockMenuJobsTest.pump(add);
        if (first) {
            FeeAddActivityTest.choose(0);
            StockMenuJobsTest.pump(add);
        }
    }

    /** The one view drawn with those words on the screen laid out at a phone's size (the list's add buttons). */
    static View drawnWithWords(Activity a, String words) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        AppStartTest.layOut(a, 1920).findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(words, 1, found.size());
        return AppStartTest.onScreen(found.get(0));
    }

    static void yes(Activity a) throws Exception {
        StockMenuJobsTest.pump(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(a);
    }

    @Test
    public void aPurchaseBillIsAddedThenConfirmed() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, PurchaseAndStockInBillListActivity.class);
        RecyclerListView bills = list.findViewById(android.R.id.list);
        assertEquals(0, bills.getListAdapter().getCount());

        AppStartTest.tap(drawnWithWords(list, "新增采购单"));
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof PurchaseAndStockInAddActivity);
        assertEquals("新增采购单", ((TextView) add.findViewById(R.id.txvTitle)).getText().toString());
        View page = productPage(add);
        // The info page shows the supplier row; tapped, its list picks the second supplier, and a remark is typed.
        AppStartTest.layOut(add, 1920);
        assertFalse(add.findViewById(R.id.btnConfirm).isShown());
        View supplier = AppStartTest.onScreen(add.findViewById(R.id.fragment1));
        AppStartTest.tap(supplier);
        FeeAddActivityTest.choose(1);
        assertEquals("农夫山泉华东仓", ((TextView) supplier.findViewById(R.id.txvName)).getText().toString());
        AppStartTest.layOut(add, 1920);
        TextView remark = add.findViewById(R.id.edtRemark);
        AppStartTest.tap(AppStartTest.onScreen(remark));
        remark.setText("整车到货");
        // The product tab, tapped, brings the product page on screen and is the one tab checked.
        View products = tab(add, "1");
        AppStartTest.layOut(add, 1920);
        assertTrue(products.isShown());
        AppStartTest.tap(products);
        assertFalse(((RadioButton) tab(add, "0")).isChecked());
        AppStartTest.layOut(add, 1920);
        // Two boxes of milk found by name: the first pick asks for the use type (normal), the second counts on.
        for (int i = 0; i < 2; i++) pick(add, page, "纯牛奶", i == 0);
        // The milk's line and its use type and lot under it are all drawn within the product list.
        AppStartTest.layOut(add, 1920);
        RecyclerListView lines = page.findViewById(android.R.id.list);
        assertEquals(3, lines.getChildCount());
        for (int k = 0; k < 3; k++) assertTrue(lines.getChildAt(k).getTop() >= 0 && lines.getChildAt(k).getBottom() <= lines.getHeight());
        add.findViewById(R.id.btnRight).performClick();
        yes(add);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, bills.getListAdapter().getCount());
        PurchaseAndStockInBillListModel.PurchaseNote bill = (PurchaseAndStockInBillListModel.PurchaseNote) bills.getListAdapter().getItem(0);
        assertEquals("4", bill.LastStauts);
        assertEquals("整车到货", bill.Remark);

        // The new bill's drawn row shows its warehouse and supplier and opens it for editing; the confirm button passes it.
        AppStartTest.layOut(list, 1920);
        View row = bills.getChildAt(0);
        assertTrue(row.isShown());
        assertEquals("总仓", ((TextView) row.findViewById(R.id.txvWarehouseName)).getText().toString());
        assertEquals("农夫山泉华东仓", ((TextView) row.findViewById(R.id.txvName)).getText().toString());
        row.performClick();
        Activity edit = FeeManagerListActivityTest.startNext(list);
        // Its info page shows the stored supplier and remark; a remark typed there is confirmed with the bill.
        AppStartTest.layOut(edit, 1920);
        assertEquals("农夫山泉华东仓", ((TextView) AppStartTest.onScreen(edit.findViewById(R.id.fragment1)).findViewById(R.id.txvName)).getText().toString());
        TextView newRemark = edit.findViewById(R.id.edtRemark);
        assertEquals("整车到货", newRemark.getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(newRemark));
        newRemark.setText("少一箱");
        AppStartTest.tap(edit.findViewById(R.id.btnConfirm));
        yes(edit);
        for (int i = 0; i < 50 && shadowOf(edit).getResultCode() != Activity.RESULT_OK; i++) StockMenuJobsTest.pump(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ((RadioGroup) list.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        StockMenuJobsTest.pump(list);
        assertEquals(1, bills.getListAdapter().getCount());
        assertEquals("1", ((PurchaseAndStockInBillListModel.PurchaseNote) bills.getListAdapter().getItem(0)).LastStauts);
        assertEquals("少一箱", ((PurchaseAndStockInBillListModel.PurchaseNote) bills.getListAdapter().getItem(0)).Remark);

        // The manager (lisi), without CGRK01's Add, sees the list with its search box but neither add button.
        AppStartTest.logOut(main);
        Activity managerList = FeeManagerListActivityTest.openWorkTile("lisi", PurchaseAndStockInBillListActivity.class);
        AppStartTest.layOut(managerList, 1920);
        assertFalse(managerList.findViewById(R.id.btnAdd).isShown() || managerList.findViewById(R.id.btnOpen).isShown());
        assertTrue(managerList.findViewById(R.id.edtSearch).isShown());
    }
}
