package net.fentalio.vsfa.v110v.vehicle.stock.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockMenuJobsTest;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v121v.ai.ShelfAiJobsTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sell-out report (W: XLTB), with the company's sales date and photo options on: a customer's sold quantity of a product,
 * its sales date and a photo are sent and listed for today, and its detail shows the line, the date and the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesReportJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "5a1e3c70-8d2f-4b6e-9c41-7f0e2d3b5a01", "LesseeCMKey", "EnableSalesReportReportSalesDate", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
        AppStartTest.server().putRow("CM01_LesseeCM", AppStartTest.row("TID", "5a1e3c70-8d2f-4b6e-9c41-7f0e2d3b5a02", "LesseeCMKey", "IsTakePhoto4SalesReport", "LesseeCMValue", "1", "Belong", "1", "IsDelete", "0"));
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The last small-unit counter under v: the use-type row's (the product row above it has one too). */
    private static CounterView smallCounter(View v) {
        CounterView last = v instanceof CounterView && v.getId() == R.id.cvSmallCount ? (CounterView) v : null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CounterView found = smallCounter(((ViewGroup) v).getChildAt(i));
                if (found != null) last = found;
            }
        return last;
    }

    @Test
    public void aSellOutIsReported() throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        Activity list = FeeManagerListActivityTest.openWorkTile(main, SalesReportListActivity.class);
        ListView reports = list.findViewById(android.R.id.list);
        assertEquals(0, reports.getAdapter().getCount());

        list.findViewById(R.id.btnRight).performClick();
        Activity report = FeeManagerListActivityTest.startNext(list);
        Activity pick = FeeManagerListActivityTest.startNext(report);
        ListView customers = pick.findViewById(R.id.listView);
        int i = 0;
        while (!"联华便利店".equals(((CustomerEntity) customers.getAdapter().getItem(i)).getCustomerName())) i++;
        customers.setSelection(i);
        AppStartTest.layOut(pick, 1920);
        AppStartTest.tapDrawnRow(customers, i);
        shadowOf(report).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        StockMenuJobsTest.pump(report);
        assertEquals("联华便利店", ((TextView) report.findViewById(R.id.txvCustomerName)).getText().toString());

        ((TextView) report.findViewById(R.id.edSearch)).setText("酸奶");
        StockMenuJobsTest.pump(report);
        AppStartTest.tapDrawnRow((ListView) report.findViewById(R.id.lvSearchResult), 0);
        StockMenuJobsTest.pump(report);
        // The stock status dialog: normal is checked for a new product.
        Dialog status = ShadowDialog.getLatestDialog();
        status.findViewById(R.id.btnSave).performClick();
        StockMenuJobsTest.pump(report);
        CounterView sold = smallCounter(report.findViewById(R.id.rvReportProductList));
        assertTrue(sold.isShown());
        sold.setCount(8);
        StockMenuJobsTest.pump(report);
        // The sales date: two days back, picked in the date row's picker.
        java.util.Calendar day = net.fentalio.vsfa.v001v.common.VSfaInnerClock.getCurrentCalendar();
        day.add(java.util.Calendar.DAY_OF_MONTH, -2);
        String salesDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        AppStartTest.layOut(report, 1920);
        assertTrue(report.findViewById(R.id.layoutDate).isShown());
        report.findViewById(R.id.layoutDate).performClick();
        StockMenuJobsTest.pump(report);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        StockMenuJobsTest.pump(report);
        assertEquals(salesDate, ((TextView) report.findViewById(R.id.txvDate)).getText().toString());
        // The photo row opens the photo panel; its empty cell opens the camera; back hands the photo to the report.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        report.findViewById(R.id.photo_taker).performClick();
        StockMenuJobsTest.pump(report);
        Intent panelIntent = shadowOf(report).getNextStartedActivityForResult().intent;
        PhotoPanelActivity panel = Robolectric.buildActivity(PhotoPanelActivity.class, panelIntent).setup().get();
        AppStartTest.layOut(panel, 1920);
        GridView cells = panel.findViewById(R.id.gridView);
        cells.performItemClick(cells.getChildAt(cells.getChildCount() - 1), cells.getChildCount() - 1, 0);
        StockMenuJobsTest.pump(panel);
        Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        for (int t = 0; t < 50 && ((net.fentalio.opencamera.MainExActivity) camera).getPhotoCountHadTaked() == 0; t++) StockMenuJobsTest.pump(camera);
        camera.findViewById(R.id.btnBack).performClick();
        StockMenuJobsTest.pump(camera);
        shadowOf(panel).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        StockMenuJobsTest.pump(panel);
        panel.onBackPressed();
        StockMenuJobsTest.pump(panel);
        shadowOf(report).receiveResult(panelIntent, shadowOf(panel).getResultCode(), ShelfAiJobsTest.parcelled(shadowOf(panel).getResultIntent()));
        StockMenuJobsTest.pump(report);
        // As in ChuangYiDuiTouActivityTest: the picker's finish took the report's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(report);
        report.findViewById(R.id.btnRight).performClick();
        StockMenuJobsTest.pump(report);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The photo is uploaded first, then the report is sent.
        for (int t = 0; t < 20 && !report.isFinishing(); t++) StockMenuJobsTest.pump(report);
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // The stand-in keeps the report with the sales date and the uploaded photo's path.
        java.util.List<java.util.Map<String, String>> kept = AppStartTest.server().getRows("StockMgt.ReportStock");
        java.util.Map<String, String> sent = kept.get(kept.size() - 1);
        assertEquals(salesDate, sent.get("SalesDate"));
        String photoUrl = com.google.gson.JsonParser.parseString(sent.get("OrderPics")).getAsJsonArray().get(0).getAsJsonObject().get("PhotoUrl").getAsString();
        assertTrue(photoUrl, photoUrl.endsWith(".jpg"));
        assertNotNull(AppStartTest.server().getUploadedFile(photoUrl));

        shadowOf(list).receiveResult(report.getIntent(), Activity.RESULT_OK, null);
        StockMenuJobsTest.pump(list);
        assertEquals(1, reports.getAdapter().getCount());
        AppStartTest.layOut(list, 1920);
        assertEquals("联华便利店", ((TextView) AppStartTest.drawnRow(reports, 0).findViewById(R.id.txvName)).getText().toString());

        // The drawn row opens the report's detail: the customer, and under the product its use type and the 8 sold.
        AppStartTest.tapDrawnRow(reports, 0);
        Activity detail = FeeManagerListActivityTest.startNext(list);
        assertTrue(detail instanceof SalesReportListDetailActivity);
        AppStartTest.layOut(detail, 1920);
        assertEquals("联华便利店", ((TextView) detail.findViewById(R.id.txvCustomerName)).getText().toString());
        // The sales date and the one photo the user took.
        assertEquals(salesDate, ((TextView) detail.findViewById(R.id.txvDate)).getText().toString());
        assertTrue(detail.findViewById(R.id.txvDate).isShown());
        assertEquals(String.format(detail.getString(R.string.z1002), 1), ((TextView) detail.findViewById(R.id.txvPhotoCount)).getText().toString());
        // Rows: the product with its stock status, its use type, its lot (shown in lot mode only) and its unit.
        ViewGroup lines = detail.findViewById(android.R.id.list);
        assertEquals(4, lines.getChildCount());
        assertEquals("酸奶200g", ((TextView) lines.getChildAt(0).findViewById(R.id.tv_product_name)).getText().toString());
        assertEquals("8", ((TextView) lines.getChildAt(3).findViewById(R.id.tv_big_number)).getText().toString());
        assertEquals("箱", ((TextView) lines.getChildAt(3).findViewById(R.id.tv_big_unit)).getText().toString());
    }
}
