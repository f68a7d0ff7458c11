package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.upgrade_level.CustomerLevelUpgradeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template's level-upgrade step (客户升级, step 25): a condition of the next level picked and a proof photo taken; the application (MS288) and its photo (TS123) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LevelUpgradeStepTest extends TemplateJobs {
    @Test
    public void anUpgradeApplicationIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = StepJobs.openPickCustomerVisit();
        CustomerLevelUpgradeFragment step = StepJobs.showStep(work, CustomerLevelUpgradeFragment.class);
        // 好又多超市 is level A: the S level before it offers its two conditions; the second is picked.
        AppStartTest.layOut(work, 1920);
        ViewGroup levels = step.getView().findViewById(android.R.id.list);
        GridView conditions = levels.getChildAt(0).findViewById(R.id.gridView1);
        assertEquals(2, conditions.getAdapter().getCount());
        android.view.View condition = AppStartTest.drawnRow(conditions, 1).findViewById(android.R.id.text1);
        assertTrue(condition.isShown());
        condition.performClick();
        // The photo cell opens the photo panel; it hands back one photo.
        GridView photos = levels.getChildAt(1).findViewById(R.id.gridView1);
        AppStartTest.layOut(work, 1920);
        AppStartTest.tapDrawnRow(photos, 0);
        pump(500);
        Intent panel = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFile("upgrade.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(work).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);

        String visit = finishVisit(work);
        assertEquals("S|专柜陈列|2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerLevelKey || '|' || UpTag || '|' || CustomerID FROM MS288_CusLevelUpRecord WHERE WorkRecordID = ?", visit));
        assertEquals("1", DBHelper.getStringByArgs("SELECT COUNT(*) FROM TS123_CusLevelUpPic WHERE MS288ID = ?", visit));
        assertTrue(uploadedRow("MS288_CusLevelUpRecord", visit));
    }
}
