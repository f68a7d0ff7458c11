package net.fentalio.vsfa.v031v.worktemplate;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Fee payout in fee mode JMLMP, as in FeePayJmlmpVisitTest, whose photo is gone from the card when it is saved: the save
 * fails and leaves no payout behind, so once the photo is back the same payout saves and uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class FeePayJmlmpRetryVisitTest extends TemplateJobs {
    @Test
    public void aPayoutWhoseSaveFailedSavesOnRetry() throws Exception {
        File photo = VSfaConfig.getImageSDFile("feepay-jmlmp-retry.jpg");
        FeePayActivity payout = FeePayJmlmpVisitTest.openWithPhoto(FeePayJmlmpVisitTest.payButton("JMLMP", FeeFragment.class), photo);

        assertTrue(photo.delete());
        FeePayJmlmpVisitTest.save(payout);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 50 && (error == null || error instanceof ProgressDialog || !error.isShowing()); i++, pump(200)) error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存出现未知异常", shadowOf(error).getTitle().toString());
        AppStartTest.tap(error.getButton(Dialog.BUTTON_POSITIVE));
        pump(1000);

        // the photo back, the same payout saves once and is uploaded
        FeePayJmlmpVisitTest.writePhoto(photo);
        FeePayJmlmpVisitTest.save(payout);
        for (int i = 0; i < 50 && !payout.isFinishing(); i++) pump(200);
        assertTrue(payout.isFinishing());
        String applyId = DBHelper.getStringByArgs("SELECT FeePlayApplyID FROM TS132_FeePlayApplyFeeID WHERE FeeAgreementID = ?", FeePayJmlmpVisitTest.FY0004);
        assertTrue(uploadedRow("MS311_FeePlayApply", applyId));
    }
}
