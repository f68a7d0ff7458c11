package net.fentalio.vsfa.v122v.account.add;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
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
        // The company's settings name the OCR host (the stand-in) and switch off the card issuer's online bank-name lookup (an outside host).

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
