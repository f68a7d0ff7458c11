package net.fentalio.vsfa.v110v.vehicle.unloading.applybill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.ok;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.pump;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unloading request (CK07 in the stock sub-menu): goods on the vehicle asked back to a warehouse. */
@RunWith(RobolectricTestRunner.class)
public class UnloadingApplyBillListActivityTest {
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
    public void anUnloadingRequestIsSavedAndSent() throws Exception {
        Activity list = StockMenuJobsTest.openStockEntry(UnloadingApplyBillListActivity.class);
        ListView bills = list.findViewById(R.id.listView);
        int before = bills.getAdapter().getCount();
        list.findViewById(R.id.btnRight).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(list);
        ListView warehouses = pick.findViewById(R.id.listView);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(warehouses, 0);
        Activity add = FeeManagerListActivityTest.startNext(pick);

        // The product is found in the vehicle's stock and picked; its line's count is typed in.
        ((TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(add);
        AppStartTest.layOut(add, 1920);
        AppStartTest.tapDrawnRow(add.findViewById(R.id.lvSearchResult), 0);
        pump(add);
        AppStartTest.layOut(add, 1920);
        TextView count = AppStartTest.drawnRow(add.findViewById(android.R.id.list), 0).findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtCount);
        assertTrue(count.isShown());
        count.setText("5");
        add.findViewById(R.id.btnRight).performClick();
        ok();
        pump(add);
        shadowOf(list).receiveResult(pick.getIntent(), Activity.RESULT_OK, null);
        pump(list);
        assertEquals(before + 1, bills.getAdapter().getCount());
    }
}
