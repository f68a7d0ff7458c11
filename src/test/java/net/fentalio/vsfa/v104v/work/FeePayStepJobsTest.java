package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v113v.fee.lh.FeeFragment;
import net.fentalio.vsfa.v113v.fee.lh.FeePayAddActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** Fee payout on the visit's fee step (fee mode LH, C461): the audited agreement's payout with a photo is saved (MS311) and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FeePayStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static BackendServer server() throws Exception {
        return AppStartTest.server();
    }

    @Test
    public void theAgreementsPayoutWithAPhotoIsSavedAndUploaded() throws Exception {
        Map<String, String> mode = new LinkedHashMap<>();
        mode.put("TID", "0989efd1-4051-5f50-9034-a24591653b97");
        mode.put("LesseeCMKey", "C461");
        mode.put("LesseeCMValue", "LH");
        mode.put("Belong", "1");
        mode.put("IsDelete", "0");
        server().putRow("CM01_LesseeCM", mode);

        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, FeeFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        pump(1500);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == FeeFragment.class) page = f.getView();
        ListView agreements = page.findViewById(android.R.id.list);
        // FY0001 is audited (02): its row offers the payout
        int row = -1;
        for (int i = 0; i < agreements.getAdapter().getCount(); i++) {
            if ("FY0001".equals(((net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity) agreements.getAdapter().getItem(i)).getFeeNumber())) row = i;
        }
        String feeId = ((net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity) agreements.getAdapter().getItem(row)).getTID();
        AppStartTest.layOut(work, 1920);
        View item = AppStartTest.drawnRow(agreements, row);
        assertTrue(item.findViewById(R.id.btnFeeChange).isShown());
        item.findViewById(R.id.btnFeeChange).performClick();
        Activity pay = FeeManagerListActivityTest.startNext(work);
        assertTrue(pay instanceof FeePayAddActivity);

        // no photo: refused
        pay.findViewById(R.id.btnRight).performClick();
        pump(300);
        assertEquals(0, count("SELECT COUNT(*) FROM MS311_FeePlayApply"));

        AppStartTest.layOut(pay, 1920);
        AppStartTest.tapDrawnRow((GridView) pay.findViewById(R.id.gridView1), 0);
        pump(500);
        Intent panel = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = VSfaConfig.getImageSDFile("feepay1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(pay).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);

        pay.findViewById(R.id.btnRight).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !pay.isFinishing(); i++) pump(200);
        assertTrue(pay.isFinishing());
        String applyId = String.valueOf(DBHelper.getScalarByArgs("SELECT FeePlayApplyID FROM TS132_FeePlayApplyFeeID WHERE FeeAgreementID = ?", feeId));
        assertEquals(1, count("SELECT COUNT(*) FROM TS133_FeePlayApplyPic WHERE FeePlayApplyID = ?", applyId));

        runServices(5000);
        List<Map<String, String>> sent = server().getUploadedRows("MS311_FeePlayApply");
        assertTrue(sent.stream().anyMatch(r -> applyId.equalsIgnoreCase(r.get("TID"))));
        List<Map<String, String>> pics = server().getUploadedRows("TS133_FeePlayApplyPic");
        // one photo row, sent once
        assertEquals(1, pics.size());
        assertNotNull(server().getUploadedFile(pics.get(0).get("PhotoURL")));
    }

    /** Like CustomerJobs.runServices; a service asked for by action only (no component) is not the app's: skipped. */
    static void runServices(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            pump(100);
            for (Intent service; (service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service.getComponent() == null) continue; // e.g. the scanner service (action QR_SCANER)
                AppStartTest.startService(service);
            }
        }
    }

    static int count(String sql, String... args) {
        return Integer.parseInt(String.valueOf(DBHelper.getScalarByArgs(sql, args)));
    }
}
