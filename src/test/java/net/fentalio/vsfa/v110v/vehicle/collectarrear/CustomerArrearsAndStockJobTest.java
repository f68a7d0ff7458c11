package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.CustomerWarehouseListActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.VehicleCustomerInventoryFrament;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Customer arrears and stock (W: KHYH01): each customer's balance on the van-sales bills, one customer's open bills
 * (the arrears tab, shown when CM01 C387 is "1") with a payment collected against one, then the goods kept for another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerArrearsAndStockJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "7b3e1c52-9a0d-5e64-8f27-c387a1e0b4d2", "LesseeCMKey", "C387", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The collect box that shows. */
    private static Dialog collectBox() {
        Dialog collect = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.etCollectMoney) != null) collect = d;
        return collect;
    }

    @Test
    public void theBalancesAnArrearCollectedAndOneCustomersGoodsAreShown() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, CustomerWarehouseListActivity.class);
        ListView customers = list.findViewById(R.id.lv_customer_warehouse);
        assertEquals(2, customers.getAdapter().getCount());
        int owing = -1, keeping = -1;
        for (int i = 0; i < 2; i++) {
            CustomerWarehouseListActivity.CustomerWarehouseEntity c = (CustomerWarehouseListActivity.CustomerWarehouseEntity) customers.getAdapter().getItem(i);
            if ("联华便利店".equals(c.getCustomerName())) owing = i;
            if ("好又多超市".equals(c.getCustomerName())) keeping = i;
        }
        // 联华: 204 owed (3 yoghurt at 48, 1 milk at 60), 100 paid.
        AppStartTest.layOut(list, 1920);
        String balance = ((TextView) AppStartTest.drawnRow(customers, owing).findViewById(R.id.tvxShiShou)).getText().toString();
        assertTrue(balance, balance.contains("-104.00"));

        // 联华's arrears tab: its bill XS0002 owes 104; 40 collected against it leaves 64 owed.
        AppStartTest.tapDrawnRow(customers, owing);
        Activity arrears = FeeManagerListActivityTest.startNext(list);
        AppStartTest.layOut(arrears, 1920);
        ListView bills = arrears.findViewById(R.id.lvArrears);
        assertEquals(1, bills.getAdapter().getCount());
        assertEquals("XS0002", ((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.tvNumber)).getText().toString());
        assertEquals(104.0, Double.parseDouble(((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.tvArrearsMoney)).getText().toString()), 0.001);
        // The bill opens the collect box; its Close shuts it without collecting, and the bill opens it again.
        AppStartTest.tapDrawnRow(bills, 0);
        AppStartTest.pump();
        Dialog collect = collectBox();
        AppStartTest.layOut(collect.getWindow(), 1920);
        TextView close = collect.findViewById(R.id.tvClose);
        assertEquals(arrears.getString(R.string.label_close), close.getText().toString());
        AppStartTest.tap(close);
        assertFalse(collect.isShowing());
        AppStartTest.tapDrawnRow(bills, 0);
        AppStartTest.pump();
        collect = collectBox();
        ((EditText) collect.findViewById(R.id.etCollectMoney)).setText("40");
        collect.findViewById(R.id.btnSave).performClick();
        for (int i = 0; i < 20 && !"64.00".equals(((TextView) arrears.findViewById(R.id.tvCustomerArrears)).getText().toString()); i++) AppStartTest.pump();
        AppStartTest.screenshot(arrears, 1920, "customer_arrears");
        List<Map<String, String>> collections = AppStartTest.server().getRows("BaseData.Customer.CustomerBalanceBill");
        assertEquals(1, collections.size());
        assertEquals("40.00", collections.get(0).get("BillSum"));
        assertEquals(64.0, Double.parseDouble(((TextView) AppStartTest.drawnRow(bills, 0).findViewById(R.id.tvArrearsMoney)).getText().toString()), 0.001);
        assertEquals(64.0, Double.parseDouble(((TextView) arrears.findViewById(R.id.tvCustomerArrears)).getText().toString()), 0.001);
        arrears.finish();

        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(customers, keeping);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof CollectArrearsAndInventoryActivity);
        ListView goods = null;
        for (Fragment f : ((FragmentActivity) detail).getSupportFragmentManager().getFragments())
            if (f instanceof VehicleCustomerInventoryFrament) goods = f.getView().findViewById(R.id.listView);
        // The stock is on the inventory tab.
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.rdbRight).isShown());
        detail.findViewById(R.id.rdbRight).performClick();
        AppStartTest.layOut(detail, 1920);
        assertEquals(2, goods.getChildCount());
        AppStartTest.drawnRow(goods, 1);
    }
}
