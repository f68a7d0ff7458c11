package net.fentalio.vsfa.v125v.youjiangpaifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v113v.fee.FeeManagerListActivityTest;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Prize distribution (W:JMLYPYJPF, zhangsan): a store near the user, its range, prize counts and photos applied for; the application is listed pending and its detail shows them; once approved, its execution photos and rate are taken. */
@RunWith(RobolectricTestRunner.class)
public class YouJiangPaiFaListActivityTest {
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

    /** The photo grid's empty cell, as drawn, opens the photo panel, which opens the camera at once; the photo taken goes back to the grid. */
    private static void takePhoto(FragmentActivity screen, int fragment) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        AppStartTest.layOut(screen, 1920);
        GridView grid = screen.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.gridView1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        pump(500);
        Intent panelIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        PhotoPanelActivity panel = Robolectric.buildActivity(PhotoPanelActivity.class, panelIntent).setup().get();
        pump(500);
        Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
        Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        for (int i = 0; i < 50 && ((net.fentalio.opencamera.MainExActivity) camera).getPhotoCountHadTaked() == 0; i++) pump(200);
        camera.findViewById(R.id.btnBack).performClick();
        pump(300);
        shadowOf(panel).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        pump(1000);
        shadowOf(screen).receiveResult(panelIntent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        pump(500);
        assertEquals(1, ((PhotoTakerGridViewFragment) screen.getSupportFragmentManager().findFragmentById(fragment)).getTakedPhotoList().size());
    }

    /** The execution list's button opens the execution screen of its mode (1 and 2: the photo grid of the same id). */
    private static FragmentActivity openExecution(Activity executions, int button) throws Exception {
        executions.findViewById(button).performClick();
        FragmentActivity exe = (FragmentActivity) FeeManagerListActivityTest.startNext(executions);
        assertTrue(exe instanceof YouJiangPaiFaExecuteAddActivity);
        return exe;
    }

    /** Saves the execution screen, confirms, and hands its result back to the execution list, as the system would. */
    private static void saveExecution(Activity executions, FragmentActivity exe) throws Exception {
        // As for the form: under Robolectric a screen's finish takes every screen's shared finish-app receiver with it.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(exe);
        exe.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(2000);
        assertTrue(exe.isFinishing());
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(executions);
        shadowOf(executions).receiveResult(exe.getIntent(), shadowOf(exe).getResultCode(), shadowOf(exe).getResultIntent());
        pump(2000);
    }

    /** The list's add button opens the form (GPS on); the store 好又多超市 is picked from those near the user, then the dealer. */
    static Activity openForm(Activity list) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        list.findViewById(R.id.btnRight).performClick();
        Activity add = FeeManagerListActivityTest.startNext(list);
        assertTrue(add instanceof YouJiangPaiFaAddActivity);
        // the store is picked first, from those near the user (a GPS fix that the location service turns into 好又多超市's GCJ-02 point)
        Activity near = FeeManagerListActivityTest.startNext(add);
        assertTrue(near instanceof CustomerListNearbyFromSelectModeActivity);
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
        stores.setSelection(row);
        AppStartTest.layOut(near, 1920);
        AppStartTest.tapDrawnRow(stores, row);
        shadowOf(add).receiveResult(near.getIntent(), shadowOf(near).getResultCode(), shadowOf(near).getResultIntent());
        pump(2000);
        assertEquals("好又多超市", ((TextView) add.findViewById(R.id.txvCustomerName)).getText().toString());

