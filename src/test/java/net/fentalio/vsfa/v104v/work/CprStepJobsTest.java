package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v104v.work.cpr.CprFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The visit's display/KPI check (货架陈列, without AI): a number typed for a KPI item and then two photos taken through the photo item's add cell, all saved with the visit. */
@RunWith(RobolectricTestRunner.class)
public class CprStepJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The KPI row whose title is the given item name, among the list's shown rows. */
    static View row(ViewGroup list, String item) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txvTitle);
            if (title != null && item.equals(title.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(item);
    }

    /** A screen that opens another goes to the background under it as on a device: paused, stopped, its state saved (the same instance, not killed). */
    static void leave(Activity screen) {
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performStop", ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "stop"));
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performSaveInstanceState", ClassParameter.from(Bundle.class, new Bundle()));
    }

    /** Back on top when the opened screen finishes: restarted, handed its result, resumed. */
    static void back(Activity screen, Intent request, Activity opened) {
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performRestart", ClassParameter.from(boolean.class, true));
        shadowOf(screen).receiveResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "resume"));
    }

    @Test
    public void aKpiValueIsSavedWithTheVisit() throws Exception {
        WorkManagerActivity work = VisitJobsTest.openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        int tab = OrderStepJobsTest.tabOf(tabs, CprFragment.class);
        for (int i = 1; i <= tab; i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        OrderStepJobsTest.layout(work);
        View page = null;
        for (Fragment f : work.getSupportFragmentManager().getFragments()) if (f.getClass() == CprFragment.class) page = f.getView();
        ExpandableListView list = page.findViewById(R.id.listView);
        // The object's items open under it.
        list.expandGroup(0);
        pump(300);
        // The count is typed first.
        OrderStepJobsTest.layout(work);
        EditText shelves = row(list, "排面数").findViewById(R.id.editText1);
        shelves.requestFocus();
        shelves.setText("6");
        pump(300);
        // Then two photos: each time the photo item's add cell, drawn after the photos taken, opens the photo panel, which opens the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        for (int shot = 0; shot < 2; shot++) {
            OrderStepJobsTest.layout(work);
            GridView cells = row(list, "货架照片").findViewById(R.id.cpr_item_photo_grid_view);
            View add = cells.getChildAt(shot);
            assertTrue("add cell " + shot + " drawn", add != null && add.isShown() && add.getBottom() <= cells.getHeight());
            cells.performItemClick(add, shot, 0);
            pump(500);
            Intent panelIntent = shadowOf(work).getNextStartedActivityForResult().intent;
            leave(work);
            PhotoPanelActivity panel = Robolectric.buildActivity(PhotoPanelActivity.class, panelIntent).setup().get();
            pump(500);
            Intent cameraIntent = shadowOf(panel).getNextStartedActivity();
            leave(panel);
            Activity camera = Robolectric.buildActivity(Class.forName(cameraIntent.getComponent().getClassName()).asSubclass(Activity.class), cameraIntent).setup().get();
            camera.findViewById(R.id.take_photo).performClick();
            for (int i = 0; i < 50 && ((net.fentalio.opencamera.MainExActivity) camera).getPhotoCountHadTaked() == 0; i++) pump(200);
            camera.findViewById(R.id.btnBack).performClick();
            pump(300);
            back(panel, cameraIntent, camera);
            pump(1000);
            back(work, panelIntent, panel);
            pump(500);
        }
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(work);
        OrderStepJobsTest.finishVisit(work);
        // The item's value is saved for this customer and queued for upload with the visit (the photo's save takes a while).
        for (int i = 0; i < 50 && DBHelper.getString("SELECT COUNT(*) FROM TS17_CPRCollectPhoto").equals("0"); i++) pump(200);
        assertEquals("6/本品", DBHelper.getString("SELECT c.ItemValue || '/' || c.Object1Name FROM MS52_CPRCollect c JOIN t_sync_task_record_detail d ON d.f_table_id = c.TID AND d.f_table_name = 'MS52_CPRCollect' WHERE c.CPRItemName = '排面数' AND c.CustomerID = '2aa1117d-50d3-5001-92e2-a9c6358caf2c'"));
        // Both photos are saved with the photo item's record and queued for upload with it.
        assertEquals("2", DBHelper.getString("SELECT COUNT(*) FROM TS17_CPRCollectPhoto p JOIN MS52_CPRCollect c ON c.TID = p.CPRCollectID JOIN t_sync_task_record_detail d ON d.f_table_id = p.TID AND d.f_table_name = 'TS17_CPRCollectPhoto' WHERE c.CPRItemName = '货架照片' AND c.CustomerID = '2aa1117d-50d3-5001-92e2-a9c6358caf2c'"));
    }
}
