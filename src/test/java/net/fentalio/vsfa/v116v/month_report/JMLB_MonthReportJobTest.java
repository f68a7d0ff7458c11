package net.fentalio.vsfa.v116v.month_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.entity.JMLCoinRecordResponse;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Monthly statements (coin home > statements): the coin statement of the month of yesterday's passed report lists
 * (the sales-put statement of the same month does not), its detail shows the days with coins, and the payee confirms
 * receipt once the payer's proof is in.
 */
@RunWith(RobolectricTestRunner.class)
public class JMLB_MonthReportJobTest {
    static final String PERSON = "02b79dcd-904a-529f-acb5-3dadc8403bb0";

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A monthly statement of the person for the month of the day. */
    static Map<String, String> statement(String tid, String paymentType, LocalDate day, String total) throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("TID", tid);
        row.put("PersonID", PERSON);
        row.put("PersonName", "张三");
        row.put("PaymentType", paymentType);
        row.put("YearCode", String.valueOf(day.getYear()));
        row.put("MonthCode", String.format("%d%02d", day.getYear(), day.getMonthValue()));
        row.put("MonthName", String.format("%d年%d月", day.getYear(), day.getMonthValue()));
        row.put("TotalCoin", total);
        row.put("PayStatusKey", "02");
        row.put("ProofStatus", "2");
        row.put("ConfirmStatus", "1");
        row.put("IsDelete", "0");
        AppStartTest.server().putRow("MS285_PaymentMonthly", row);
        return row;
    }

    @Test
    public void theCoinStatementListsItsDaysAndItsReceiptIsConfirmed() throws Exception {
        LocalDate yesterday = LocalDate.now(ZoneId.of("GMT+8")).minusDays(1);
        String tid = "c0de0116-0001-5a1b-9c2d-3e4f5a6b7c01";
        statement(tid, "02", yesterday, "30");
        statement("c0de0116-0001-5a1b-9c2d-3e4f5a6b7c02", "01", yesterday, "99");

        Activity home = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLCoinHomeActivity.class);
        // The row is shown only in the JML builds (BuildConfig.IS_DEV_FOR_JML); its click opens the statements.
        home.findViewById(R.id.layoutReport).performClick();
        Activity list = FeeManagerListActivityTest.startNext(home);
        assertTrue(list instanceof JMLB_MonthReportListActivity);
        if (yesterday.getYear() != LocalDate.now(ZoneId.of("GMT+8")).getYear()) {
            AppStartTest.layOut(list, 1920);
            AppStartTest.tap(list.findViewById(R.id.txvPreDate));
        }
        ListView months = list.findViewById(android.R.id.list);
        assertEquals(1, months.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        android.view.View item = AppStartTest.drawnRow(months, 0);
        assertEquals("￥30.00", ((TextView) item.findViewById(R.id.txvAmount)).getText().toString());
        assertEquals(android.view.View.VISIBLE, item.findViewById(R.id.txvState).getVisibility());

        AppStartTest.tapDrawnRow(months, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof JMLB_MonthReportDetailActivity);
        assertEquals("￥30.00", ((TextView) detail.findViewById(R.id.txvAmount)).getText().toString());
        ListView days = detail.findViewById(android.R.id.list);
        assertEquals(1, days.getAdapter().getCount());
        AppStartTest.layOut(detail, 1920);
        AppStartTest.drawnRow(days, 0);
        JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean day = (JMLCoinRecordResponse.JMLCoinRecordDate.RecordsBean) days.getAdapter().getItem(0);
        assertEquals(yesterday.toString(), day.RecordDate);
        assertEquals(30.0, Double.parseDouble(day.Income), 0.001);

        detail.findViewById(android.R.id.button2).performClick();
        CustomerJobs.pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(1500);
        assertTrue(detail.isFinishing());
        assertEquals("3", DBHelper.getStringByArgs("select ConfirmStatus from MS285_PaymentMonthly where TID = ?1", new String[]{tid}));
        String confirmed = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("MS285_PaymentMonthly")) if (tid.equals(r.get("TID"))) confirmed = r.get("ConfirmStatus");
        assertEquals("3", confirmed);
    }
}
