package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductFragment_MPU;
import net.fentalio.vsfa.v104v.work.exchange_product.ExchangeProductTwoModeFragment;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The visit's exchange step (same-value mode): goods taken back from the customer, goods of the van's stock given out for them. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static final String QUEUED = " JOIN t_sync_task_record_detail d ON d.f_table_id = x.TID AND d.f_table_name = ";

    /** Opens the visit's tabs up to the given step and returns that step's fragment. */
    static Fragment openStep(WorkManagerActivity work, Class<?> step) throws Exception {
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, step);
        for (int i = 1; i <= tab; i++) {
            tabs.getChildAt(i).performClick();
            pump(800);
        }
        AppStartTest.layOut(work, 1920);
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == step) return f;
        throw new AssertionError(step.getName());
    }

    /** On the page, btnAddProduct; in the picker, every product's given status box ticked; the choice handed back. Returns how many were offered. */
    static int pick(WorkManagerActivity work, View page, int box) throws Exception {
        OrderStepJobsTest.views(page, R.id.btnAddProduct).get(0).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        ActivityController<SelectProductActivity> picker = Robolectric.buildActivity(SelectProductActivity.class, pick).setup();
        pump(1500);
        OrderStepJobsTest.layout(picker.get());
        ListView products = picker.get().findViewById(R.id.lv_product);
        for (View b : OrderStepJobsTest.views(products, box)) b.performClick();
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        // As in OrderStepJobsTest: the picker's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);
        OrderStepJobsTest.layout(work);
        return products.getAdapter().getCount();
    }

    static String scalar(String sql) {
        return String.valueOf(DBHelper.getScalar(sql, new Object[0]));
    }

    /**
     * Same-value mode (the default): each product taken back as near-expiry gets the same product of normal
     * status from the van as its give-out line; one of each typed in is saved as an exchange with its
     * taken-back and given-out lines, linked line to line, and queued for upload.
     */
    @Test
    public void exchangedGoodsAreSavedWithTheirTakenBackAndGivenOutLines() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        Fragment host = openStep(work, ExchangeProductTwoModeFragment.class);
        Fragment same = host.getChildFragmentManager().findFragmentById(R.id.fragment2);
        assertEquals(ExchangeProductFragment_MPU.class, same.getClass());
        int offered = pick(work, same.getView(), R.id.cbExpiring);
        assertEquals(offered, OrderStepJobsTest.eachLine(work, same.getView(), R.id.etCount, (i, box) -> box.setText("1")));
        pump(1000);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("1", scalar("SELECT COUNT(*) FROM MS236_Replace x" + QUEUED + "'MS236_Replace'"));
        assertEquals(String.valueOf(offered), scalar("SELECT COUNT(*) FROM TS91_ReplaceInDetail x" + QUEUED + "'TS91_ReplaceInDetail' WHERE x.StockSatus = '03' AND x.Count = 1"));
        assertEquals(String.valueOf(offered), scalar("SELECT COUNT(*) FROM TS92_ReplaceOutDetail x" + QUEUED + "'TS92_ReplaceOutDetail' WHERE x.StockSatus = '01' AND x.Count = 1"
                + " AND x.ReplaceInDetailID IN (SELECT TID FROM TS91_ReplaceInDetail WHERE ProductID = x.ProductID)"));
    }
}
