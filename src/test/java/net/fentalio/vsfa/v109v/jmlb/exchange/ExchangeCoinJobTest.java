package net.fentalio.vsfa.v109v.jmlb.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/**
 * Exchange coins (coin home > exchange list > apply > pay password): a cash application of 20 out of the 30 coins
 * earned is checked with the pay password, saved with the serial number the server gave and uploaded, and the coin home
 * no longer counts it as available; then it is cancelled from its detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeCoinJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void typePassword(Activity pay, int... digits) throws Exception {
        for (int d : digits) {
            pay.findViewById(pay.getResources().getIdentifier("jmlcoin_confirm_num" + d, "id", pay.getPackageName())).performClick();
            CustomerJobs.pump(300);
        }
    }

    @Test
    public void aCashApplicationIsPaidWithThePasswordUploadedAndCancelled() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity home = FeeManagerListActivityTest.openWorkTile(main, JMLCoinHomeActivity.class);
        // available: the 30 coins earned and the 50 new points
        assertEquals("80.00", ((TextView) home.findViewById(R.id.jmlcoin_account_balance_valid)).getText().toString());
        home.findViewById(R.id.BtnRRight1).performClick();
        Activity list = FeeManagerListActivityTest.startNext(home);
        assertTrue(list instanceof ExchangeListActivity);

        list.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(1500);
        // earned coins (01) or new points (02)
        ExchangeNewPointsJobTest.choose(0);
        Activity apply = FeeManagerListActivityTest.startNext(list);
        assertTrue(apply instanceof ApplyforExchangeActivity);
        ExchangeCashFragment cash = null;
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) apply).getSupportFragmentManager().getFragments()) {
            if (f instanceof ExchangeCashFragment) cash = (ExchangeCashFragment) f;
        }
        android.view.View root = cash.getView();
        assertEquals("30.00", ((TextView) root.findViewById(R.id.jmlcoin_apply_exchangeCash_surplus)).getText().toString());
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeAmount)).setText("20");
        assertEquals("10.00", ((TextView) root.findViewById(R.id.jmlcoin_apply_exchangeCash_surplus)).getText().toString());
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_BCnumber)).setText("6222020200112233445");
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_telephone)).setText("13800000001");
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeDeclare)).setText("月度兑现");
        apply.findViewById(R.id.btnRight).performClick();
        Activity pay = FeeManagerListActivityTest.startNext(apply);
        assertTrue(pay instanceof ConfirmPayActivity);
        assertEquals("20.00", ((TextView) pay.findViewById(R.id.jmlcoin_confirm_pay)).getText().toString());

        // A wrong password clears the boxes; the right one saves the application.
        typePassword(pay, 1, 2, 3, 4, 5, 6);
        CustomerJobs.pump(1500);
        assertEquals("", ((TextView) pay.findViewById(R.id.jmlcoin_confirm_pay6)).getText().toString());
        typePassword(pay, 1, 3, 5, 7, 9, 0);
        CustomerJobs.runServices(3000);
        Activity back = FeeManagerListActivityTest.startNext(pay);
        assertTrue(back instanceof ExchangeListActivity);
        // Its CLEAR_TOP start closes the first list and the form above it, as the system does on a device (as in
        // ChuangYiDuiTouActivityTest: under Robolectric each finish takes every screen's finish-app receiver with it).
        for (Activity cleared : new Activity[] {apply, list}) {
            net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(cleared);
            cleared.finish();
        }

        List<Map<String, String>> uploaded = AppStartTest.server().getUploadedRows("MS203_CoinApply");
        assertTrue(!uploaded.isEmpty());
        Map<String, String> row = uploaded.get(0);
        for (Map<String, String> r : uploaded) assertEquals(uploaded.toString(), row.get("TID"), r.get("TID"));
        assertEquals("01", row.get("ApplyType"));
        assertEquals("01", row.get("StatusKey"));
        assertEquals(20.0, Double.parseDouble(row.get("Cash")), 0.001);
        assertEquals(20.0, Double.parseDouble(row.get("CostCoin")), 0.001);
        assertEquals("6222020200112233445", row.get("BankCardNO"));
        assertEquals("月度兑现", row.get("ApplyRemark"));
        assertTrue(row.get("ApplySerialNumber"), row.get("ApplySerialNumber").startsWith("DH"));
        // Back from the list and the coin home to the Work tab: the coin home opened again leaves the pending 20 out of what is available, not out of the balance (30 coins, 50 new points).
        for (Activity screen : new Activity[] {back, home}) {
            net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(screen);
            AppStartTest.back(screen);
        }
        Activity again = FeeManagerListActivityTest.openWorkTile(main, JMLCoinHomeActivity.class);
        assertEquals("80.00", ((TextView) again.findViewById(R.id.jmlcoin_account_balance)).getText().toString());
        assertEquals("60.00", ((TextView) again.findViewById(R.id.jmlcoin_account_balance_valid)).getText().toString());

        // The list shows it; its detail cancels it on the server.
        AppStartTest.layOut(again, 1920);
        AppStartTest.tap(again.findViewById(R.id.BtnRRight1));
        back = FeeManagerListActivityTest.startNext(again);
        ListView rows = back.findViewById(R.id.jmlcoin_exchange_listview);
        assertEquals(1, rows.getAdapter().getCount());
        AppStartTest.layOut(back, 1920);
        AppStartTest.tapDrawnRow(rows, 0);
        Activity detail = FeeManagerListActivityTest.startNext(back);
        assertTrue(detail instanceof ExchangeCashDetailActivity);
        assertEquals(row.get("ApplySerialNumber"), ((TextView) detail.findViewById(R.id.exchangeSerialNumber)).getText().toString());
        detail.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(1500);
        assertTrue(detail.isFinishing());
        String status = null;
        for (Map<String, String> r : storeRows("MS203_CoinApply")) if (r.get("TID").equals(row.get("TID"))) status = r.get("StatusKey");
        assertEquals("04", status);
    }

    public static List<Map<String, String>> storeRows(String table) throws Exception {
        BackendServer server = AppStartTest.server();
        java.lang.reflect.Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        java.lang.reflect.Method rows = store.get(server).getClass().getDeclaredMethod("rows", String.class);
        rows.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> list = (List<Map<String, String>>) rows.invoke(store.get(server), table);
        return list;
    }
}
