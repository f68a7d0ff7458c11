package net.fentalio.vsfa.v118v.money_report;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Income report (W:TCJ): yesterday's income is the coins of yesterday's passed daily report. */
@RunWith(RobolectricTestRunner.class)
public class MoneyReportActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void yesterdaysIncomeIsShown() throws Exception {
        Activity report = FeeManagerListActivityTest.openWorkTile("zhangsan", MoneyReportActivity.class);
        ListView list = report.findViewById(android.R.id.list);
        MoneyReportModel.ListItemViewModel yesterday = (MoneyReportModel.ListItemViewModel) list.getAdapter().getItem(0);
        assertEquals("昨天", yesterday.Title.toString());
        assertEquals(NumberFormatUtils.getPrice(30), yesterday.Amount.toString());
    }
}
