package net.fentalio.vsfa.v118v.money_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.OrderSelectProductActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.add2.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.list2.JMLXLSB_ListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Income report (W:TCJ): yesterday's income is the coins of yesterday's passed daily report, and its detail lists that
 * put's products and the day's total; this month's day list lists it. An other income taken in cash, opened from the
 * report's Other income button, is saved and uploaded as cash. A sales put added from the report shows in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyReportActivityTest {
    private static final String MILK = "2575af19-5f05-56bf-9e45-ffb65ffe4e13";
    private static final java.util.Set<String> SEEDED = new java.util.HashSet<>(java.util.Arrays.asList(
            "3e5f7a90-1b2c-5d3e-8f4a-5b6c7d8e9f01", "3e5f7a90-1b2c-5d3e-8f4a-5b6c7d8e9f02"));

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
        // its detail: yesterday's put, 15 boxes of milk for 30 coins, and the day's total 30
        AppStartTest.tapDrawnRow(list, 0);
        Activity detail = FeeManagerListActivityTest.startNext(report);
        assertTrue(detail instanceof MoneyReportDayDetailActivity);
        AppStartTest.layOut(detail, 1920);
        ViewGroup products = detail.findViewById(R.id.listTiCheng);
        assertEquals(1, products.getChildCount());
        assertEquals("纯牛奶250ml", ((TextView) AppStartTest.onScreen(products.getChildAt(0).findViewById(R.id.txvName))).getText().toString());
        assertEquals("15", ((TextView) products.getChildAt(0).findViewById(R.id.txvCount)).getText().toString());
        assertEquals(NumberFormatUtils.getPrice(30), ((TextView) products.getChildAt(0).findViewById(R.id.txvAmount)).getText().toString());
        assertEquals(NumberFormatUtils.getPrice(30), ((TextView) AppStartTest.onScreen(detail.findViewById(R.id.txvTotalAmount))).getText().toString());
        AppStartTest.back(detail);
        AppStartTest.layOut(report, 1920);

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

        // Add sales put: the sub-org picked, the last put's milk comes again; the other product of the sub-org's rates
        // (1.5) picked from the products, 4 milk (2.5) and 2 of it are saved: 13 coins, listed under the report's list
        AppStartTest.layOut(report, 1920);
        AppStartTest.tap(AppStartTest.onScreen(report.findViewById(R.id.btn1)));
        Activity add = FeeManagerListActivityTest.startNext(report);
        assertTrue(add instanceof JMLXLSB_AddOrEditActivity);
        Activity orgPick = FeeManagerListActivityTest.startNext(add);
        AppStartTest.layOut(orgPick, 1920);
        AppStartTest.tapDrawnRow(orgPick.findViewById(android.R.id.list), 0);
        shadowOf(add).receiveResult(orgPick.getIntent(), shadowOf(orgPick).getResultCode(), shadowOf(orgPick).getResultIntent());
        AppStartTest.pump();
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.btnAddProduct)));
        Activity pick = FeeManagerListActivityTest.startNext(add);
        assertTrue(pick instanceof OrderSelectProductActivity);
        ListView offered = pick.findViewById(R.id.lv_product);
        assertEquals(1, offered.getAdapter().getCount());
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tap(AppStartTest.onScreen(AppStartTest.drawnRow(offered, 0).findViewById(R.id.ll_product_select)));
        AppStartTest.tap(AppStartTest.onScreen(pick.findViewById(R.id.btnSave)));
        shadowOf(add).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        AppStartTest.pump();
        // As in OrderStepJobsTest: the pickers' finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        ListView lines = add.findViewById(R.id.new_lv_order_list);
        assertEquals(2, lines.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String pId = (String) lines.getAdapter().getItem(i);
            lines.setSelection(i);
            AppStartTest.layOut(add, 1920);
            ((TextView) AppStartTest.onScreen(AppStartTest.drawnRow(lines, i).findViewById(R.id.edt_Small_count))).setText(MILK.equals(pId) ? "4" : "2");
        }
        assertEquals("13.00", ((TextView) add.findViewById(R.id.txvFenChengAmount)).getText().toString());
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.btnRight)));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppStartTest.pump();
        assertTrue(add.isFinishing());

        AppStartTest.layOut(report, 1920);
        AppStartTest.tap(AppStartTest.onScreen(report.findViewById(R.id.btn2)));
        Activity puts = FeeManagerListActivityTest.startNext(report);
        assertTrue(puts instanceof JMLXLSB_ListActivity);
        ListView putList = puts.findViewById(android.R.id.list);
        AppStartTest.layOut(puts, 1920);
        MS214_SalePutEntity added = null;
        for (int i = 0; i < putList.getAdapter().getCount(); i++) {
            MS214_SalePutEntity p = (MS214_SalePutEntity) putList.getAdapter().getItem(i);
            if (!SEEDED.contains(p.getTID())) {
                added = p;
                View row = AppStartTest.drawnRow(putList, i);
                assertEquals("待审核", ((TextView) row.findViewById(R.id.txvType)).getText().toString());
                assertEquals("￥13.00", ((TextView) row.findViewById(R.id.txvTotalAmount)).getText().toString());
            }
        }
        assertNotNull(added);
        // the list's totals: the seeded puts' 6 + 15 boxes and 12 + 30 coins, and the new one's
        ViewGroup screen = (ViewGroup) putList.getParent().getParent();
        StringBuilder totals = new StringBuilder();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            if (v.getId() == R.id.txvCount || v.getId() == R.id.txvTotalAmount) totals.append(((TextView) AppStartTest.onScreen(v)).getText()).append(' ');
        }
        assertEquals("27箱 ￥55.00 ", totals.toString());
    }
}
