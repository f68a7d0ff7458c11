package net.fentalio.vsfa.v122v.account.add;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import java.io.FileOutputStream;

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

/** Staff account application (W:ZHSQ): the ID card photo is read by the OCR service the lessee settings name. */
@RunWith(RobolectricTestRunner.class)
public class AccountAddOcrTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** A card as the OCR stand-in reads it: one dark bar per digit on white, grey = digit x 20 (X = 200). */
    public static void drawCard(String path, String digits) throws Exception {
        Bitmap card = Bitmap.createBitmap(40 + digits.length() * 40, 240, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        for (int i = 0; i < digits.length(); i++) {
            int grey = digits.charAt(i) == 'X' ? 200 : (digits.charAt(i) - '0') * 20;
            int[] bar = new int[20 * 120];
            java.util.Arrays.fill(bar, Color.rgb(grey, grey, grey));
            card.setPixels(bar, 0, 20, 20 + i * 40, 60, 20, 120);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            card.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void theIdCardPhotoFillsTheIdNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", AccountAddListActivity.class);
        // The company's setting BaiduOcrApiUrl4Aip names the OCR host: the stand-in itself.

        list.findViewById(R.id.btnRight).performClick();
        AccountAddActivity add = (AccountAddActivity) FeeManagerListActivityTest.startNext(list);
        add.findViewById(R.id.btnTakePhoto1).performClick();
        pump(500);
        Intent cameraIntent = shadowOf(add).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        pump(500);
        Intent result = shadowOf(camera).getResultIntent();
        drawCard(OpenCameraStartHelper.getTakedPhotoFilePathList(result).get(0), "11010519491231002X");
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, result);
        pump(3000);

        assertEquals("11010519491231002X", ((TextView) add.findViewById(R.id.edtIdCardNumber)).getText().toString());
    }
}
