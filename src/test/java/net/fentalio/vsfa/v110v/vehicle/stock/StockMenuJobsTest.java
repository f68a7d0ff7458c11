package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;
import net.fentalio.vsfa.v003v.component.AmountView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v110v.vehicle.loading.applybill.LoadingApplyBillListActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stock sub-menu (W: CK*) and the jobs it opens: loading and unloading requests, the vehicle stock. */
@RunWith(RobolectricTestRunner.class)
public class StockMenuJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Opens the stock tile of the Work tab, then the sub-menu entry that opens screen. */
    public static Activity openStockEntry(Class<? extends Activity> screen) throws Exception {
        Activity menu = FeeManagerListActivityTest.openWorkTile("zhangsan", StockMenuActivity.class);
        AdapterView<?> grid = menu.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                AppStartTest.layOut(menu, 1920);
                AppStartTest.tapDrawnRow(grid, i);
                ok();
                return FeeManagerListActivityTest.startNext(menu);
            }
        }
        throw new AssertionError("no entry for " + screen.getSimpleName());
    }

    @Test
    public void aLoadingRequestIsSavedAndSent() throws Exception {
        Activity list = openStockEntry(LoadingApplyBillListActivity.class);
        ListView bills = list.findViewById(R.id.listView);
        int before = bills.getAdapter().getCount();
        list.findViewById(R.id.btnRight).performClick();
        Activity pick = FeeManagerListActivityTest.startNext(list);
        ListView warehouses = pick.findViewById(R.id.listView);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(warehouses, 0);
        Activity add = FeeManagerListActivityTest.startNext(pick);

        ((TextView) add.findViewById(R.id.edSearch)).setText("纯牛奶");
        pump(add);
        AppStartTest.tapDrawnRow((ListView) add.findViewById(R.id.lvSearchResult), 0);
        pump(add);
        // The search list closed with the pick; the drawn unit row under the product: its count box, raised with its shown plus button.
        AppStartTest.layOut(add, 1920);
        assertFalse(add.findViewById(R.id.lvSearchResult).isShown());
        View unitRow = ((android.view.ViewGroup) add.findViewById(android.R.id.list)).getChildAt(2);
        View plus = unitRow.findViewById(R.id.edtSmallCount).findViewById(R.id.btnIncrease);
        AppStartTest.onScreen(plus);
        for (int i = 0; i < 5; i++) plus.performClick();
        assertEquals("5", ((AmountView) unitRow.findViewById(R.id.edtSmallCount)).getText());
        add.findViewById(R.id.btnRight).performClick();
        ok();
        pump(add);
        shadowOf(list).receiveResult(pick.getIntent(), Activity.RESULT_OK, null);
        pump(list);
        assertEquals(before + 1, bills.getAdapter().getCount());
    }

    public static void pump(Activity a) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static void ok() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog && d.isShowing()) ((android.app.AlertDialog) d).getButton(-1).performClick();
    }
}
