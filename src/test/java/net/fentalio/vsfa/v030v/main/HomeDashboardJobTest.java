package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vsfa.backend.BackendServer;

/**
 * Home dashboard (Home tab, presale role YWYSY): today's visit rate over the planned customers, visited and unvisited
 * counts, today's orders and their amount, as the server computes them for the account.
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
        BackendServer server = AppStartTest.server();
        // One of today's two planned customers (好又多超市) was visited this morning.
        Map<String, String> visit = new LinkedHashMap<>();
        visit.put("TID", "d4a8e2c6-1b7f-4e39-95a0-6c3f8b2d1e57");
        visit.put("AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c");
        visit.put("PersonID", "02b79dcd-904a-529f-acb5-3dadc8403bb0");
        visit.put("CustomerID", "2aa1117d-50d3-5001-92e2-a9c6358caf2c");
        visit.put("StartDateTime", LocalDate.now(ZoneId.of("GMT+8")) + " 08:00:00 000");
        visit.put("EndDateTime", LocalDate.now(ZoneId.of("GMT+8")) + " 08:20:00 000");
        visit.put("VisitStatus", "02");
        visit.put("IsDelete", "0");
        server.putRow("MS23_Visit", visit);

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnHome).performClick();
        Fragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MyHomeFragment) home = f;
        for (int i = 0; i < 50 && "".equals(text(home, R.id.txv_今日订单数)); i++) CustomerJobs.pump(100);

        assertEquals(String.format("%s%%", NumberUtils.getRoundPoint(50f, 2)), text(home, R.id.txv_今日拜访率));
        assertEquals("1", text(home, R.id.txv_今日已拜访));
        assertEquals("1", text(home, R.id.txv_今日未拜访));
        // DD0001 (10 x 60.00) and DD0002 (5 x 60.00); the older orders are not today's
        assertEquals("2", text(home, R.id.txv_今日订单数));
        assertEquals(NumberUtils.getPrice("900"), text(home, R.id.txv_今日成交额));
        // each figure beside its label
        assertEquals("Visited today/Not visited/Orders today/Sales today", text(home, R.id.txvLabel1) + "/" + text(home, R.id.txvLabel2)
                + "/" + text(home, R.id.txvLabel3) + "/" + text(home, R.id.txvLabel4));
    }
}
