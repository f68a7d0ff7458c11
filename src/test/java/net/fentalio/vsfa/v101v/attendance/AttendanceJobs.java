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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import android.Manifest;
import android.app.Application;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** What the attendance, message, meeting and sync job tests share: the stand-in server, the way from the launcher to a Work tile, and its upload check. */
public abstract class AttendanceJobs {
    public static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
        sServer = AppStartTest.server();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** The app's day so many days from today, in the pattern. */
    public static String day(int offset, String pattern) {
        Calendar c = VSfaInnerClock.getCurrentCalendar();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return DateTimeUtils.getFormatedDateTime(pattern, c);
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** From the launcher through the login (and its full sync) to the Work tab, then a tap on the tile that opens screen. */
    public static Activity openWorkTile(String user, Class<? extends Activity> screen) throws Exception {
        Activity opened = clickTile(workTab(user), screen);
        idle();
        return opened;
    }

    /** From the launcher through the login (and its full sync) to the main screen's Work tab. */
    public static Activity workTab(String user) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity main = AppStartTest.runFromLauncherUntil(MainManagerActivity.class, user, "123456");
        main.findViewById(R.id.rbtnWork).performClick();
        idle();
        return main;
    }

    /** Taps the first grid cell (MenuItem) whose ClassType is the class (as one finger does), then follows what it starts. */
    public static Activity clickTile(Activity host, Class<?> screen) throws Exception {
        GridView grid = findGrid(host.getWindow().getDecorView(), screen);
        assertNotNull("no tile for " + screen.getSimpleName(), grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).ClassType == screen) {
                CustomerJobs.tapDrawnRow(host.getWindow(), grid, i);
                break;
            }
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
                AppStartTest.startService(service);
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            }
            answerDialog();
        }
        throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
    }

    /** Runs the upload services started meanwhile; true when the server holds the row. */
    public static boolean uploaded(String table, Object tid) throws Exception {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            AppStartTest.startService(service);
        }
        // uploads run in the background: up to 30 s of real time
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; idle()) {
            for (Map<String, String> row : sServer.getUploadedRows(table)) if (String.valueOf(tid).equalsIgnoreCase(row.get("TID"))) return true;
        }
        return false;
    }

    /**
     * Taps the photo grid's add cell (its last cell) as the user does: the photo panel opens the camera, whose shutter
     * writes a photo and closes it; the panel takes the photo and hands it back to the screen.
     */
    public static void takePhotoThroughThePanel(Activity screen, GridView photos) throws Exception {
        int add = photos.getAdapter().getCount() - 1;
        CustomerJobs.tapDrawnRow(screen.getWindow(), photos, add);
        Activity panel = follow(screen);
        Activity camera = follow(panel);
        camera.findViewById(R.id.take_photo).performClick();
        idle();
        if (!camera.isFinishing()) camera.onBackPressed();
        shadowOf(panel).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        if (!panel.isFinishing()) panel.onBackPressed();
        shadowOf(screen).receiveResult(panel.getIntent(), shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
        idle();
        // As in OrderStepJobsTest: the camera's and panel's finish took the screen's finish-app receiver with it under Robolectric.
        net.fentalio.framework.BaseApplication.registerFinishWholeAppBroadcastReceiver(screen);
    }

    /** True when the server holds the record's photo row (TS05_BLLPic by FKID) and the whole photo file it names. */
    public static boolean photoUploaded(Object fkid) throws Exception {
        String pic = DBHelper.getStringByArgs("SELECT TID FROM TS05_BLLPic WHERE FKID = ?1", String.valueOf(fkid));
        String url = DBHelper.getStringByArgs("SELECT PhotocURL FROM TS05_BLLPic WHERE FKID = ?1", String.valueOf(fkid));
        if (pic == null || !uploaded("TS05_BLLPic", pic)) return false;
        long size = VSfaConfig.getImageSDFile(url).length();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && (sServer.getUploadedFile(url) == null || sServer.getUploadedFile(url).length < size);) idle();
        return size > 0 && sServer.getUploadedFile(url) != null && sServer.getUploadedFile(url).length == size;
    }

    /** A question box (e.g. the reason for the location permission) is answered with its positive button. */
    static void answerDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            android.widget.Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
        }
    }

    /** GPS on and a fix every second, as the device gives it while the screen locates (a box that shows meanwhile stays). */
    public static void gpsFixes(java.util.function.BooleanSupplier located) throws InterruptedException {
        gpsFixesAt(30.25, 120.16, located);
    }

    /** As gpsFixes, with the device's (WGS-84) fix at the given place. */
    public static void gpsFixesAt(double latitude, double longitude, java.util.function.BooleanSupplier located) throws InterruptedException {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        for (int i = 0; i < 30 && !located.getAsBoolean(); i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    /** Opens the list's form with its right button, picks the first type, ends a day after the start, writes a remark, saves. */
    static Activity applyFromList(Class<?> listClass) throws Exception {
        Activity list = clickTile(openWorkTile("zhangsan", AttendanceMenuActivity.class), listClass);
        list.findViewById(R.id.btnRight).performClick();
        Activity form = follow(list);
        AppStartTest.layOut(form, 1920);
        AppStartTest.tap(form.findViewById(R.id.tvabsence));
        idle();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
        CustomerJobs.tapDrawnRow(ShadowDialog.getLatestDialog().getWindow(), types, 0);
        assertTrue(((TextView) form.findViewById(R.id.tvabsence)).getText().length() > 0);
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

    /** Signs in on the form that the list's right button opens, once located, with a photo. */
    static void signFromList(Activity menu, Class<?> listClass) throws Exception {
        Activity list = clickTile(menu, listClass);
        list.findViewById(R.id.btnRight).performClick();
        Activity form = follow(list);
        gpsFixes(() -> ((BaseSignActivity) form).isLocateSucceed);
        takePhotoThroughThePanel(form, form.findViewById(R.id.gridView1));
        form.findViewById(R.id.btnRight).performClick();
        idle();
        assertTrue(form.isFinishing());
        // back from the list to the menu, as a user goes to the next tile
        AppStartTest.back(list);
        assertTrue(list.isFinishing());
    }
}
