package net.fentalio.vsfa.v031v.worktemplate;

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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.type02.WorkBySelectRouteListActivity;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeeFragment;
import net.fentalio.vsfa.v113v.fee.jmlmp.FeePayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fee payout in fee mode JMLMP (C461): on a route visit (template 02, whose work type the JMLMP fee step reads) to
 * 家家乐副食店 (the Wednesday route), its agreement in force (FY0004, tables_fee_jml.json) offers the payout, its button
 * reading the payout screen's title; made with a photo, it is saved (MS311, TS132, TS133) and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FeePayJmlmpVisitTest extends TemplateJobs {
    @Test
    public void theRouteVisitsPayoutIsMadeAndUploaded() throws Exception {
        TextView pay = payButton("JMLMP", FeeFragment.class);
        FeePayActivity payout = payAndUpload(pay);
        assertEquals(((TextView) payout.findViewById(R.id.txvTitle)).getText().toString(), pay.getText().toString());
    }

    static WorkStepManagerActivity sWork;

    /** In this fee mode, from the launcher to the route visit of 家家乐副食店, its fee step of this class shown: FY0004's drawn payout button. */
    static TextView payButton(String feeMode, Class<? extends Fragment> step) throws Exception {
        sServer.putRow("CM01_LesseeCM", AppStartTest.row("IsDelete", "0", "TID", "0989efd1-4051-5f50-9034-a24591653b97", "LesseeCMKey", "C461", "LesseeCMValue", feeMode, "Belong", "1"));
        WorkBySelectRouteListActivity routes = (WorkBySelectRouteListActivity) openTemplate("路线拜访");
        pump(2000);
        ListView lv = routes.findViewById(R.id.listview);
        int wednesday = 0;
        while (!"12417d4a-94d1-5072-8c41-3c206aa8a496".equals(((RouteEntity) lv.getAdapter().getItem(wednesday)).getTID())) wednesday++;
        AppStartTest.layOut(routes, 1920);
        AppStartTest.tapDrawnRow(lv, wednesday);
        pump(1000);
        Activity detail = next(routes);
        AppStartTest.layOut(detail, 1920);
        AppStartTest.tap(detail.findViewById(R.id.btnRight));
        pump(2000);
        Activity list = next(detail);
        ListView customers = list.findViewById(R.id.listView);
        int store = 0;
        while (!"家家乐副食店".equals(((net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity) customers.getAdapter().getItem(store)).getCustomerName())) store++;
        AppStartTest.layOut(list, 1920);
        AppStartTest.tapDrawnRow(customers, store);
        pump(1000);
        sWork = (WorkStepManagerActivity) next(list);

        ListView agreements = StepJobs.showStep(sWork, step).getView().findViewById(android.R.id.list);
        pump(1500);
        AppStartTest.layOut(sWork, 1920);
        int row = -1;
        for (int i = 0; i < agreements.getAdapter().getCount(); i++) {
            Object item = agreements.getAdapter().getItem(i);
            if (item instanceof BaseEntity && FY0004.equalsIgnoreCase(((BaseEntity) item).getValue("TID"))) row = i;
        }
        TextView pay = AppStartTest.drawnRow(agreements, row).findViewById(R.id.btnAdd);
        assertTrue(pay.isShown());
        return pay;
    }

    static final String FY0004 = "5d2e8f10-6a4b-5c3d-8e9f-0a1b2c3d4e04";

    /** Taps the payout button and adds this photo (written as a small picture) through the photo panel; returns the payout's screen. */
    static FeePayActivity openWithPhoto(View pay, File photo) throws Exception {
        AppStartTest.tap(pay);
        pump(500);
        FeePayActivity payout = (FeePayActivity) next(sWork);
        pump(1500);
        AppStartTest.layOut(payout, 1920);
        assertEquals("货架陈列", ((android.widget.TextView) payout.findViewById(R.id.txvFeeFlag)).getText().toString());

        AppStartTest.tapDrawnRow((GridView) payout.findViewById(R.id.gridView1), 0);
        pump(500);
        Intent panel = shadowOf(payout).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        writePhoto(photo);
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(payout).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);
        return payout;
    }

    /** Taps save and confirms. */
    static void save(FeePayActivity payout) throws Exception {
        AppStartTest.layOut(payout, 1920);
        AppStartTest.tap(payout.findViewById(R.id.btnRight));
        AppStartTest.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
    }

    static void writePhoto(File photo) throws Exception {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the payout button, adds a photo and saves: the payout is uploaded with its photo; returns its (closed) screen. */
    static FeePayActivity payAndUpload(View pay) throws Exception {
        FeePayActivity payout = openWithPhoto(pay, VSfaConfig.getImageSDFile("feepay-jmlmp.jpg"));
        save(payout);
        for (int i = 0; i < 50 && !payout.isFinishing(); i++) pump(200);
        assertTrue(payout.isFinishing());
        String applyId = DBHelper.getStringByArgs("SELECT FeePlayApplyID FROM TS132_FeePlayApplyFeeID WHERE FeeAgreementID = ?", FY0004);
        assertTrue(uploadedRow("MS311_FeePlayApply", applyId));
        List<Map<String, String>> pics = sServer.getUploadedRows("TS133_FeePlayApplyPic");
        assertEquals(1, pics.size());
        assertNotNull(sServer.getUploadedFile(pics.get(0).get("PhotoURL")));
        return payout;
    }
}
