package net.fentalio.vsfa.v109v.jmlb.v1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Coin home (W:JMLB01): the balance is the coins of the passed daily reports (the pending one does not count) and the
 * 50 new points, all of it available; the day of the passed report opens on its record.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLCoinHomeActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBalanceOfThePassedReports() throws Exception {
        Activity home = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLCoinHomeActivity.class);
        assertEquals(NumberUtils.getPrice(80.0), text(home.getWindow().getDecorView(), R.id.jmlcoin_account_balance));
        assertEquals(NumberUtils.getPrice(80.0), text(home.getWindow().getDecorView(), R.id.jmlcoin_account_balance_valid));

        ListView days = home.findViewById(R.id.jmlcoin_bill_listview);
        CustomerJobs.tapDrawnRow(home.getWindow(), days, days.getHeaderViewsCount());
        Activity records = FeeManagerListActivityTest.startNext(home);
        View record = CustomerJobs.drawnRow(records.getWindow(), records.findViewById(R.id.jmlcoin_detail_listview), 0);
        assertEquals("销量上报|30|纯牛奶250ml 15箱", text(record, R.id.jmlcoin_detail_category) + "|" + text(record, R.id.jmlcoin_detail_count) + "|" + text(record, R.id.jmlcoin_detail_declare));
        assertEquals(NumberUtils.getPrice(30.0), text(records.getWindow().getDecorView(), R.id.txvIncome));
    }
}
