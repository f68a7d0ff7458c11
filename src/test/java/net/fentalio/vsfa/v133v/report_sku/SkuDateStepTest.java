package net.fentalio.vsfa.v133v.report_sku;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v031v.worktemplate.StepJobs;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The template's SKU date step (日期采集, Freshness): a product picked, its lot given a manufacture date and counted twice with the plus button; the report (MS546) and its line (TS339) are saved with the visit and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class SkuDateStepTest extends StepJobs {
    @Test
    public void aDatedCountIsSavedWithTheVisit() throws Exception {
        WorkStepManagerActivity work = openPickCustomerVisit();
        ReportSkuDateFragment step = showStep(work, ReportSkuDateFragment.class);
        AppStartTest.layOut(work, 1920);
        AppStartTest.onScreen(step.getView().findViewById(R.id.btnAddProduct)).performClick();
        pump(1000);
        Intent pick = shadowOf(work).peekNextStartedActivityForResult().intent;
        assertEquals(ReportSkuDateSelectProductActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<ReportSkuDateSelectProductActivity> picker = Robolectric.buildActivity(ReportSkuDateSelectProductActivity.class, pick).setup();
        // The picker lays out its list once its product model has loaded (slower on a busy machine).
        for (int i = 0; i < 30 && picker.get().findViewById(R.id.lv_product) == null; i++) pump(500);
        pump(1500);
        AppStartTest.layOut(picker.get(), 1920);
        ListView products = picker.get().findViewById(R.id.lv_product);
        assertTrue(products.getAdapter().getCount() > 0);
        AppStartTest.drawnRow(products, 0).performClick();
        picker.get().findViewById(R.id.btnSave).performClick();
        pump(500);
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        shadowOf(work).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        pump(1000);

        // Rows, as the list draws them: the product, its stock status (normal) with its photo cells, its lot without a date yet.
        AppStartTest.layOut(work, 1920);
        RecyclerListView tree = step.getView().findViewById(android.R.id.list);
        assertEquals(3, tree.getChildCount());
        assertTrue(((GridView) tree.getChildAt(1).findViewById(R.id.gridView1)).getAdapter().getCount() > 0);
        AppStartTest.onScreen(tree.getChildAt(2).findViewById(R.id.tvLot)).performClick();
        pump(500);
        AlertDialog picked = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) picked.findViewById(R.id.datePicker1)).updateDate(2026, 10, 1);
        picked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(500);
        AppStartTest.layOut(work, 1920);
        View unit = tree.getChildAt(2).findViewById(R.id.layoutProductUnit0);
        AppStartTest.onScreen(unit.findViewById(R.id.ivCounterPlus)).performClick();
        AppStartTest.onScreen(unit.findViewById(R.id.ivCounterPlus)).performClick();
        pump(500);

        String visit = finishVisit(work);
        String line = RandomUtils.getFixedUUID(visit, 0);
        assertEquals("2026-11-01|2|01", DBHelper.getStringByArgs("SELECT ManufactureDate || '|' || Count || '|' || StockStatus FROM TS339_ProductFreshnessRecordDetail WHERE ProductFreshnessRecordID = ? AND TID = ?", visit, line));
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", DBHelper.getStringByArgs("SELECT CustomerID FROM MS546_ProductFreshnessRecord WHERE TID = ?", visit));
        assertTrue(uploadedRow("TS339_ProductFreshnessRecordDetail", line));
    }
}
