package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;


import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.order.ExchangeOrderFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's transfer (exchange) order step: products picked, counts typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeOrderStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Every product offered gets a count: the lines join the visit's order as exchange lines (use type 08) and are queued. */
    @Test
    public void transferOrderLinesAreSavedWithTheVisitsOrder() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        int offered = OrderStepJobsTest.pickAllOnStep(work, ExchangeOrderFragment_MPU.class, R.id.cbChoice);
        assertEquals(offered, OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, ExchangeOrderFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText("3")));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM MS92_DeliveryOrder", new Object[0])));
        assertEquals(String.valueOf(offered), String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS34_DeliveryOrderDetail o JOIN t_sync_task_record_detail d ON d.f_table_id = o.TID AND d.f_table_name = 'TS34_DeliveryOrderDetail' WHERE o.UseTypeKey = '08' AND o.Count = 3", new Object[0])));
    }
}
