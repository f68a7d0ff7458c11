package net.fentalio.vsfa.v110v.vehicle.collectarrear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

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

/** Customer arrears and stock (W: KHYH01): each customer's balance on the van-sales bills, then the goods kept for one. */
@RunWith(RobolectricTestRunner.class)
public class CustomerArrearsAndStockJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theBalancesAndOneCustomersGoodsAreShown() throws Exception {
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
        assertEquals(-104.0, Double.parseDouble(((CustomerWarehouseListActivity.CustomerWarehouseEntity) customers.getAdapter().getItem(owing)).getBalance()), 0.001);

        customers.performItemClick(null, keeping, keeping);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof CollectArrearsAndInventoryActivity);
        ListView goods = null;
        for (Fragment f : ((FragmentActivity) detail).getSupportFragmentManager().getFragments())
            if (f instanceof VehicleCustomerInventoryFrament) goods = f.getView().findViewById(R.id.listView);
        assertEquals(2, goods.getAdapter().getCount());
    }
}
