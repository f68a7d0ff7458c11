package net.fentalio.vsfa.v118v.money_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Income report (W:TCJ): yesterday's income is the coins of yesterday's passed daily report; this month's day list lists
 * it. An other income taken in cash, opened from the report's Other income button, is saved and uploaded as cash.
 */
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
        AppStartTest.layOut(report, 1920);
        View yesterday = AppStartTest.drawnRow(list, 0);
        assertEquals("昨天", ((TextView) yesterday.findViewById(android.R.id.title)).getText().toString());
        assertEquals(NumberFormatUtils.getPrice(30), ((TextView) yesterday.findViewById(R.id.txvPrice)).getText().toString());

        // this month's days: yesterday's 30 when yesterday is in this month
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        boolean inMonth = today.getDayOfMonth() > 1;
        AppStartTest.tapDrawnRow(list, 1);
        Activity days = FeeManagerListActivityTest.startNext(report);
        assertTrue(days instanceof MoneyReportDayListActivity);
        assertEquals(NumberFormatUtils.getPrice(inMonth ? 30 : 0), ((TextView) days.findViewById(R.id.txvTotalAmount)).getText().toString());
        ListView dayList = days.findViewById(android.R.id.list);
        AppStartTest.layOut(days, 1920);
        assertEquals(inMonth ? 1 : 0, dayList.getAdapter().getCount());
        if (inMonth) assertEquals(today.minusDays(1).toString(), ((MoneyReportDayListModel.DayRecords) dayList.getAdapter().getItem(0)).DayDate);
        if (inMonth) AppStartTest.drawnRow(dayList, 0);

        AppStartTest.back(days);
        AppStartTest.layOut(report, 1920);
        TextView other = report.findViewById(R.id.btn3);
        assertEquals(report.getString(R.string.label_other_income), other.getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(other));
        Activity income = FeeManagerListActivityTest.startNext(report);
        AppStartTest.layOut(income, 1920);
        RadioButton cash = income.findViewById(R.id.btn0);
        assertEquals("Cash", cash.getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(cash));
        FeeAddActivityTest.type(income, income.findViewById(R.id.edtPrice), "12");
        FeeAddActivityTest.type(income, income.findViewById(R.id.edtRemark), "卖纸箱");
        AppStartTest.tap(AppStartTest.onScreen(income.findViewById(R.id.btnRight)));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(income.isFinishing());
        CustomerJobs.runServices(3000);
        Map<String, String> put = AppStartTest.server().getUploadedRows("MS298_OtherIncomePut").get(0);
        assertEquals("卖纸箱", put.get("Remark"));
        assertEquals("1", put.get("IsCash"));
    }
}
