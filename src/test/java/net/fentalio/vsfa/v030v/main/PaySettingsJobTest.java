package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v109v.jmlb.setting.BankCardManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pay settings (More tab): the bank card row opens the bank cards; the receipt QR codes list the company's pay accounts (C208); a picture picked from the
 * gallery (and cropped) for WeChat becomes its CM24 record, saved and uploaded with the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySettingsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aPickedQrPictureIsSavedForItsPayAccountAndUploaded() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        Setting4PayActivity pay = Robolectric.buildActivity(Setting4PayActivity.class, MainTabsTest.clickMoreItem(main, R.string.label_pay_setting)).setup().get();
        AppStartTest.layOut(pay, 1920);
        AppStartTest.tap(pay.findViewById(R.id.layoutBankCard));
        assertEquals(BankCardManagerActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        pay.findViewById(R.id.btnReceiptQrCode).performClick();
        Setting4ReceiptQrCodeActivity qr = Robolectric.buildActivity(Setting4ReceiptQrCodeActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
        ListView accounts = qr.findViewById(R.id.listView);
        assertEquals(2, accounts.getAdapter().getCount());
        android.view.View wechat = CustomerJobs.drawnRow(qr.getWindow(), accounts, 0);
        assertEquals("微信", ((TextView) wechat.findViewById(R.id.name)).getText().toString());

        // Tap the picture, choose "pick" (the second option: there is no picture to view yet).
        assertTrue(wechat.findViewById(R.id.image).isShown());
        wechat.findViewById(R.id.image).performClick();
        CustomerJobs.pump(300);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        CustomerJobs.tapDrawnRow(options.getWindow(), options.findViewById(android.R.id.list), 1);
        CustomerJobs.pump(300);
        if (options.isShowing() && options.getButton(DialogInterface.BUTTON_POSITIVE) != null) options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(300);

        // The gallery returns a picture; the crop app crops it in place.
        ShadowActivity.IntentForResult gallery = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(qr).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(qr).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        CustomerJobs.pump(300);

        String person = "02b79dcd-904a-529f-acb5-3dadc8403bb0";
        String url = DBHelper.getStringByArgs("SELECT URLText FROM CM24_PersonPayType WHERE PersonID = ?1 AND C208Key = '01'", person);
        assertTrue(url, url != null && !url.isEmpty());
        CustomerJobs.runServices(3000);
        List<Map<String, String>> uploaded = AppStartTest.server().getUploadedRows("CM24_PersonPayType");
        assertTrue(!uploaded.isEmpty());
        for (Map<String, String> row : uploaded) {
            assertEquals("01", row.get("C208Key"));
            assertEquals(person, row.get("PersonID"));
            assertEquals(url, row.get("URLText"));
        }
    }
}
