package net.fentalio.vsfa.v101v.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioButton;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The attendance jobs, from the Work tab's attendance tile (KQ01-KQ06) as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Logs in as the user and taps the Work tab's tile that opens the class; returns the screen it opens. */
    public static Activity openWorkTile(String user, Class<?> screen) throws Exception {
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, user, "123456");
        ((RadioButton) main.findViewById(R.id.rbtnWork)).performClick();
        idle();
        return clickTile(main, screen);
    }

    /** Taps the grid cell (MenuItem) whose ClassType is the class, then follows what it starts. */
    public static Activity clickTile(Activity host, Class<?> screen) throws Exception {
        GridView grid = findGrid(host.getWindow().getDecorView(), screen);
        assertNotNull("no tile for " + screen.getSimpleName(), grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) grid.performItemClick(null, i, i);
        }
        return follow(host);
    }

    private static GridView findGrid(View view, Class<?> screen) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null) {
            for (int i = 0; i < ((GridView) view).getAdapter().getCount(); i++) {
                Object item = ((GridView) view).getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).ClassType == screen) return (GridView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i), screen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the services started meanwhile and builds the next activity started (answering question boxes). */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            idle();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            }
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                android.widget.Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
            }
        }
        throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
    }

    static int count(String sql, Object... args) {
        return Integer.parseInt(String.valueOf(DBHelper.getScalar(sql, args)));
    }

    /** GPS on and a fix every second, as the device gives it while the screen locates. */
    static void gpsFixes() throws InterruptedException {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.25);
            fix.setLongitude(120.16);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void clockInWithLocationAndPhotoIsSavedAndQueued() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        Activity list = clickTile(menu, SignInListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        SignInActivity signIn = (SignInActivity) follow(list);
        gpsFixes();
        assertTrue(signIn.isLocateSucceed);

        net.fentalio.vsfa.v004v.camera.PhotoPanelArgs args = new net.fentalio.vsfa.v004v.camera.PhotoPanelArgs();
        args.PhotoList = new java.util.ArrayList<>(java.util.Collections.singletonList(
                new net.fentalio.vsfa.v004v.camera.PhotoPanelEntity(net.fentalio.vsfa.v001v.common.VSfaConfig.getImageSDFolderPath() + "Pictures/in.jpg", "2024-01-01 08:00:00 000")));
        signIn.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        signIn.findViewById(R.id.btnRight).performClick();
        idle();

        assertEquals(1, count("SELECT COUNT(*) FROM MS16_Attendance WHERE AttendanceType = '0' AND LNG <> 'null'"));
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance", new Object[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM TS05_BLLPic WHERE FKID = ?1 AND PhotoType = 'SignIn'", tid));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_task_id = ?1 AND f_table_name = 'MS16_Attendance'", tid));
        assertTrue(follow(signIn) instanceof SignInReViewActivity);
    }

    @Test
    public void clockOutWithoutASignInAddsTheMissingSignInAndShowsTodaysRecord() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        SignOutActivity signOut = (SignOutActivity) clickTile(menu, SignOutActivity.class);
        gpsFixes();
        signOut.findViewById(R.id.btnRight).performClick();
        idle();

        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '1'", new Object[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM MS16_Attendance WHERE AttendanceType = '0' AND TID = (SELECT SignInID FROM MS16_Attendance WHERE TID = ?1)", tid));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_task_id = ?1 AND f_table_name = 'MS16_Attendance'", tid));
        assertTrue(follow(signOut) instanceof SignOutReViewActivity);
        // Back on the sub-menu, the clock-out tile now opens today's record.
        boolean review = false;
        for (MenuItem item : ((AttendanceMenuActivity) menu).getMenuItems()) review |= item.ClassType == SignOutReViewActivity.class;
        assertTrue(review);
    }

    /** Opens the list's form with its right button, picks the first type, ends a day after the start, writes a remark, saves. */
    static Activity applyFromList(Class<?> listClass) throws Exception {
        Activity list = clickTile(openWorkTile("zhangsan", AttendanceMenuActivity.class), listClass);
        list.findViewById(R.id.btnRight).performClick();
        Activity form = follow(list);
        form.findViewById(R.id.llabsence).performClick();
        idle();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        String start = ((TextView) form.findViewById(R.id.tv_startdate)).getText().toString();
        java.util.Calendar end = net.fentalio.framework.utils.DateTimeUtils.parseAsCalendar("yyyy-MM-dd HH:mm", start);
        end.add(java.util.Calendar.DAY_OF_MONTH, 1);
        ((TextView) form.findViewById(R.id.tv_endDate)).setText(net.fentalio.framework.utils.DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm", end));
        ((TextView) form.findViewById(R.id.edtMark)).setText("family");
        form.findViewById(R.id.btnRight).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        return form;
    }

    @Test
    public void personalLeaveIsSavedPendingAndQueued() throws Exception {
        applyFromList(ApplyForLeaveOnPersonalListActivity.class);
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS17_VacationRecord WHERE ApprovalStatus = '0' AND Remark = 'family'", new Object[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_task_id = ?1 AND f_table_name = 'MS17_VacationRecord'", tid));
    }

    @Test
    public void businessTripIsSavedAndQueued() throws Exception {
        applyFromList(ApplyForLeaveOnBusinessListActivity.class);
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS18_OfficeRecord WHERE Remark = 'family'", new Object[0]));
        assertEquals(1, count("SELECT COUNT(*) FROM t_sync_task_record_detail WHERE f_task_id = ?1 AND f_table_name = 'MS18_OfficeRecord'", tid));
    }
}
