package net.fentalio.vsfa.v110v.vehicle.stock.report;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipt confirmation (W: SHQR): the goods a customer received are counted, sent and listed. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingConfirmJobTest {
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
    public void aReceiptIsConfirmed() throws Exception {
        android.app.Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CustomerStockReportJobTest.countOneProductFor(FeeManagerListActivityTest.openWorkTile(main, ReceivingConfirmListActivity.class));
    }
}
