package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.ok;
import static net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest.pump;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The stock count (W: XC02): counted quantities of a warehouse, their difference to the stock, sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class TakeStockActivityTest {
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
    public void aCountWithDifferencesIsSent() throws Exception {
        Activity pick = FeeManagerListActivityTest.openWorkTile("zhangsan", SelectWareHouseActivity2.class);
        ListView warehouses = pick.findViewById(R.id.listView);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(warehouses, 0);
        Activity count = FeeManagerListActivityTest.startNext(pick);
        // The one-key count question: the salesman counts by hand.
        AppStartTest.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));

        ((TextView) count.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(count);
        AppStartTest.tapDrawnRow((ListView) count.findViewById(R.id.lvSearchResult), 0);
        pump(count);
        // The stock status dialog: the normal status is taken.
        android.app.Dialog status = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) status.findViewById(R.id.cbNormal)).setChecked(true);
        status.findViewById(R.id.btnSave).performClick();
        pump(count);
        assertFalse(count.findViewById(R.id.lvSearchResult).isShown());
        // The tree: product, its status, the lot row with the unit counters (scrolled into view).
        androidx.recyclerview.widget.RecyclerView tree = count.findViewById(android.R.id.list);
        tree.scrollToPosition(2);
        pump(count);
        for (int i = 0; i < 7; i++) {
            View plus = tree.getChildAt(tree.getChildCount() - 1).findViewById(R.id.layoutProductUnit0).findViewById(R.id.ivCounterPlus);
            assertTrue(plus.isShown());
            plus.performClick();
            pump(count);
        }
        View lot = tree.getChildAt(tree.getChildCount() - 1);
        // 7 counted against 500 in the warehouse.
        assertTrue(((TextView) lot.findViewById(R.id.tvLot)).getText().toString().contains("-493"));
        count.findViewById(R.id.btnRight).performClick();
        ok();
        pump(count);
        // The server took the count (StockCheck.Confirm): the screen closes with OK.
        assertTrue(count.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(count).getResultCode());
    }
}