        pick(add, R.id.layoutSelectDealer, "华东食品经销商");
        return add;
    }

    @Test
    public void aDistributionIsAppliedAndListed() throws Exception {
        // GPS is on before the store picker starts locating
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity list = FeeManagerListActivityTest.openWorkTile("zhangsan", YouJiangPaiFaListActivity.class);
        Activity add = openForm(list);
        pick(add, R.id.txvCustomerAddress, "门店周边500米");
        ((TextView) add.findViewById(R.id.edtAmount)).setText("300");
        // 20 of the first prize item, typed into its drawn row
        ListView items = add.findViewById(android.R.id.list);
        assertEquals(2, items.getAdapter().getCount());
        AppStartTest.layOut(add, 1920);
        TextView count = items.getChildAt(0).findViewById(R.id.edtCount);
        assertTrue(count.isShown());
        count.setText("20");
        takePhoto((FragmentActivity) add, R.id.btnTakePhoto1);
        takePhoto((FragmentActivity) add, R.id.btnTakePhoto2);

        // As in OrderStepJobsTest: the store picker's finish took the form's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(add);
        add.findViewById(R.id.btnRight).performClick();
        pump(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(2000);
        assertTrue(add.isFinishing());

        Activity again = Robolectric.buildActivity(YouJiangPaiFaListActivity.class, list.getIntent()).setup().get();
        pump(3000);
        ListAdapter rows = ((RecyclerListView) again.findViewById(android.R.id.list)).getListAdapter();
        assertEquals(1, rows.getCount());
        YouJiangPaiFaListModel.ResponseListItem applied = (YouJiangPaiFaListModel.ResponseListItem) rows.getItem(0);
        assertEquals("好又多超市", applied.CustomerName);
        assertEquals("01", applied.Status);

        // The drawn row opens the detail: the store, the prize counts and the two photo grids, read only; no audit yet.
        AppStartTest.layOut(again, 1920);
        ((RecyclerListView) again.findViewById(android.R.id.list)).getChildAt(0).performClick();
        FragmentActivity detail = (FragmentActivity) FeeManagerListActivityTest.startNext(again);
        assertTrue(detail instanceof YouJiangPaiFaDetailActivity);
        AppStartTest.layOut(detail, 1920);
        TextView store = detail.findViewById(R.id.txvCustomerName);
        assertTrue(store.isShown());
        assertEquals("好又多超市", store.getText().toString());
        ListView prizes = detail.findViewById(android.R.id.list);
        assertEquals("20", ((TextView) AppStartTest.drawnRow(prizes, 0).findViewById(R.id.edtCount)).getText().toString());
        for (int grid : new int[]{R.id.btnTakePhoto1, R.id.btnTakePhoto2}) {
            GridView photos = detail.getSupportFragmentManager().findFragmentById(grid).getView().findViewById(R.id.gridView1);
            assertTrue(photos.isShown());
            assertEquals(1, photos.getAdapter().getCount());
        }
        assertFalse(detail.findViewById(R.id.txvFeeStatus).isShown());
        detail.finish();

        // The backend approves it (the app has no approval of prizes): the stand-in's application turns 02 with its audit.
        Map<String, String> approved = new LinkedHashMap<>(AppStartTest.server().getRows("SendReward").get(0));
        approved.put("Status", "02");
        approved.put("StatusText", "已审核");
        approved.put("AuditPersonName", "李四");
        approved.put("AuditDateTime", approved.get("ApplyDateTime"));
        approved.put("Qualified", "合格");
        AppStartTest.server().putRow("SendReward", approved);

        // Opened again, the approved prize offers Execute; its execution list opens empty.
        ((RecyclerListView) again.findViewById(android.R.id.list)).getChildAt(0).performClick();
        detail = (FragmentActivity) FeeManagerListActivityTest.startNext(again);
        AppStartTest.layOut(detail, 1920);
        assertTrue(detail.findViewById(R.id.txvFeeStatus).isShown());
        TextView execute = detail.findViewById(R.id.btnRight);
        assertTrue(execute.isShown());
        execute.performClick();
        Activity executions = FeeManagerListActivityTest.startNext(detail);
        assertTrue(executions instanceof YouJiangPaiFaExecuteListActivity);
        RecyclerListView batches = executions.findViewById(android.R.id.list);
        assertEquals(0, batches.getListAdapter().getCount());

        // The barcode photos, then the activity photos: each taken through its grid's cell and saved, then listed as a batch.
        for (int photos : new int[]{R.id.btnTakePhoto1, R.id.btnTakePhoto2}) {
            FragmentActivity exe = openExecution(executions, photos);
            takePhoto(exe, photos);
            saveExecution(executions, exe);
        }
        AppStartTest.layOut(executions, 1920);
        assertEquals(2, batches.getChildCount());
        assertEquals("派发活动", ((TextView) batches.getChildAt(0).findViewById(R.id.txvType)).getText().toString());
        // The stand-in keeps each batch of the application with its photo.
        List<Map<String, String>> kept = AppStartTest.server().getRows("SendRewardExecute");
        assertEquals(2, kept.size());
        for (Map<String, String> batch : kept) {
            assertEquals(approved.get("TID"), batch.get("SendRewardID"));
            assertEquals("1", batch.get("ExecCount"));
            assertTrue(batch.get("PictureList"), batch.get("PictureList").contains(".jpg"));
        }

        // Finished with the actual distribution rate, the application is executed and the screens close back to the list.
        FragmentActivity finish = openExecution(executions, R.id.btnConfirm);
        AppStartTest.layOut(finish, 1920);
        assertTrue(((TextView) finish.findViewById(R.id.txvRemark)).getText().toString().contains("合格"));
        EditText rate = finish.findViewById(R.id.edtAmount);
        assertTrue(rate.isShown());
        rate.setText("95");
        saveExecution(executions, finish);
        assertTrue(executions.isFinishing());
        assertEquals("03", AppStartTest.server().getRows("SendReward").get(0).get("Status"));
    }
}
