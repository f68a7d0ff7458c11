package net.fentalio.vsfa.v109v.jmlb.v1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coin home (W:JMLB01): the balance is the coins of the passed daily reports; the pending one does not count. */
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

    @Test
    public void showsTheBalanceOfThePassedReports() throws Exception {
        Activity home = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLCoinHomeActivity.class);
        assertEquals(NumberUtils.getPrice(30.0), ((TextView) home.findViewById(R.id.jmlcoin_account_balance)).getText().toString());
    }
}
