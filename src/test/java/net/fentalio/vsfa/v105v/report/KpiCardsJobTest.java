package net.fentalio.vsfa.v105v.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyInfoFragment;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/**
 * KPI cards (Info tab, Card;YWYBFXX): the personal visit card shows today's visited customers, the share of today's
 * planned customers visited and the share of visited customers that ordered, as the server computes them; its details
 * open the H5 visit report.
 */
@RunWith(RobolectricTestRunner.class)
public class KpiCardsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static String text(ViewGroup cards, int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }

    @Test
    public void theVisitCardShowsTodaysFiguresAndOpensItsReport() throws Exception {
        BackendServer server = AppStartTest.server();
        // One of today's two planned customers (好又多超市, which ordered today) was visited this morning.
        Map<String, String> visit = new LinkedHashMap<>();
        visit.put("TID", "a7c3e1f5-2d8b-4b96-8e40-5f1a9c7d3b28");
        visit.put("AccountID", "2acd7c33-f812-548a-b532-2e8a8b89a10c");
        visit.put("CustomerID", "2aa1117d-50d3-5001-92e2-a9c6358caf2c");
        visit.put("StartDateTime", LocalDate.now(ZoneId.of("GMT+8")) + " 08:00:00 000");
        visit.put("VisitStatus", "02");
        visit.put("IsDelete", "0");
        server.putRow("MS23_Visit", visit);

        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnWork).performClick();
        CustomerJobs.pump(300);
        main.findViewById(R.id.rbtnInfo).performClick();
        ViewGroup cards = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyInfoFragment && f.getView() != null) cards = f.getView().findViewById(R.id.layoutCardParentContainer);
        }
        for (int i = 0; i < 50 && (cards.findViewById(R.id.tvTodayVisitCount) == null || "".equals(text(cards, R.id.tvTodayVisitCount))); i++) CustomerJobs.pump(100);

        assertEquals("1", text(cards, R.id.tvTodayVisitCount));
        assertEquals(NumberUtils.getPrice(50.0) + "%", text(cards, R.id.tvTodayVisitRate));
        assertEquals(NumberUtils.getPrice(100.0) + "%", text(cards, R.id.tvTodayDealRate));
        assertTrue(Integer.parseInt(text(cards, R.id.tvMonthVisitCount)) >= 1);

        cards.findViewById(R.id.btnDetails).performClick();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("url"), report.getStringExtra("url").startsWith("http://127.0.0.1:" + server.getPort() + "/H5/Module/Reports/Visit/VisitPeronal.aspx"));
    }
}
