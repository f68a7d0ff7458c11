package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v104v.work.OrderStepJobsTest;
import net.fentalio.vsfa.v104v.work.VisitJobsTest;
import net.fentalio.vsfa.v104v.work.WorkManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderFragment_MPU;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Home dashboard (Home tab, presale role YWYSY): today's visit rate over the planned customers, visited and unvisited
 * counts, today's orders and their amount (the server's and those the app uploads), as the server computes them for the account.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static String text(Fragment home, int id) {
        return ((TextView) home.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void todaysVisitRateOrdersAndAmountShow() throws Exception {
        // zhangsan visits one of today's two planned customers (好又多超市) and orders 3 x 48.00 on its order step; the visit
        // and the order are uploaded.
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        WorkManagerActivity work = VisitJobsTest.openVisit(main);
        OrderStepJobsTest.pickAllOnStep(work, VehicleOrderFragment_MPU.class, R.id.cbChoice);
        OrderStepJobsTest.eachLine(work, OrderStepJobsTest.page(work, VehicleOrderFragment_MPU.class), R.id.edtCount, (i, box) -> {
            if (i == 0) box.setText("3");
        });
        OrderStepJobsTest.finishVisit(work);
        for (int n = 0; n < 10 && VSfaConfig.hasUnUploadedDataTask(); n++) CustomerJobs.runServices(1000);
        // The Home tab reloads its figures at most every 5 minutes: logged out and in again, it loads them at once (the screens
        // the visit started on the way are not ones to open again at the next login).
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        AppStartTest.logOut(main);
        main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnHome).performClick();
        Fragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MyHomeFragment) home = f;
        for (int i = 0; i < 50 && "".equals(text(home, R.id.txv_今日订单数)); i++) CustomerJobs.pump(100);

        assertEquals(String.format("%s%%", NumberUtils.getRoundPoint(50f, 2)), text(home, R.id.txv_今日拜访率));
        assertEquals("1", text(home, R.id.txv_今日已拜访));
        assertEquals("1", text(home, R.id.txv_今日未拜访));
        // DD0001 (10 x 60.00), DD0002 (5 x 60.00) and the visit's order (3 x 48.00); the older orders are not today's
        assertEquals("3", text(home, R.id.txv_今日订单数));
        assertEquals(NumberUtils.getPrice("1044"), text(home, R.id.txv_今日成交额));
        // each figure beside its label
        assertEquals("Visited today/Not visited/Orders today/Sales today", text(home, R.id.txvLabel1) + "/" + text(home, R.id.txvLabel2)
                + "/" + text(home, R.id.txvLabel3) + "/" + text(home, R.id.txvLabel4));
    }
}
