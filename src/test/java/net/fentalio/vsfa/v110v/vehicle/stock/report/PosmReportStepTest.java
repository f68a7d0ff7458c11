package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template's POSM step (物料上报, ReportWuLiao): a POSM item (product type 05) found by name, counted to 2 and photographed; its report line (TS347) and photo (TS351) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PosmReportStepTest extends StepJobs {
    @Test
    public void aReportedPosmIsSavedWithTheVisit() throws Exception {
        Map<String, String> posm = new LinkedHashMap<>();
        String sku = "8e2f4a61-3b7c-5d90-a1e2-f3a4b5c6d7e8";
        posm.put("TID", sku);
        posm.put("SKU", sku);
        posm.put("ProductName", "冰柜贴");
        posm.put("SKUName", "冰柜贴");
        posm.put("ProductNumber", "W001");
        posm.put("ProductUnit", "张");
        posm.put("ProductUnitID", "1");
        posm.put("StandardPrice", "0");
        posm.put("ProductCategoryKey", "1");
        posm.put("ProductBelongKey", "1");
        posm.put("ProductTypeKey", "05");
        posm.put("IsEnabled", "1");
        posm.put("IsDelete", "0");
        sServer.putRow("MS06_Product", posm);
        WorkStepManagerActivity work = openPickCustomerVisit();
        ReportWuLiaoFragment2 step = showStep(work, ReportWuLiaoFragment2.class);
        ((EditText) step.getView().findViewById(R.id.edSearch)).setText("冰柜");
        pump(1500);
        ListView found = step.getView().findViewById(R.id.lvSearchResult);
        assertEquals(1, found.getAdapter().getCount());
        AppStartTest.layOut(work, 1920);
        AppStartTest.tapDrawnRow(found, 0);
        pump(1000);
        RecyclerListView rows = step.getView().findViewById(R.id.rvReportProductList);
        for (int i = 0; i < 2; i++) {
            AppStartTest.layOut(work, 1920);
            View plus = rows.getChildAt(0).findViewById(R.id.layoutProductUnit0).findViewById(R.id.ivCounterPlus);
            assertTrue(plus.isShown() && plus.getWidth() > 0 && plus.getHeight() > 0);
            plus.performClick();
            pump(1000);
        }
        AppStartTest.layOut(work, 1920);
        // the row wraps its content, leaving room under it for the next item's row
        assertTrue(rows.getChildAt(0).getBottom() < rows.getHeight());
        PhotoTakerNoScrollGridView photos = rows.getChildAt(0).findViewById(R.id.photo_taker);
        assertTrue(photos.isShown());
        photos.performTakePhoto();
        pump(500);
        Intent panel = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFile("posm.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(work).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);

        String visit = finishVisit(work);
        String line = net.fentalio.framework.utils.RandomUtils.getFixedUUID(visit, 0);
        assertEquals(sku + "|2", DBHelper.getStringByArgs("SELECT ProductID || '|' || Count FROM TS347_CusProductRptDtl WHERE TID = ?", line));
        assertEquals("1", DBHelper.getString("SELECT COUNT(*) FROM TS351_CusProductRptPhotoDtl"));
        assertTrue(uploadedRow("TS347_CusProductRptDtl", line));
    }
}
