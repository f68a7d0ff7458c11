package net.fentalio.vsfa.v116v.month_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest;
import net.fentalio.vsfa.v114v.jmlxlsb.list.JMLXLSB_ListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Monthly pay and appeal (W:JMLXLSB > Month report): the sales-put list's entry marks the seed's unconfirmed statement of
 * this month and opens the month report on it; the statement shows its fee lines (a deduction in red) and the total; an
 * appeal with an amount and a reason reaches the server and is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLXLSB_MonthReportJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theSeedsStatementIsAppealedFromTheListsEntry() throws Exception {
        String tid = "c0de0116-0003-5a1b-9c2d-3e4f5a6b7c01"; // zhangsan's statement in tables_fee.json
        Activity sales = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLXLSB_ListActivity.class);
        AppStartTest.layOut(sales, 1920);
        ViewGroup entry = (ViewGroup) AppStartTest.onScreen(sales.findViewById(R.id.layoutReport));
        assertEquals("Month report", ((TextView) entry.getChildAt(0)).getText().toString());
        assertEquals("Unconfirmed statement", ((TextView) AppStartTest.onScreen(sales.findViewById(R.id.txvState))).getText().toString());
        AppStartTest.tap(entry);
        Activity list = FeeManagerListActivityTest.startNext(sales);
        assertTrue(list instanceof JMLXLSB_MonthReportListActivity);
        ListView months = list.findViewById(android.R.id.list);
        assertEquals(1, months.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("￥30.00", ((TextView) AppStartTest.drawnRow(months, 0).findViewById(R.id.txvAmount)).getText().toString());
        assertTrue(AppStartTest.drawnRow(months, 0).findViewById(R.id.txvState).isShown());

        AppStartTest.tapDrawnRow(months, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof JMLXLSB_MonthReportDetailActivity);
        assertEquals("￥30.00", ((TextView) detail.findViewById(R.id.txvAmount)).getText().toString());
        ListView types = detail.findViewById(R.id.listView);
        assertEquals(2, types.getAdapter().getCount());
        String lines = "";
        AppStartTest.layOut(detail, 1920);
        for (int i = 0; i < 2; i++) {
            android.view.View v = AppStartTest.drawnRow(types, i);
            lines += ((TextView) v.findViewById(R.id.txvName)).getText() + "=" + ((TextView) v.findViewById(R.id.txvAmount)).getText() + ";";
        }
        assertTrue(lines, lines.contains("销售提成=40.00;") && lines.contains("违规扣款=-10.00;"));

        AppStartTest.tap(AppStartTest.onScreen(detail.findViewById(android.R.id.button1)));
        Activity appeal = FeeManagerListActivityTest.startNext(detail);
        assertTrue(appeal instanceof JMLXLSB_MonthReportAppealActivity);
        FeeAddActivityTest.type(appeal, appeal.findViewById(R.id.edtAmount), "10");
        FeeAddActivityTest.type(appeal, appeal.findViewById(R.id.edtRemark), "扣款有误");
        AppStartTest.tap(AppStartTest.onScreen(appeal.findViewById(R.id.btnRight)));
        CustomerJobs.pump(500);
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(sure.getWindow(), 1920);
        AppStartTest.tap(sure.getButton(DialogInterface.BUTTON_POSITIVE));
        CustomerJobs.runServices(3000);
        assertTrue(appeal.isFinishing());
        assertEquals("2", DBHelper.getStringByArgs("select ConfirmStatus from MS285_PaymentMonthly where TID = ?1", new String[]{tid}));
        String status = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("MS285_PaymentMonthly")) if (tid.equals(r.get("TID"))) status = r.get("ConfirmStatus");
        assertEquals("2", status);
        List<Map<String, String>> appeals = AppStartTest.server().getUploadedRows("MS287_PaymentMonthlyAppeal");
        assertTrue(!appeals.isEmpty());
        assertEquals(tid, appeals.get(0).get("MS285ID"));
        assertEquals(10.0, Double.parseDouble(appeals.get(0).get("Coin")), 0.001);
        assertEquals("扣款有误", appeals.get(0).get("AppealRemark"));
    }
}
