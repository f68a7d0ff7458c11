package net.fentalio.vsfa.v122v.account.add;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Staff account application (W:ZHSQ): the bank card photo is read by the OCR service the lessee settings name. */
@RunWith(RobolectricTestRunner.class)
public class AccountAddBankCardOcrTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theBankCardPhotoFillsTheCardNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", AccountAddListActivity.class);
        int port = AppStartTest.server().getPort();
        // The OCR host is the stand-in; the card issuer's online bank-name lookup (an outside host) is switched off by its lessee setting.
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, LesseeCMKey, LesseeCMValue, Belong, IsDelete, f_server_type) VALUES ('ai-1', 'BaiduOcrApiUrl4Aip', ?, '1', '0', 'MAIN'), ('ai-2', 'com.baidu.ai.ocr.word.API_KEY', 'ak-test', '1', '0', 'MAIN'), ('ai-3', 'DisableAliValidateAndCacheCardInfoCheck', '1', '1', '0', 'MAIN')", "http://127.0.0.1:" + port);
        WhenFullInitSyncThenAutoClearCache.clear();

        list.findViewById(R.id.btnRight).performClick();
        AccountAddActivity add = (AccountAddActivity) FeeManagerListActivityTest.startNext(list);
        add.findViewById(R.id.btnTakePhoto2).performClick();
        pump(500);
        Intent cameraIntent = shadowOf(add).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        Intent result = shadowOf(camera).getResultIntent();
        AccountAddOcrTest.drawCard(OpenCameraStartHelper.getTakedPhotoFilePathList(result).get(0), "6222021234567890");
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, result);
        TextView number = add.findViewById(R.id.edtBankCardNumber);
        for (int i = 0; i < 100 && number.getText().length() == 0; i++) pump(100);

        assertEquals("6222 0212 3456 7890", number.getText().toString());
    }
}
