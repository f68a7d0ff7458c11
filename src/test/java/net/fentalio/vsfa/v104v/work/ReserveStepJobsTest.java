package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.reserve.ReserveFragment_MPU;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSelectProductActivity_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The visit's reserve (pre-order) step: products picked, counts typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class ReserveStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Every product offered is tapped in the order picker and gets a count: the reserve order and its lines (use type 06) are saved and queued. */
    @Test
    public void reservedGoodsAreSavedAndQueued() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        View page = ExchangeStepJobsTest.openStep(work, ReserveFragment_MPU.class).getView();
        OrderStepJobsTest.views(page, R.id.btnAddProduct).get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<VehicleOrderSelectProductActivity_MPU> picker = Robolectric.buildActivity(VehicleOrderSelectProductActivity_MPU.class, pick).setup();
        pump(1500);
        OrderStepJobsTest.layout(picker.get());
        ListView products = picker.get().findViewById(R.id.lv_product);
        int offered = products.getAdapter().getCount();
        for (int i = 0; i < offered; i++) {
            // the user scrolls the row up into the list before tapping it (the list shows two and a part)
            products.setSelection(i);
            OrderStepJobsTest.layout(picker.get());
            AppStartTest.tapDrawnRow(products, i);
        }
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        // As in OrderStepJobsTest: the picker's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        OrderStepJobsTest.layout(work);
        assertEquals(offered, OrderStepJobsTest.eachLine(work, page, R.id.edtCount, (i, box) -> box.setText("2")));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("1", ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM MS118_OrderGoods x" + ExchangeStepJobsTest.QUEUED + "'MS118_OrderGoods'"));
        assertEquals(String.valueOf(offered), ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM TS44_OrderGoodsDetail x" + ExchangeStepJobsTest.QUEUED + "'TS44_OrderGoodsDetail' WHERE x.UseTypeKey = '06' AND x.Count = 2"));
    }
}
