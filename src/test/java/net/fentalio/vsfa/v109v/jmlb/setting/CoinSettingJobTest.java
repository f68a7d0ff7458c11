package net.fentalio.vsfa.v109v.jmlb.setting;

import static net.fentalio.vsfa.v113v.fee.smry.FeeAddActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.fentalio.opencamera.MainExActivity;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.exchange.ConfirmPayPswOnlyActivity;
import net.fentalio.vsfa.v109v.jmlb.exchange.ExchangeCoinJobTest;
import net.fentalio.vsfa.v109v.jmlb.v1.JMLCoinHomeActivity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v122v.account.add.AccountAddOcrTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Coin settings (coin home > settings): the verified real-name record is listed; a new one is added from the ID card's
 * photos (its number read by the OCR service, its hand-held photo matched with its portrait side by the face-match
 * service) and the typed name, phone and address, listed and deleted; the verified
 * record's contract is signed; the pay password is changed on the server; with the new password a bank card is bound
 * to the verified name with the code texted to its phone, and then listed by its last four digits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        AppStartTest.layOut(settings, 1920);
        assertEquals("", ((TextView) settings.findViewById(R.id.txvIdentityVerificationState)).getText().toString());
        assertEquals("未绑定", ((TextView) settings.findViewById(R.id.txvBankCardState)).getText().toString());

        AppStartTest.tap(settings.findViewById(R.id.layoutIdentityVerification));
        Activity ids = FeeManagerListActivityTest.startNext(settings);
        ListView idList = ids.findViewById(android.R.id.list);
        assertEquals(1, idList.getAdapter().getCount());
        AppStartTest.layOut(ids, 1920);
        assertEquals("张三", ((TextView) AppStartTest.drawnRow(idList, 0).findViewById(android.R.id.primary)).getText().toString());

        // A new real-name record: the pay password, the card's three photos, the fields typed; the server keeps it with its contract.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        assertEquals(ids.getString(R.string.label_add), ((TextView) AppStartTest.onScreen(ids.findViewById(R.id.btnRight))).getText().toString());
        AppStartTest.tap(ids.findViewById(R.id.btnRight));
        confirmPayPassword(ids, 1, 3, 5, 7, 9, 0);
        Activity addId = FeeManagerListActivityTest.startNext(ids);
        assertTrue(addId instanceof IdentityVerificationAddActivity);
        takePhoto(addId, R.id.btnTakePhoto1, "11010519491231002X");
        takePhoto(addId, R.id.btnTakePhoto2, null);
        takePhoto(addId, R.id.btnTakePhoto3, null);
        assertEquals("11010519491231002X", ((TextView) addId.findViewById(R.id.edtIdCardNumber)).getText().toString());
        type(addId, addId.findViewById(R.id.edtName), "赵六");
        type(addId, addId.findViewById(R.id.edtPhone), "13900000002");
        type(addId, addId.findViewById(R.id.edtAddress), "上海市黄浦区南京东路1号");
        // The face match compares the card's portrait side with the hand-held photo: another picture is refused (the answer's box follows the wait box).
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        addId.findViewById(R.id.btnRight).performClick();
        for (long end = System.currentTimeMillis() + 30_000; (ShadowAlertDialog.getLatestAlertDialog() == shown || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) && System.currentTimeMillis() < end; ) CustomerJobs.pump(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("人脸匹配度过低"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!addId.isFinishing());
        // Each refusal counts once: after two more refusals (three in all) the match still runs; only more than three let the record be kept unverified.
        for (int n = 0; n < 2; n++) {
            shown = ShadowAlertDialog.getLatestAlertDialog();
            addId.findViewById(R.id.btnRight).performClick();
            for (long end = System.currentTimeMillis() + 30_000; (ShadowAlertDialog.getLatestAlertDialog() == shown || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) && System.currentTimeMillis() < end; ) CustomerJobs.pump(100);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("人脸匹配度过低"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS115_IdentityVerification")) assertTrue(!"11010519491231002X".equals(r.get("IDCardNumber")));
        // Held up to the camera, the same card matches: the record is kept as verified (02).
        takePhoto(addId, R.id.btnTakePhoto3, "11010519491231002X");
        AppStartTest.screenshot(addId, 1920, "coin-settings-real-name-add");
        addId.findViewById(R.id.btnRight).performClick();
        assertTrue(finishes(addId));
        Map<String, String> added = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS115_IdentityVerification")) if ("11010519491231002X".equals(r.get("IDCardNumber"))) added = r;
        assertEquals("赵六|13900000002|上海市黄浦区南京东路1号|02|0", added.get("IDCardName") + "|" + added.get("PhoneNumber") + "|" + added.get("Address") + "|" + added.get("StatusKey") + "|" + added.get("IsDelete"));
        assertTrue(added.get("IDCardZM"), added.get("IDCardZM").endsWith(".jpg"));
        // The company signs contracts online: the signing page opens on the stand-in.
        String page = shadowOf(addId).getNextStartedActivity().getStringExtra("url");
        assertTrue(page, page.startsWith("http://127.0.0.1:") && page.contains("/H5/Module/Contract/sign.html?TS115=" + added.get("TID")));

        // Listed with the verified one; its delete icon removes it on the server and from the list.
        back(ids);
        AppStartTest.tap(settings.findViewById(R.id.layoutIdentityVerification));
        Activity ids2 = FeeManagerListActivityTest.startNext(settings);
        AppStartTest.layOut(ids2, 1920);
        ListView idList2 = ids2.findViewById(android.R.id.list);
        assertEquals(2, idList2.getChildCount());
        View row = rowNamed(idList2, "赵六");
        assertEquals("110************02X", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        AppStartTest.screenshot(ids2, 1920, "coin-settings-real-name-list");
        assertTrue(row.findViewById(R.id.ivDelete).isShown());
        row.findViewById(R.id.ivDelete).performClick();
        CustomerJobs.pump(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(2000);
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS115_IdentityVerification")) if (r.get("TID").equals(added.get("TID"))) added = r;
        assertEquals("1", added.get("IsDelete"));
        AppStartTest.layOut(ids2, 1920);
        assertEquals(1, idList2.getChildCount());
        assertEquals(null, rowNamed(idList2, "赵六"));

        // The verified record has no contract yet: its "sign" link signs one on the stand-in's page.
        TextView show = rowNamed(idList2, "张三").findViewById(R.id.txvShow);
        assertEquals(ids2.getString(R.string.z6080), show.getText().toString());
        assertTrue(show.isShown());
        show.performClick();
        CustomerJobs.pump(1500);
        page = shadowOf(ids2).getNextStartedActivity().getStringExtra("url");
        assertTrue(page, page.startsWith("http://127.0.0.1:") && page.contains("/H5/Module/Contract/sign.html?TS115=c0de0109-0003-5a1b-9c2d-3e4f5a6b7c01"));
        back(ids2);
        AppStartTest.tap(settings.findViewById(R.id.layoutIdentityVerification));
        Activity ids3 = FeeManagerListActivityTest.startNext(settings);
        AppStartTest.layOut(ids3, 1920);
        assertEquals(ids3.getString(R.string.s1434), ((TextView) rowNamed(ids3.findViewById(android.R.id.list), "张三").findViewById(R.id.txvShow)).getText().toString());

        back(ids3);
        AppStartTest.tap(settings.findViewById(R.id.layoutChangePayPSW));
        Activity change = FeeManagerListActivityTest.startNext(settings);
        ((EditText) change.findViewById(R.id.jmlcoin_input_oldPassword)).setText("135790");
        ((EditText) change.findViewById(R.id.jmlcoin_input_newPassword)).setText("246810");
        ((EditText) change.findViewById(R.id.jmlcoin_input_confirmPassword)).setText("246810");
        change.findViewById(R.id.btnRight).performClick();
        assertTrue(finishes(change));
        String password = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("CoinPayPassword")) password = r.get("Password");
        assertEquals("246810", password);

        AppStartTest.tap(settings.findViewById(R.id.layoutBankCard));
        Activity cards = FeeManagerListActivityTest.startNext(settings);
        assertEquals(0, ((ListView) cards.findViewById(android.R.id.list)).getAdapter().getCount());
        AppStartTest.layOut(cards, 1920);
        assertEquals(cards.getString(R.string.label_add), ((TextView) AppStartTest.onScreen(cards.findViewById(R.id.btnRight))).getText().toString());
        AppStartTest.tap(cards.findViewById(R.id.btnRight));
        confirmPayPassword(cards, 2, 4, 6, 8, 1, 0);
        Activity add = FeeManagerListActivityTest.startNext(cards);
        assertTrue(add instanceof BankCardAddActivity);
        assertEquals("张三", ((TextView) add.findViewById(R.id.txvSelectPerson)).getText().toString());
        type(add, add.findViewById(R.id.edtBankCardNumber), "6222020200112233446");
        type(add, add.findViewById(R.id.edtBankCardName), "工商银行");
        type(add, add.findViewById(R.id.edtPhone), "13800000001");
        // Saved before any code is asked for or typed: the screen stays and no card is bound.
        AppStartTest.layOut(add, 1920);
        AppStartTest.tap(add.findViewById(R.id.btnSure));
        assertTrue(!finishes(add));
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS116_IdentityBankCard")) assertTrue(!"6222020200112233446".equals(r.get("BankCardNO")));
        // The code the stand-in texts to the bound phone is typed in, and the card saved.
        AppStartTest.tap(add.findViewById(R.id.btnSendVerifyCode));
        for (long end = System.currentTimeMillis() + 30_000; AppStartTest.server().getSentSmsCode("13800000001") == null && System.currentTimeMillis() < end; ) CustomerJobs.pump(100);
        CustomerJobs.pump(500);
        String code = AppStartTest.server().getSentSmsCode("13800000001");
        assertTrue(code, code.matches("\\d{6}"));
        type(add, add.findViewById(R.id.edtVerifyCode), code);
        AppStartTest.screenshot(add, 1920, "coin-settings-bank-card-add");
        AppStartTest.tap(add.findViewById(R.id.btnSure));
        assertTrue(finishes(add));
        Map<String, String> card = null;
        for (Map<String, String> r : ExchangeCoinJobTest.storeRows("TS116_IdentityBankCard")) card = r;
        assertEquals("6222020200112233446", card.get("BankCardNO"));
        assertEquals("工商银行", card.get("BankName"));
        assertEquals("c0de0109-0003-5a1b-9c2d-3e4f5a6b7c01", card.get("TS115ID"));

        back(cards);
        AppStartTest.tap(settings.findViewById(R.id.layoutBankCard));
        Activity cards2 = FeeManagerListActivityTest.startNext(settings);
        ListView cardList = cards2.findViewById(android.R.id.list);
        assertEquals(1, cardList.getAdapter().getCount());
        AppStartTest.layOut(cards2, 1920);
        assertEquals("3446", ((TextView) AppStartTest.drawnRow(cardList, 0).findViewById(android.R.id.text2)).getText().toString());
    }

    /** The pay password screen that screen asked for takes the digits; its answer goes back to screen. */
    private static void confirmPayPassword(Activity screen, int... digits) throws Exception {
        CustomerJobs.pump(300);
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ConfirmPayPswOnlyActivity.class.getName(), ask.intent.getComponent().getClassName());
        Activity psw = Robolectric.buildActivity(ConfirmPayPswOnlyActivity.class, ask.intent).setup().get();
        for (int d : digits) {
            psw.findViewById(psw.getResources().getIdentifier("jmlcoin_confirm_num" + d, "id", psw.getPackageName())).performClick();
            CustomerJobs.pump(300);
        }
        assertTrue(finishes(psw));
        assertEquals(Activity.RESULT_OK, shadowOf(psw).getResultCode());
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
    }

    /** The button opens the camera, which takes one photo (of the card's digits, when given) and hands it back to screen. */
    private static void takePhoto(Activity screen, int button, String digits) throws Exception {
        screen.findViewById(button).performClick();
        CustomerJobs.pump(500);
        Intent cameraIntent = shadowOf(screen).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        for (int i = 0; i < 50 && ((MainExActivity) camera).getPhotoCountHadTaked() == 0; i++) CustomerJobs.pump(200);
        camera.findViewById(R.id.btnBack).performClick();
        CustomerJobs.pump(300);
        Intent result = shadowOf(camera).getResultIntent();
        if (digits != null) AccountAddOcrTest.drawCard(OpenCameraStartHelper.getTakedPhotoFilePathList(result).get(0), digits);
        shadowOf(screen).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), result);
        CustomerJobs.pump(3000);
    }

    /** Leaves the screen by its back button, as a user does before the next row of the settings under it. */
    private static void back(Activity screen) throws InterruptedException {
        AppStartTest.back(screen);
        assertTrue(screen.isFinishing());
    }

    /** The drawn row of the list whose name is name, or null. */
    private static View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(android.R.id.primary)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether the screen closes once the stand-in has answered its save (up to 30 s of real time, as a loaded machine may need). */
    private static boolean finishes(Activity screen) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !screen.isFinishing() && System.currentTimeMillis() < end; ) CustomerJobs.pump(100);
        return screen.isFinishing();
    }
}
