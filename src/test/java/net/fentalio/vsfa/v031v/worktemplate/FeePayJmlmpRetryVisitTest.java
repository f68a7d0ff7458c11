package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fee payout in fee mode JMLMP, as in FeePayJmlmpVisitTest, whose photo is gone from the card when it is saved: the save
 * fails and leaves no payout behind, so once the photo is back the same payout saves and uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class FeePayJmlmpRetryVisitTest extends TemplateJobs {
    @Test
    public void aPayoutWhoseSaveFailedSavesOnRetry() throws Exception {
        AppStartTest.tap(FeePayJmlmpVisitTest.payButton("JMLMP", FeeFragment.class));
        pump(500);
        FeePayActivity payout = (FeePayActivity) next(FeePayJmlmpVisitTest.sWork);
        pump(1500);
        AppStartTest.layOut(payout, 1920);
        AppStartTest.tapDrawnRow((GridView) payout.findViewById(R.id.gridView1), 0);
        pump(500);
        Intent panel = shadowOf(payout).getNextStartedActivityForResult().intent;
        File photo = VSfaConfig.getImageSDFile("feepay-jmlmp-retry.jpg");
        writePhoto(photo);
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(payout).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);

        assertTrue(photo.delete());
        save(payout);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 50 && (error == null || error instanceof ProgressDialog || !error.isShowing()); i++, pump(200)) error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存出现未知异常", shadowOf(error).getTitle().toString());
        AppStartTest.tap(error.getButton(Dialog.BUTTON_POSITIVE));
        pump(1000);

        // the photo back, the same payout saves once and is uploaded
        writePhoto(photo);
        save(payout);
        for (int i = 0; i < 50 && !payout.isFinishing(); i++) pump(200);
        assertTrue(payout.isFinishing());
        String applyId = DBHelper.getStringByArgs("SELECT FeePlayApplyID FROM TS132_FeePlayApplyFeeID WHERE FeeAgreementID = ?", FeePayJmlmpVisitTest.FY0004);
        assertTrue(uploadedRow("MS311_FeePlayApply", applyId));
    }

    private static void writePhoto(File photo) throws Exception {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void save(FeePayActivity payout) throws Exception {
        AppStartTest.layOut(payout, 1920);
        AppStartTest.tap(payout.findViewById(R.id.btnRight));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
    }
}
