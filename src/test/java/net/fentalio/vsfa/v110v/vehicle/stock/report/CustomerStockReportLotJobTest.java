package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Customer stock report (W: KCTB) in the company's lot mode: a product's lots go with the product when it is removed (one login per class, as in CustomerStockReportJobTest). */
@RunWith(RobolectricTestRunner.class)
public class CustomerStockReportLotJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "5a1e3c70-8d2f-4b6e-9c41-7f0e2d3b5a11", "LesseeCMKey", "isEnableStockReportLotMode", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Finds the product by name, adds it and taps its drawn row's count, which opens the product's lot screen. */
    private static Intent addMilkAndOpenItsLots(Activity report, View page) throws Exception {
        CustomerStockReportJobTest.addMilk(report, page);
        ((RecyclerView) page.findViewById(R.id.rvReportProductList)).getChildAt(0).findViewById(R.id.cvSmallCount).findViewById(R.id.etCount).performClick();
        StockMenuJobsTest.pump(report);
        Intent lots = shadowOf(report).getNextStartedActivity();
        assertEquals(ProductLotInputActivity.class.getName(), lots.getComponent().getClassName());
        return lots;
    }

    @Test
    public void aRemovedProductComesBackWithoutItsLots() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, ReportProductStockListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        Activity report = FeeManagerListActivityTest.startNext(list);
        CustomerStockReportJobTest.pickCustomer(report);
        View page = CustomerStockReportJobTest.reportPage(report);

        // A lot of 5 is entered for the product.
        Intent lots = addMilkAndOpenItsLots(report, page);
        ProductLotInputResult lot = new ProductLotInputResult();
        lot.setLotNumber("2024年01月");
        lot.setCount(lots.getStringExtra(ProductLotInputActivity.EXTRA_KEY_STR_PRODUCT_SKU), 5);
        ArrayList<ProductLotInputResult> entered = new ArrayList<>();
        entered.add(lot);
        shadowOf(report).receiveResult(lots, Activity.RESULT_OK, new Intent(lots).putParcelableArrayListExtra(ProductLotInputActivity.EXTRA_KEY_LST_PRODUCT_LOT, entered));
        StockMenuJobsTest.pump(report);

        // The product is unticked in the add screen, then found and added again: its lot screen opens without the old lot.
        page.findViewById(R.id.btnAddProduct).performClick();
        StockMenuJobsTest.pump(report);
        Intent add = shadowOf(report).getNextStartedActivity();
        shadowOf(report).receiveResult(add, Activity.RESULT_OK, new Intent().putStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS", new ArrayList<>()));
        StockMenuJobsTest.pump(report);
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.rvReportProductList)).getAdapter().getItemCount());
        assertNull(addMilkAndOpenItsLots(report, page).getParcelableArrayListExtra(ProductLotInputActivity.EXTRA_KEY_LST_PRODUCT_LOT));
    }
}
