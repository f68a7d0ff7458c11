package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v104v.work.sell.SellFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A van sale opened again for a red-reversal modify: the sell step is restored from the saved sale note. */
@RunWith(RobolectricTestRunner.class)
public class SellReversalModifyTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A sale saved with 实分 ticked (order type 02), then opened for a modify: the restored step keeps the box ticked. */
    @Test
    public void aReversalModifyKeepsTheSaleOrderType() throws Exception {
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "5b0c7e1a-3f42-4d8e-9a61-c433a0000001", "LesseeCMKey", "C433", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        WorkManagerActivity work = VisitJobsTest.openVisit();
        OrderStepJobsTest.pickAllOnStep(work, SellFragment_MPU.class, R.id.cbChoice);
        View page = OrderStepJobsTest.page(work, SellFragment_MPU.class);
        AppStartTest.layOut(work, 1920);
        OrderStepJobsTest.eachLine(work, page, R.id.edtCount, (i, box) -> SellStepJobsTest.typeInto(box, "2"));
        AppStartTest.tap(page.findViewById(R.id.ckbShiFen));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("02", DBHelper.getString("SELECT OrderType FROM MS31_SaleNote"));
        // The reversal's modify opens the step host on the sale's visit with the extras its download hands over.
        Bundle extras = new Bundle();
        extras.putBoolean("HongChongModifyMode", true);
        extras.putString("HongChongModifyModeVisitId", DBHelper.getString("SELECT Visit FROM MS31_SaleNote"));
        WorkStepManagerActivity.start(work, extras, "93164bdc-f8ba-55a1-a2ef-c8c2be05af12", new CustomerEntity.CustomerDao(work).getCustomerDetail(DBHelper.getString("SELECT Customer FROM MS31_SaleNote")));
        WorkStepManagerActivity modify = Robolectric.buildActivity(WorkStepManagerActivity.class, shadowOf(work).getNextStartedActivity()).setup().get();
        pump(1500);
        SellFragment_MPU sell = StepJobs.showStep(modify, SellFragment_MPU.class);
        assertTrue(((CheckBox) sell.getView().findViewById(R.id.ckbShiFen)).isChecked());
    }
}
