package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;


import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit's return step: goods of normal status picked, counts typed, the visit saved. */
@RunWith(RobolectricTestRunner.class)
public class ReturnStepJobsTest {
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
    public void returnedGoodsAreSavedAndQueued() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        int offered = OrderStepJobsTest.pickAllOnStep(work, ReturnSalesFragment_MPU.class, R.id.cbNormal);
        assertEquals(offered, OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, ReturnSalesFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText("1")));
        pump(500);
        OrderStepJobsTest.finishVisit(work);
        assertEquals(String.valueOf(offered), String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS10_SalesReturnDetail r JOIN t_sync_task_record_detail d ON d.f_table_id = r.TID AND d.f_table_name = 'TS10_SalesReturnDetail'", new Object[0])));
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM MS32_SalesReturn", new Object[0])));
    }
}
