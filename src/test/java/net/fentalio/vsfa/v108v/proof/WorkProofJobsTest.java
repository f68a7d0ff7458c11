package net.fentalio.vsfa.v108v.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v101v.attendance.AttendanceJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rule-based proof (W:GZJZ01 > a rule tile): located, a photo from the photo panel, confirmed; the MS135 record is saved and
 * uploaded. The vehicle proof (W:GZJZ02_CL) opens the vehicle rule of the salesman's role: located with no error box, a tricycle,
 * a photo, saved and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkProofJobsTest extends AttendanceJobs {
    @Test
    public void aRuleProofWithLocationAndPhotoIsSavedAndUploaded() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        Activity main = workTab("zhangsan");
        Activity menu = clickTile(main, WorkProofMenuActivity.class);
        idle();
        GridView rules = menu.findViewById(R.id.gridView);
        AppStartTest.layOut(menu, 1920);
        for (int i = 0; i < rules.getAdapter().getCount(); i++)
            if ("陈列举证".equals(((MenuItem) rules.getAdapter().getItem(i)).Name)) AppStartTest.tapDrawnRow(rules, i);
        WorkProofInActivity proof = (WorkProofInActivity) follow(menu);
        gpsFixes(() -> proof.mCurrentLocation != null);
        // The empty cell opens the photo panel; it hands back one photo.
        GridView photos = proof.findViewById(R.id.gridView);
        AppStartTest.layOut(proof, 1920);
        AppStartTest.tapDrawnRow(photos, 0);
        idle();
        Intent panel = shadowOf(proof).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFile("proof.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(proof).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        idle();
        proof.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String tid = DBHelper.getString("SELECT TID FROM MS135_ClockOutRecord");
        assertEquals("1", DBHelper.getStringByArgs("SELECT COUNT(*) FROM TS51_ClockOutPic WHERE ClockOutID = ?", tid));
        assertTrue(uploaded("MS135_ClockOutRecord", tid));
        Activity review = follow(proof);
        assertTrue(review instanceof WorkProofReViewActivity);
        // Back from the review and the proof menu to the Work tab.
        review.onBackPressed();
        menu.onBackPressed();

        GridView tiles = main.findViewById(R.id.gridView1);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if ("车辆举证".equals(((MenuItem) tiles.getAdapter().getItem(i)).Name)) {
                tiles.setSelection(i);
                AppStartTest.layOut(main, 1920);
                AppStartTest.tapDrawnRow(tiles, i);
            }
        }
        WorkProofIn4VehicleActivity vehicle = (WorkProofIn4VehicleActivity) follow(follow(main));
        gpsFixes(() -> vehicle.mCurrentLocation != null);
        // The fix's level-4 region is asked of the server (BaseData.StateRegion.CreateNode) with no error box (P1155).
        for (int i = 0; i < 20 && AppStartTest.topWindow() != vehicle.getWindow().getDecorView(); i++) idle();
        assertEquals(vehicle.getWindow().getDecorView(), AppStartTest.topWindow());
        AppStartTest.layOut(vehicle, 1920);
        AppStartTest.tap(vehicle.findViewById(R.id.chkIsSanLunChe));
        takePhotoThroughThePanel(vehicle, vehicle.findViewById(R.id.gridView));
        vehicle.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String record = DBHelper.getString("SELECT TID FROM MS135_ClockOutRecord WHERE Remark LIKE '三轮车%'");
        assertTrue(uploaded("MS135_ClockOutRecord", record));
    }
}
