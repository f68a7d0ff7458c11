package net.fentalio.vsfa.v114v.jmlxlsb.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v114v.jmlxlsb.MS214_SalePutEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.add.JMLXLSB_AddOrEditActivity;
import net.fentalio.vsfa.v114v.jmlxlsb.add.MS284_SalePutFeeTypeEntity;
import net.fentalio.vsfa.v114v.jmlxlsb.sh2.JMLXLSBSH_ListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sales-put report (W:JMLXLSB, zhangsan) saved and sent with the coins of the org's rates; its review (W:JMLXLSH, lisi) passes it. */
@RunWith(RobolectricTestRunner.class)
public class JMLXLSB_ListActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static MS214_SalePutEntity find(ListAdapter adapter, Set<String> except, String tid) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MS214_SalePutEntity put = (MS214_SalePutEntity) adapter.getItem(i);
            if (tid != null ? tid.equals(put.getTID()) : !except.contains(put.getTID())) return put;
        }
        return null;
    }

    @Test
    public void aReportIsSavedSentAndPassed() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, JMLXLSB_ListActivity.class);
        ListAdapter before = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        Set<String> old = new HashSet<>();
        for (int i = 0; i < before.getCount(); i++) old.add(((MS214_SalePutEntity) before.getItem(i)).getTID());

        list.findViewById(R.id.BtnRRight1).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof JMLXLSB_AddOrEditActivity);
        // an org manager whose org has sub-orgs first picks one (the rates are the sub-org's)
        Activity orgPick = FeeManagerListActivityTest.startNext(add);
        AppStartTest.layOut(orgPick, 1920);
        AppStartTest.tapDrawnRow(orgPick.findViewById(android.R.id.list), 0);
        shadowOf(add).receiveResult(orgPick.getIntent(), shadowOf(orgPick).getResultCode(), shadowOf(orgPick).getResultIntent());
        pump();
        // As in OrderStepJobsTest: the org picker's finish took the add screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        // the last report's product comes again without its count: 4 at the org's rate 2.5
        ListView products = add.findViewById(R.id.new_lv_order_list);
        AppStartTest.layOut(add, 1920);
        EditText count = AppStartTest.drawnRow(products, 0).findViewById(R.id.edt_Small_count);
        assertTrue(count.isShown());
        count.setText("4");
        assertEquals("10.00", ((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString());
        // an other fee of the company's types: a freight subsidy of 5 typed in, paid in cash, adds to the total
        AppStartTest.tap(AppStartTest.onScreen(add.findViewById(R.id.btnAdd)));
        Dialog fee = ShadowDialog.getLatestDialog();
        AppStartTest.layOut(fee.getWindow(), 1920);
        AppStartTest.tap(fee.findViewById(R.id.layoutType));
        Dialog types = ShadowDialog.getLatestDialog();
        ListView typeList = types.findViewById(android.R.id.list);
        AppStartTest.layOut(types.getWindow(), 1920);
        for (int i = 0; i < typeList.getCount(); i++)
            if ("运费补贴".equals(((MS284_SalePutFeeTypeEntity) typeList.getItemAtPosition(i)).getName())) AppStartTest.tapDrawnRow(typeList, i);
        EditText amount = fee.findViewById(R.id.edtAmount);
        AppStartTest.layOut(fee.getWindow(), 1920);
        AppStartTest.tap(amount);
        assertTrue(amount.isFocused());
        amount.setText("5");
        AppStartTest.tap(fee.findViewById(R.id.rdbCash));
        AppStartTest.tap(fee.findViewById(android.R.id.button2));
        assertEquals("15.00", ((TextView) add.findViewById(R.id.txvTotalAmount)).getText().toString());
        add.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(add.isFinishing());

        Activity again = Robolectric.buildActivity(JMLXLSB_ListActivity.class, list.getIntent()).setup().get();
        pump();
        MS214_SalePutEntity put = find(((ListView) again.findViewById(android.R.id.list)).getAdapter(), old, null);
        assertNotNull(put);
        // The reports are drawn at a phone's size.
        AppStartTest.layOut(again, 1920);
        assertTrue(((ListView) again.findViewById(android.R.id.list)).getChildAt(0).isShown());
        assertEquals("01", put.getStatusKey());
        assertEquals(10.0, Double.parseDouble(put.getSumCoin()), 0.001);
        assertEquals(15.0, Double.parseDouble(put.getFactCoin().toString()), 0.001);
        Map<String, String> feeLine = null;
        for (Map<String, String> r : AppStartTest.server().getRows("TS121_SalePutFeeDetail")) if (put.getTID().equals(r.get("MS214ID"))) feeLine = r;
        assertEquals("03", feeLine.get("SalePutFeeTypeKey"));
        assertEquals("1", feeLine.get("IsCash"));
        // its row shows the day it was put
        ListView reports = again.findViewById(android.R.id.list);
        for (int i = 0; i < reports.getCount(); i++) {
            if (put.getTID().equals(((MS214_SalePutEntity) reports.getItemAtPosition(i)).getTID())) {
                reports.setSelection(i);
                AppStartTest.layOut(again, 1920);
                assertEquals(java.time.LocalDate.now(java.time.ZoneId.of("GMT+8")).toString(),
                        ((TextView) AppStartTest.drawnRow(reports, i).findViewById(R.id.txvTitle)).getText().toString());
            }
        }

        AppStartTest.logOut(main);
        Activity review = FeeManagerListActivityTest.openWorkTile(
                AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "lisi", "123456"), JMLXLSBSH_ListActivity.class);
        // Its filter, reset, then 3 days: the list is searched from three days back to today.
        AppStartTest.layOut(review, 1920);
        AppStartTest.tap(review.findViewById(R.id.layoutSearch));
        Activity filter = FeeManagerListActivityTest.startNext(review);
        AppStartTest.layOut(filter, 1920);
        AppStartTest.tap(filter.findViewById(R.id.btnReset));
        AppStartTest.tap(filter.findViewById(R.id.btn_quick_select_date1));
        AppStartTest.tap(filter.findViewById(R.id.btnSave));
        shadowOf(review).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        pump();
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("GMT+8"));
        assertTrue(((TextView) review.findViewById(R.id.txvSearchOptions)).getText().toString().startsWith(today.minusDays(3).toString().substring(5) + "~" + today.toString().substring(5)));
        // the filter again, Person: 张三 picked, lists 张三's puts, the new one among them
        AppStartTest.tap(review.findViewById(R.id.layoutSearch));
        filter = FeeManagerListActivityTest.startNext(review);
        AppStartTest.layOut(filter, 1920);
        AppStartTest.tap(AppStartTest.onScreen(filter.findViewById(R.id.txvPerson)));
        ListView people = AppStartTest.topWindow().findViewById(android.R.id.list);
        AppStartTest.layOut(ShadowDialog.getLatestDialog().getWindow(), 1920);
        for (int i = 0; i < people.getCount(); i++)
            if ("张三".equals(((TextView) AppStartTest.drawnRow(people, i).findViewById(android.R.id.text1)).getText().toString())) AppStartTest.tapDrawnRow(people, i);
        AppStartTest.layOut(filter, 1920);
        assertEquals("张三", ((TextView) filter.findViewById(R.id.txvPerson)).getText().toString());
        AppStartTest.tap(filter.findViewById(R.id.btnSave));
        shadowOf(review).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        pump();
        ListView listView = review.findViewById(android.R.id.list);
        assertNotNull(find(listView.getAdapter(), null, put.getTID()));
        for (int i = 0; i < listView.getAdapter().getCount(); i++) assertEquals("张三", ((MS214_SalePutEntity) listView.getAdapter().getItem(i)).getPutPersonName());
        AppStartTest.layOut(review, 1920);
        // each row reads its count in boxes (the new one 4), and the list's total count is their sum
        int boxes = 0;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            String boxCount = ((TextView) AppStartTest.drawnRow(listView, i).findViewById(R.id.txvCount)).getText().toString();
            if (put.getTID().equals(((MS214_SalePutEntity) listView.getAdapter().getItem(i)).getTID())) assertEquals("4箱", boxCount);
            boxes += Integer.parseInt(boxCount.replace("箱", ""));
        }
        ViewGroup screen = (ViewGroup) listView.getParent().getParent();
        View total = null;
        for (int i = 0; i < screen.getChildCount(); i++) if (screen.getChildAt(i).getId() == R.id.txvCount) total = screen.getChildAt(i);
        assertEquals(boxes + "箱", ((TextView) AppStartTest.onScreen(total)).getText().toString());
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (put.getTID().equals(((MS214_SalePutEntity) listView.getAdapter().getItem(i)).getTID())) {
                View drawn = listView.getChildAt(i - listView.getFirstVisiblePosition());
                assertTrue(drawn.isShown());
                listView.performItemClick(drawn, i, listView.getItemIdAtPosition(i));
            }
        }
        Activity detail = FeeManagerListActivityTest.startNext(review);
        detail.findViewById(R.id.BtnRRight1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertTrue(detail.isFinishing());

        Activity reloaded = Robolectric.buildActivity(JMLXLSBSH_ListActivity.class, review.getIntent()).setup().get();
        pump();
        MS214_SalePutEntity passed = find(((ListView) reloaded.findViewById(android.R.id.list)).getAdapter(), null, put.getTID());
        assertEquals("02", passed.getStatusKey());
        assertEquals("李四", passed.getAuditPersonName());
    }
}
