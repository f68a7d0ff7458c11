package net.fentalio.vsfa.v010v.login;

import static net.fentalio.vsfa.AppStartTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/**
 * Promoter registration (menu TGYZC): on the main screen the app syncs the account's data and, with no registration
 * today, opens the form; name, phone and the SMS code checked by the server are saved to MS296 and uploaded. The menu
 * goes into the stand-in's store from this test only, so no other login opens the form.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoterRegistrationJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theFilledFormIsCheckedBySmsSavedAndUploaded() throws Exception {
        BackendServer server = AppStartTest.server();
        String menu = "c3e9a5f1-7b2d-4e64-9f08-1a6d4c8b2e93";
        server.putRow("SMS07_SystemMenu", row("TID", menu, "MenuName", "推广员注册", "MenuNameKey", "menu.TGYZC", "MenuUrl", "TGYZC",
                "ModuleNumber", "C022", "OrderIndex", "191", "IsEnabled", "1", "IsDelete", "0"));
        server.putRow("SMS28_TemplateMenu", row("TID", "5d2b8f46-9c1e-4a73-b6e0-2f7c3a9d1b54", "TemplateID", "d75d7a91-2523-55ea-828a-943a8f3d85d5",
                "MenuID", menu, "IsEnabled", "1", "IsDelete", "0"));
        server.putRow("SRS25_SystemRole_Rule", row("TID", "8e4a1c73-6f2b-4d95-a3c7-0b9e5d2f8a16", "SystemRoleID", "ec72c33a-eabc-54bc-bafb-d1d6efb6992d",
                "MenuID", menu, "IsDelete", "0"));

        // The main screen opens the form after the account's sync.
        RegisterForTGBActivity form = (RegisterForTGBActivity) AppStartTest.runFromLauncherUntil(RegisterForTGBActivity.class, "zhangsan", "123456");
        ((TextView) form.findViewById(R.id.edtName)).setText("王小明");
        ((TextView) form.findViewById(R.id.edtPhone)).setText("13912345678");
        form.findViewById(R.id.btnSendVerifyCode).performClick();
        CustomerJobs.pump(1000);
        assertTrue(!form.findViewById(R.id.btnSendVerifyCode).isEnabled());
        String sent = server.getSentSmsCode("13912345678");
        ((RadioButton) form.findViewById(R.id.btn0)).performClick();

        // A wrong code is refused by the server: nothing is saved and the form stays.
        ((TextView) form.findViewById(R.id.edtMobileValidate)).setText(sent.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.btnSave).performClick();
        CustomerJobs.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerJobs.pump(2000);
        assertTrue(!form.isFinishing());
        assertEquals("0", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS296_PromotionsPersonInfo"));

        // The code the phone received is accepted.
        ((TextView) form.findViewById(R.id.edtMobileValidate)).setText(sent);
        form.findViewById(R.id.btnSave).performClick();
        CustomerJobs.pump(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !form.isFinishing(); i++) CustomerJobs.pump(100);
        assertTrue(form.isFinishing());

        String account = "2acd7c33-f812-548a-b532-2e8a8b89a10c";
        assertEquals("13912345678", DBHelper.getStringByArgs("SELECT PersonPhone FROM MS296_PromotionsPersonInfo WHERE AccountID = ?1", account));
        CustomerJobs.runServices(3000);
        List<Map<String, String>> uploaded = server.getUploadedRows("MS296_PromotionsPersonInfo");
        assertTrue(!uploaded.isEmpty());
        for (Map<String, String> r : uploaded) {
            assertEquals("王小明", r.get("PersonName"));
            assertEquals("13912345678", r.get("PersonPhone"));
            assertEquals("7784c79a-dea7-4562-8885-9845e8828212", r.get("PromoterType"));
        }
    }
}
