package net.fentalio.vsfa.v109v.jmlb.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Exchange new points (coin home > exchange list > apply, choosing the new points over the earned coins): the
 * account is checked, the real-name record and its bank card are picked, 20 of the 50 new points are applied for
 * and, after the pay password, the application is saved at the server (JML.CoinV2.CoinApplySave).
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeNewPointsJobTest {
    private static final String ZHANGSAN_PERSON = "02b79dcd-904a-529f-acb5-3dadc8403bb0";

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Taps row i of the list dialog on top. */
    static void choose(int i) throws Exception {
        for (int w = 0; w < 30 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(android.R.id.list) == null); w++) CustomerJobs.pump(200);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(android.R.id.list);
        AppStartTest.layOut(d.getWindow(), 1920);
        AppStartTest.tapDrawnRow(rows, i);
        CustomerJobs.pump(500);
    }

    @Test
    public void anExchangeOfNewPointsIsSavedAtTheServer() throws Exception {
        // the tenant exchanges its new points as one total (coin type 02)
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "c0de0109-0004-5a1b-9c2d-3e4f5a6b7c03", "LesseeCMKey", "EX_COIN_TOTAL", "LesseeCMValue", "1", "Belong", "1"));
        AppStartTest.server().putRow("TS116_IdentityBankCard", AppStartTest.row("IsDelete", "0", "TID", "c0de0109-0004-5a1b-9c2d-3e4f5a6b7c02", "TS115ID", "c0de0109-0003-5a1b-9c2d-3e4f5a6b7c01", "BankName", "工商银行", "BankCardNO", "6222020200112233445"));

        Activity home = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLCoinHomeActivity.class);
        home.findViewById(R.id.BtnRRight1).performClick();
        Activity list = FeeManagerListActivityTest.startNext(home);
        assertTrue(list instanceof ExchangeListActivity);
        list.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(1500);
        // earned coins (01) or new points (02)
        choose(1);
        Activity apply = FeeManagerListActivityTest.startNext(list);
        assertTrue(apply instanceof ApplyforExchangeActivityNew);
        assertEquals("50.00", ((TextView) apply.findViewById(R.id.jmlcoin_apply_exchangeCash_account_balance)).getText().toString());
        ExchangeCashFragmentNew cash = null;
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) apply).getSupportFragmentManager().getFragments()) {
            if (f instanceof ExchangeCashFragmentNew) cash = (ExchangeCashFragmentNew) f;
        }
        View root = cash.getView();
        root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_IdCardNo).performClick();
        CustomerJobs.pump(1500);
        choose(0);
        assertEquals("张三(0.00)", ((TextView) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_IdCardNo)).getText().toString());
        root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_BCnumber).performClick();
        CustomerJobs.pump(1500);
        choose(0);
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeAmount)).setText("20");
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_telephone)).setText("13800000001");
        ((EditText) root.findViewById(R.id.jmlcoin_apply_exchangeCash_detail_exchangeDeclare)).setText("积分兑现");
        apply.findViewById(R.id.btnRight).performClick();
        Activity pay = FeeManagerListActivityTest.startNext(apply);
        assertTrue(pay instanceof ConfirmPayActivityNew);
        assertEquals("20.00", ((TextView) pay.findViewById(R.id.jmlcoin_confirm_pay)).getText().toString());
        for (int d : new int[]{1, 3, 5, 7, 9, 0}) {
            pay.findViewById(pay.getResources().getIdentifier("jmlcoin_confirm_num" + d, "id", pay.getPackageName())).performClick();
            CustomerJobs.pump(300);
        }
        for (int i = 0; i < 30 && !pay.isFinishing(); i++) CustomerJobs.pump(200);
        assertTrue(pay.isFinishing());
        assertEquals(ExchangeListActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        List<Map<String, String>> saved = ExchangeCoinJobTest.storeRows("MS277_CoinApply");
        assertEquals(1, saved.size());
        Map<String, String> r = saved.get(0);
        assertEquals(ZHANGSAN_PERSON, r.get("PersonID"));
        assertEquals("01", r.get("StatusKey"));
        assertEquals("2", r.get("CoinType")); // type 02 as the entity codes it for the server
        assertEquals(20.0, Double.parseDouble(r.get("Cash")), 0.001);
        assertEquals(20.0, Double.parseDouble(r.get("CostCoin")), 0.001);
        assertEquals("6222020200112233445", r.get("BankCardNO"));
        assertEquals("积分兑现", r.get("ApplyRemark"));
        assertTrue(r.get("ApplySerialNumber"), r.get("ApplySerialNumber").startsWith("DH"));
    }
}
