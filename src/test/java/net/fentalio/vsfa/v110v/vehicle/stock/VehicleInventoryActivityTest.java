package net.fentalio.vsfa.v110v.vehicle.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Activity;
import android.view.ViewGroup;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.VanSales;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vehicle stock screen, opened from the Work tab's vehicle status bar, shows the vehicle warehouse's stock per product as the server holds it. */
@RunWith(RobolectricTestRunner.class)
public class VehicleInventoryActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The shown view with that id under root (each main tab has its own status bar). */
    private static View shown(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void showsTheVehicleStockPerProduct() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnWork).performClick();
        VanSales.pump(1000);
        shown(main.getWindow().getDecorView(), R.id.btnRefresh).performClick();
        Activity activity = FeeManagerListActivityTest.startNext(main);
        assertEquals(VehicleInventoryActivity_MPU.class, activity.getClass());
        VanSales.pump(2000);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        AppStartTest.layOut(activity, 1920);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            View row = AppStartTest.drawnRow(list, i);
            shown.append(((TextView) row.findViewById(R.id.tv_review_name)).getText()).append(':')
                    .append(((TextView) row.findViewById(R.id.tv_stock_count)).getText().toString().trim()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("纯牛奶250ml:20 箱"));
        assertTrue(shown.toString(), shown.toString().contains("酸奶200g:12"));

        // Typed into the search box a letter at a time, each a new filter pass; then the totals bar's detail, per brand,
        // still sums the stock (30 + 20 + 12 boxes).
        ((TextView) activity.findViewById(R.id.edtSearch)).setText("纯");
        VanSales.pump(1000);
        ((TextView) activity.findViewById(R.id.edtSearch)).setText("纯牛");
        VanSales.pump(1000);
        activity.findViewById(R.id.linearLayoutTongJi).performClick();
        ListView brands = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        StringBuilder totals = new StringBuilder();
        for (int i = 0; i < brands.getAdapter().getCount(); i++)
            totals.append(((TextView) brands.getAdapter().getView(i, null, brands).findViewById(R.id.txvCount)).getText()).append(';');
        assertEquals("62箱;", totals.toString());
    }
}
