package net.fentalio.vsfa.v121v.ai;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** 陈列AI拜访 with the shelf photo item in group mode (the company's item setting EnableShelfGroupMode, the stitch camera on, no pre-upload camera): the AI button opens the group preview, whose new group takes its photos through the photo panel. */
@RunWith(RobolectricTestRunner.class)
public class ShelfGroupModeJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("MS50_CPRItem", AppStartTest.row("TID", "95c49531-41a7-5e1a-836d-a96bf1d617bd", "CPRItemName", "货架照片", "ControlTypeKey", "4", "IsDelete", "0",
                "ItemData", "{\"EnableAI\":true,\"AiOcrType\":6,\"EnableShelfGroupMode\":true}", "IsEnabled", "1", "IsRequired", "0", "IsCapture", "1", "PhotoTypeKey", "09", "Review", "0"));
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "6b260ca2-2d86-5a03-adeb-a9cae955d56d", "LesseeCMKey", "isEnableStartAiOcrCamera4AutoScore", "LesseeCMValue", "0", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aGroupWhosePhotoIsNotRecognisedIsShownBeforeSaving() throws Exception {
        WorkStepManagerActivity work = ShelfAiJobsTest.openShelfCheck("TakePhotoIsUseBaiduCameraPhotomosaic", "1");
        ListView tree = ShelfAiJobsTest.tree(work);
        AppStartTest.layOut(work, 1920);
        View photoRow = null;
        for (int i = 0; photoRow == null && i < tree.getChildCount(); i++) {
            View row = AppStartTest.drawnRow(tree, tree.getFirstVisiblePosition() + i);
            if (ShelfAiJobsTest.find(row, GridView.class) != null) photoRow = row;
        }
        // The AI button beside the photos opens the group preview, which starts the first group with the photo panel's camera.
        AppStartTest.tap(photoRow.findViewById(R.id.btnTakePhoto));
        pump(500);
        Activity preview = ShelfAiJobsTest.next(work);
        assertEquals(AI_OCR_ResultPreview4GroupModeActivity.class, preview.getClass());
        for (int i = 0; i < 50 && shadowOf(preview).peekNextStartedActivity() == null; i++) pump(100);
        Intent panelIntent = shadowOf(preview).peekNextStartedActivity();
        Activity panel = ShelfAiJobsTest.next(preview);
        Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        AppStartTest.layOut(camera, 1920);
        AppStartTest.tap(camera.findViewById(R.id.take_photo));
        pump(500);
        // One photo, then the camera's done button.
        AppStartTest.layOut(camera, 1920);
        AppStartTest.tap(camera.findViewById(R.id.btnBack));
        pump(500);
        // What the camera saved shows a shelf with nothing on it the recognition can tell apart (narrow stripes), drawn over its file as AccountAddOcrTest draws its card.
        Intent taken = shadowOf(camera).getResultIntent();
        Bitmap stripes = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(Color.WHITE);
        for (int x = 0; x < 400; x += 8) {
            int[] band = new int[4 * 300];
            java.util.Arrays.fill(band, Color.BLACK);
            stripes.setPixels(band, 0, 4, x, 0, 4, 300);
        }
        try (FileOutputStream out = new FileOutputStream(OpenCameraStartHelper.getTakedPhotoFilePathList(taken).get(0))) {
            stripes.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(panel).receiveResult(cameraIntent, Activity.RESULT_OK, taken);
        pump(500);
        shadowOf(preview).receiveResult(panelIntent, shadowOf(panel).getResultCode(), ShelfAiJobsTest.parcelled(shadowOf(panel).getResultIntent()));
        // The groups are recognised behind a progress box.
        pump(500);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) pump(100);

        // As in ShelfAiJobsTest: the camera's and panel's finish took the host's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(preview);
        // OK with a group whose photo gave no result: the box names the photo and the preview stays open.
        AppStartTest.layOut(preview, 1920);
        AppStartTest.tap(preview.findViewById(R.id.btnBack));
        pump(500);
        assertFalse(preview.isFinishing());
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        String message = ((TextView) box.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("第1组第1张照片:") && message.contains(preview.getString(R.string.info_ai_ocr_no_result)));
    }
}
