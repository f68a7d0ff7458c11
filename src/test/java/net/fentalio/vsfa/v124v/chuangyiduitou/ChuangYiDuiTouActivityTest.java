package net.fentalio.vsfa.v124v.chuangyiduitou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** Creative display report (W:CYDTTB, zhangsan): a store near the user, its options, photos and fee saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ChuangYiDuiTouActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    private static void pump(long ms) throws InterruptedException {
        for (long i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Taps the field, then the item shown as text in the list dialog it opens. */
    private static void pick(Activity screen, int field, String text) throws Exception {
        AppStartTest.layOut(screen, 1920);
        AppStartTest.tap(screen.findViewById(field));
        pump(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(android.R.id.list);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            KeyValueEntity item = (KeyValueEntity) adapter.getItem(i);
            if (text.equals(item.getKey()) || text.equals(item.getValue())) {
                items.setSelection(i);
                AppStartTest.layOut(dialog.getWindow(), 1920);
                AppStartTest.tapDrawnRow(items, i);
                pump(1000);
                return;
            }
        }
        throw new AssertionError("no " + text + " to pick");
    }

    /** The photo grid's empty cell opens the photo panel; it hands back one photo. */
    private static void takePhoto(FragmentActivity screen, int fragment, String name) throws Exception {
        GridView grid = screen.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.gridView1);
        AppStartTest.layOut(screen, 1920);
        AppStartTest.tapDrawnRow(grid, 0);
        pump(500);
        Intent panel = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPanelActivity.class.getName(), panel.getComponent().getClassName());
        File photo = VSfaConfig.getImageSDFile(name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(panel);
        args.PhotoList = new ArrayList<>(Collections.singletonList(new PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        shadowOf(screen).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        pump(500);
    }

    @Test
    public void aCreativeDisplayIsSavedAndUploaded() throws Exception {
        // GPS is on before the store picker starts locating
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity report = FeeManagerListActivityTest.openWorkTile("zhangsan", ChuangYiDuiTouActivity.class);
        // the store is picked first, from those near the user (a GPS fix that the location service turns into 好又多超市's GCJ-02 point)
        Activity near = FeeManagerListActivityTest.startNext(report);
        assertTrue(near instanceof ChuangYiDuiTouSelectNearbyCustomerActivity);
        // the locating dialog checks GPS when its window gains focus, as on a device once it shows
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        ListView stores = near.findViewById(R.id.listView);
        for (int i = 0; i < 30 && (stores.getAdapter() == null || stores.getAdapter().getCount() == 0); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(31.23192);
            fix.setLongitude(121.465451);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            pump(1000);
        }
        int row = -1;
        for (int i = 0; i < stores.getAdapter().getCount(); i++) {
            if ("好又多超市".equals(((CustomerEntity) stores.getAdapter().getItem(i)).getCustomerName())) row = i;
        }
        AppStartTest.layOut(near, 1920);
        AppStartTest.tapDrawnRow(stores, row);
        shadowOf(report).receiveResult(near.getIntent(), shadowOf(near).getResultCode(), shadowOf(near).getResultIntent());
        pump(2000);
        assertEquals("好又多超市", ((TextView) report.findViewById(R.id.txvCustomerName)).getText().toString());

        pick(report, R.id.layoutSelectDealer, "华东食品经销商");
        pick(report, R.id.txvCustomerAddress, "商圈主街");
        pick(report, R.id.txvCustomerLevel, "大型超市");
        pick(report, R.id.txvInfo1, "入口主通道");
        pick(report, R.id.txvInfo2, "3平米以上");
        takePhoto((FragmentActivity) report, R.id.btnTakePhoto1, "cydt1.jpg");
        takePhoto((FragmentActivity) report, R.id.btnTakePhoto2, "cydt2.jpg");
        takePhoto((FragmentActivity) report, R.id.btnTakePhoto3, "cydt3.jpg");
        ((TextView) report.findViewById(R.id.edtAmount)).setText("500");
        ((TextView) report.findViewById(R.id.edtRemark)).setText("入口堆成金字塔");

        // As in OrderStepJobsTest: the store picker's finish took the report's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(report);
        report.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(1000);
        assertTrue(report.isFinishing());

        CustomerJobs.runServices(5000);
        BackendServer server = AppStartTest.server();
        // one agreement, sent once
        List<Map<String, String>> fees = server.getUploadedRows("MS343_IdeaFee");
        assertEquals(1, fees.size());
        Map<String, String> fee = fees.get(fees.size() - 1);
        assertEquals("2aa1117d-50d3-5001-92e2-a9c6358caf2c", fee.get("CustomerID").toLowerCase());
        assertEquals("商圈主街", fee.get("CusWZ"));
        assertEquals("3平米以上", fee.get("FeeItemGM"));
        assertEquals(500.0, Double.parseDouble(fee.get("FeeAmount")), 0.001);
        assertEquals("01", fee.get("FeeStatus"));
        assertEquals(3, server.getUploadedRows("TS152_IdeaFeePic").size());
    }
}
