package net.fentalio.vsfa.v105v.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.MyInfoFragment;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v104v.work.CollectionStepJobsTest;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/**
 * KPI cards (Info tab, Card;...): after a visit made in the app, the personal visit card shows today's visited
 * customers, the share of today's planned customers visited and the share of visited customers that ordered, as the
 * server computes them; its details open the H5 visit report. The other cards of the salesman (arrears, sales, income, delivery) and of the manager
 * (the team's visits, attendance, delivery, sales) show what the server computes from the seed; the arrears and income cards add the visit's van sale, payment and write-off.
 */
@RunWith(RobolectricTestRunner.class)
public class KpiCardsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static String text(ViewGroup cards, int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }

    /** The Info tab's cards of the main screen, once its page has drawn them. */
    static ViewGroup infoCards(MainManagerActivity main) throws Exception {
        main.findViewById(R.id.rbtnWork).performClick();
        CustomerJobs.pump(300);
        main.findViewById(R.id.rbtnInfo).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyInfoFragment && f.getView() != null) return f.getView().findViewById(R.id.layoutCardParentContainer);
        }
        throw new AssertionError("no Info page");
    }

    /** Waits (up to 30 s of real time, as the cards load in the background) for the card's answer to put the expected text in the view, then checks it. */
    static void shows(ViewGroup cards, int id, String expected) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && (cards.findViewById(id) == null || !expected.equals(text(cards, id)));) CustomerJobs.pump(100);
        assertEquals(expected, text(cards, id));
    }

    /** The text of the card title that starts with the label. */
    static String title(ViewGroup cards, String label) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            for (int c = 0; c < cards.getChildCount(); c++) {
                TextView t = cards.getChildAt(c).findViewById(R.id.tvCardTitle);
                if (t != null && t.getText().toString().startsWith(label) && t.getText().length() > label.length()) return t.getText().toString();
            }
            CustomerJobs.pump(100);
        }
        throw new AssertionError("no card " + label);
    }

    @Test
    public void theCardsShowTheFiguresTheServerComputes() throws Exception {
        BackendServer server = AppStartTest.server();
        // zhangsan visits the first of today's two planned customers (好又多超市, which ordered today) through to its end,
        // selling 408 on its van-sale step, 250 paid and 18.50 written off; the visit, sale and payment are uploaded.
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        CollectionStepJobsTest.sellWithAWriteOff(main);
        // the screens the visit started on the way (the step's product picker, answered in place, and the visit's end) are not ones to open again at the next login
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        ViewGroup cards = infoCards(main);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && (cards.findViewById(R.id.tvTodayVisitCount) == null || "".equals(text(cards, R.id.tvTodayVisitCount)));) CustomerJobs.pump(100);

        assertEquals("1", text(cards, R.id.tvTodayVisitCount));
        assertEquals(NumberUtils.getPrice(50.0) + "%", text(cards, R.id.tvTodayVisitRate));
        assertEquals(NumberUtils.getPrice(100.0) + "%", text(cards, R.id.tvTodayDealRate));
        assertTrue(Integer.parseInt(text(cards, R.id.tvMonthVisitCount)) >= 1);

        cards.findViewById(R.id.btnDetails).performClick();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("url"), report.getStringExtra("url").startsWith("http://127.0.0.1:" + server.getPort() + "/H5/Module/Reports/Visit/VisitPeronal.aspx"));

        // 好又多 owes the seed's 100 less 30 written off, and the visit's 139.50; today's orders DD0001 (600) and DD0002 (300);
        // today's van sales XS0001 (5 x 60, 300 paid) and XS0002 (3 x 48 + 1 x 60, 100 paid), and the visit's; no order delivered yet.
        String arrears = main.getString(R.string.label_CustomerArrears);
        assertEquals(arrears + NumberUtils.getPrice("209.50"), title(cards, arrears));
        shows(cards, R.id.tvTodaySale, NumberUtils.getPrice("900"));
        shows(cards, R.id.tvRank, "1");
        shows(cards, R.id.tvReceivable, NumberUtils.getPrice("912"));
        shows(cards, R.id.tvTradeNote, NumberUtils.getPrice("650"));
        shows(cards, R.id.tvIncomeRatio, NumberUtils.getPrice(650 / 912.0 * 100) + "%");
        shows(cards, R.id.txv_distributor_visit_today, main.getString(R.string.z2015) + NumberUtils.getPrice(0) + "%");

        // The manager's team cards: zhangsan and lisi (wangwu is disabled); the visit above; no sign-in; the month's target 10000.
        AppStartTest.logOut(main);
        main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456");
        cards = infoCards(main);
        shows(cards, R.id.txv_master_visit_sale_today, main.getString(R.string.info_today_visit_count, "1"));
        shows(cards, R.id.txv_master_visit_today, main.getString(R.string.info_today_visit_rate, NumberUtils.getPrice(50f)));
        shows(cards, R.id.tvTotalPerson, "2");
        shows(cards, R.id.tvAbsenteCount, "2");
        shows(cards, R.id.txv_master_delivery_today, main.getString(R.string.info_today_order_count_of_delivery, "0"));
        shows(cards, R.id.txv_master_sale_today, main.getString(R.string.s1079) + NumberUtils.getPrice("900") + main.getString(R.string.z6066));
        shows(cards, R.id.tvTargetSale, main.getString(R.string.z2173) + NumberUtils.getPrice("10000") + main.getString(R.string.z6066));
    }
}
