package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.LinkedHashMap;
import java.util.Map;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesFragment_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesManager_MPU;
import net.fentalio.vsfa.v104v.work.return_sales.WebApi4CustomerReturnLimit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vsfa.backend.BackendServer;

/** The return step under the server's return limit (CM01 IsLimitReturnQuantity): the limits are asked for the picked goods, a count above one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReturnLimitJobsTest {
    static final String MILK = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";

    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static BackendServer server() throws Exception {
        return AppStartTest.server();
    }

    /** Turns a CM01 setting on for this class's server before the login downloads the settings. */
    static void setting(String key, String value) throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", java.util.UUID.nameUUIDFromBytes(("visit2 " + key).getBytes()).toString());
        row.put("LesseeCMKey", key);
        row.put("LesseeCMValue", value);
        row.put("Belong", "1");
        row.put("IsDelete", "0");
        server().putRow("CM01_LesseeCM", row);
    }

    /**
     * The customer may still return 2 of 纯牛奶 and 5 of each other product (the stand-in's limits): 3 typed for
     * every picked product is refused for 纯牛奶 with the limit's tip and kept for the others, which alone are saved.
     */
    @Test
    public void aReturnAboveTheCustomersLimitIsRefused() throws Exception {
        setting("IsLimitReturnQuantity", "1");
        WorkManagerActivity work = VisitJobsTest.openVisit();
        int offered = OrderStepJobsTest.pickAllOnStep(work, ReturnSalesFragment_MPU.class, R.id.cbNormal);
        Map<String, Integer> limits = work.getStateManager(ReturnSalesManager_MPU.class).getProductIdAndTotalLimitCountMap();
        for (int i = 0; i < 40 && limits.size() < offered; i++) pump(250);
        assertEquals(Integer.valueOf(2), limits.get(MILK));
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, ReturnSalesFragment_MPU.class), R.id.edtCount, (i, box) -> box.setText("3"));
        pump(500);
        assertTrue(ShadowToast.showedToast(WebApi4CustomerReturnLimit.getLimitTips("纯牛奶250ml", 2, 3)));
        OrderStepJobsTest.finishVisit(work);
        assertEquals(String.valueOf(offered - 1), ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM TS10_SalesReturnDetail x" + ExchangeStepJobsTest.QUEUED + "'TS10_SalesReturnDetail' WHERE x.ProductID <> '" + MILK + "'"));
        assertEquals("0", ExchangeStepJobsTest.scalar("SELECT COUNT(*) FROM TS10_SalesReturnDetail WHERE ProductID = '" + MILK + "'"));
    }
}
