package net.fentalio.vsfa.v109v.jmlb.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.exchange.ConfirmPayPswOnlyActivity;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Coin settings (coin home > settings): the verified real-name record is listed; the pay password is changed on the
 * server; with the new password a bank card is bound to the verified name and then listed by its last four digits.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinSettingJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void thePasswordIsChangedAndACardIsBoundWithIt() throws Exception {
        Activity home = FeeManagerListActivityTest.openWorkTile("zhangsan", JMLCoinHomeActivity.class);
        home.findViewById(R.id.BtnRRight2).performClick();
        Activity settings = FeeManagerListActivityTest.startNext(home);
        assertTrue(settings instanceof JMLCoinSettingActivity);
        assertEquals("", ((TextView) settings.findViewById(R.id.txvIdentityVerificationState)).getText().toString());
        assertEquals("未绑定", ((TextView) settings.findViewById(R.id.txvBankCardState)).getText().toString());

        settings.findViewById(R.id.layoutIdentityVerification).performClick();
        Activity ids = FeeManagerListActivityTest.startNext(settings);
        ListView idList = ids.findViewById(android.R.id.list);
        assertEquals(1, idList.getAdapter().getCount());
        assertEquals("张三", ((TextView) idList.getAdapter().getView(0, null, idList).findViewById(android.R.id.primary)).getText().toString());

        settings.findViewById(R.id.layoutChangePayPSW).performClick();
        Activity change = FeeManagerListActivityTest.startNext(settings);
        ((EditText) change.findViewById(R.id.jmlcoin_input_oldPassword)).setText("135790");
        ((EditText) change.findViewById(R.id.jmlcoin_input_newPassword)).setText("246810");
        ((EditText) change.findViewById(R.id.jmlcoin_input_confirmPassword)).setText("246810");
        change.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(1500);
        assertTrue(change.isFinishing());
        String password = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("CoinPayPassword")) password = r.get("Password");
        assertEquals("246810", password);

        settings.findViewById(R.id.layoutBankCard).performClick();
        Activity cards = FeeManagerListActivityTest.startNext(settings);
        assertEquals(0, ((ListView) cards.findViewById(android.R.id.list)).getAdapter().getCount());
        cards.findViewById(R.id.btnRight).performClick();
        CustomerJobs.pump(300);
        ShadowActivity.IntentForResult ask = shadowOf(cards).getNextStartedActivityForResult();
        assertEquals(ConfirmPayPswOnlyActivity.class.getName(), ask.intent.getComponent().getClassName());
        Activity psw = org.robolectric.Robolectric.buildActivity(ConfirmPayPswOnlyActivity.class, ask.intent).setup().get();
        for (int d : new int[]{2, 4, 6, 8, 1, 0}) {
            psw.findViewById(psw.getResources().getIdentifier("jmlcoin_confirm_num" + d, "id", psw.getPackageName())).performClick();
            CustomerJobs.pump(300);
        }
        CustomerJobs.pump(1500);
        assertTrue(psw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(psw).getResultCode());
        shadowOf(cards).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Activity add = FeeManagerListActivityTest.startNext(cards);
        assertTrue(add instanceof BankCardAddActivity);
        assertEquals("张三", ((TextView) add.findViewById(R.id.txvSelectPerson)).getText().toString());
        ((EditText) add.findViewById(R.id.edtBankCardNumber)).setText("6222020200112233446");
        ((EditText) add.findViewById(R.id.edtBankCardName)).setText("工商银行");
        ((EditText) add.findViewById(R.id.edtPhone)).setText("13800000001");
        add.findViewById(R.id.btnSure).performClick();
        CustomerJobs.pump(2000);
        assertTrue(add.isFinishing());
        Map<String, String> card = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS116_IdentityBankCard")) card = r;
        assertEquals("6222020200112233446", card.get("BankCardNO"));
        assertEquals("工商银行", card.get("BankName"));
        assertEquals("c0de0109-0003-5a1b-9c2d-3e4f5a6b7c01", card.get("TS115ID"));

        settings.findViewById(R.id.layoutBankCard).performClick();
        Activity cards2 = FeeManagerListActivityTest.startNext(settings);
        ListView cardList = cards2.findViewById(android.R.id.list);
        assertEquals(1, cardList.getAdapter().getCount());
        assertEquals("3446", ((TextView) cardList.getAdapter().getView(0, null, cardList).findViewById(android.R.id.text2)).getText().toString());
    }
}
