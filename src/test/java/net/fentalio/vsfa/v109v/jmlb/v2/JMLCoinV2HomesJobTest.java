package net.fentalio.vsfa.v109v.jmlb.v2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The V2 coin homes (W:JMLB02, new points; W:JMLCHUBEIJIN, the reserve): each shows its balance and its newest day with
 * coins: 50 new points (30 of them yesterday), a reserve of 380 (500 recharged, 120 paid out two days ago); the points'
 * inner-circle tab shows its 20 points and their day, which opens on its record.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLCoinV2HomesJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The text of a view shown on the phone's screen (lay the screen out first). */
    private static String text(View v) {
        return ((TextView) AppStartTest.onScreen(v)).getText().toString();
    }

    /** The drawn row of the home's first day (the screen laid out at a phone's size). */
    private static View firstDay(Activity home) throws Exception {
        ListView days = home.findViewById(R.id.jmlcoin_bill_listview);
        return CustomerJobs.drawnRow(home.getWindow(), days, days.getHeaderViewsCount());
    }

    @Test
    public void bothHomesShowTheirBalanceAndDays() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        LocalDate today = LocalDate.now(ZoneId.of("GMT+8"));

        Activity reserve = CustomerJobs.openTile(main, JMLCoinHome4ChuBeiJinActivity.class);
        CustomerJobs.pump(2000);
        View day = firstDay(reserve);
        assertEquals("380", text(reserve.findViewById(R.id.jmlcoin_income)));
        assertEquals(today.minusDays(2).toString(), text(day.findViewById(R.id.jmlcoin_item_date)));
        assertEquals("-120.00", text(day.findViewById(R.id.jmlcoin_payout)));
        AppStartTest.tap(reserve.findViewById(R.id.btnLeft));

        Activity points = CustomerJobs.openTile(main, JMLCoinV2HomeActivity.class);
        CustomerJobs.pump(2000);
        day = firstDay(points);
        assertEquals("50.00", text(points.findViewById(R.id.jmlcoin_account_balance)));
        assertEquals("50.00", text(points.findViewById(R.id.jmlcoin_account_balance_valid)));
        assertEquals(today.minusDays(1).toString(), text(day.findViewById(R.id.jmlcoin_item_date)));
        assertEquals("30.00", text(day.findViewById(R.id.jmlcoin_income)));

        // The inner circle's tab: its 20 points and its day, which opens on its record.
        AppStartTest.tap(AppStartTest.onScreen(points.findViewById(R.id.rbtnCoinInner)));
        CustomerJobs.pump(2000);
        day = firstDay(points);
        assertEquals("20.00", text(points.findViewById(R.id.jmlcoin_account_balance)));
        assertEquals(today.minusDays(4).toString(), text(day.findViewById(R.id.jmlcoin_item_date)));
        AppStartTest.tap(day);
        Activity records = FeeManagerListActivityTest.startNext(points);
        View record = CustomerJobs.drawnRow(records.getWindow(), records.findViewById(R.id.jmlcoin_detail_listview), 0);
        assertEquals("陈列奖励", text(record.findViewById(R.id.jmlcoin_detail_category)));
        assertEquals("20", text(record.findViewById(R.id.jmlcoin_detail_count)));
    }
}
