package net.fentalio.vsfa.v119v.competing;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The template's competitor step (竞品采集, step 26): a brand (C269) picked, the stock counted with the circle buttons and a proof photo taken; the record (MS302) and its photo (TS128) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class CompetitorProductStepTest extends StepJobs {
    @Test
    public void theCollectedCompetitorIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        CompetingProductCollectFragment step = showStep(work, CompetingProductCollectFragment.class);
        ListView tree = step.getView().findViewById(android.R.id.list);
        // Brands from C269: 统一 picked; stock: +200 then +100; photo: the add cell opens the photo panel.
        // each on the drawn rows of a phone's screen
        AppStartTest.layOut(work, 1920);
        GridView brands = AppStartTest.drawnRow(tree, 0).findViewById(android.R.id.list);
        assertEquals(2, brands.getAdapter().getCount());
        AppStartTest.tapDrawnRow(brands, 1);
        AppStartTest.layOut(work, 1920);
        GridView circles = AppStartTest.drawnRow(tree, 1).findViewById(android.R.id.list);
        AppStartTest.tapDrawnRow(circles, 2);
        AppStartTest.layOut(work, 1920);
        AppStartTest.tapDrawnRow(circles, 1);
        AppStartTest.layOut(work, 1920);
        GridView photos = AppStartTest.drawnRow(tree, 2).findViewById(android.R.id.list);
        AppStartTest.tapDrawnRow(photos, 0);
        pump(500);
        Intent panel = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFile("competitor.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(work).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);

        String visit = finishVisit(work);
        String record = RandomUtils.getFixedUUID(visit, 0);
        assertEquals("统一|300|2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CompetingProduct || '|' || StockCount || '|' || CustomerID FROM MS302_CompetingProductCus WHERE WorkRecordID = ? AND TID = ?", visit, record));
        assertEquals("1", DBHelper.getStringByArgs("SELECT COUNT(*) FROM TS128_CompetingProductCusPic WHERE CompetingProductCusID = ?", record));
        assertTrue(uploadedRow("MS302_CompetingProductCus", record));
    }
}
