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

import android.Manifest;
import android.app.Application;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vsfa.backend.BackendServer;

/** The attendance jobs, from the Work tab's attendance tile (KQ01-KQ06) as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {
    static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * Until the launcher chain reaches the main tabs (AppStartTest.runFromLauncherUntil): logs in through the
     * stand-in and runs the first full sync, as LoginActivity does, then opens the Work tile's screen with the
     * intent MenuFirstBaseFragment.openMenuNow builds.
     */
    public static Activity openWorkTile(String user, Class<? extends Activity> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        VSfaConfig.getServerConfig().setScheme("http");
        VSfaConfig.getServerConfig().setServerHostIP("127.0.0.1");
        VSfaConfig.getServerConfig().setServerHostPort(sServer.getPort());
        VSfaConfig.getServerConfig().setCompanyCode("DEMO");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("DomainCode", "DEMO");
        request.put("AccountName", user);
        request.put("Password", Utils.computeMd5("123456"));
        JsonObject entity = ZstdHelper.postWithObjByJson4Login("http://127.0.0.1:" + sServer.getPort() + "/API/Api/Login.ashx?t=1", request, JsonObject.class, false);
        VSfaConfig.setLastLoginEntity(JsonUtils.fromJson(entity.toString(), LoginEntity.class));
        SyncRequest sync = new SyncRequest();
        sync.setDomainID(entity.get("domainID").getAsString());
        sync.setPersonID(entity.get("personID").getAsString());
        sync.setAccountID(entity.get("accountID").getAsString());
        sync.setToken(entity.get("Token").getAsString());
        sync.setSchemaVersion("1");
        String syncUrl = entity.get("syncUrl").getAsString();
        DataSyncConfigInfo config = new DataSyncConfigInfo();
        config.setDataSyncUrl(syncUrl);
        config.setToken(sync.getToken());
        config.setUploadImageUrl(syncUrl.substring(0, syncUrl.lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
        config.setApiUrl(entity.get("apiUrl").getAsString());
        config.setLocaStorageEnvironmentPath(VSfaConfig.getImageSDFolderPath());
        SyncTaskManager.init(app, sync, config);
        new SyncFullWorkThread(app, true, null).run();
        Intent intent = new Intent(app, screen).putExtra(MenuItem.EXTRA_KEY_STR_MENU_NAME, screen.getSimpleName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return opened;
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
            answerDialog();
        }
        throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
    }

    /** Runs the upload services started meanwhile; true when the server holds the row. */
    @SuppressWarnings("unchecked")
    public static boolean uploaded(String table, Object tid) throws Exception {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
        }
        for (int i = 0; i < 50; i++, idle()) {
            for (Map<String, String> row : sServer.getUploadedRows(table)) if (String.valueOf(tid).equalsIgnoreCase(row.get("TID"))) return true;
        }
        return false;
    }

    /** A question box (e.g. the reason for the location permission) is answered with its positive button. */
    static void answerDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            android.widget.Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null && ok.getVisibility() == View.VISIBLE) ok.performClick();
        }
    }

    /** GPS on and a fix every second, as the device gives it while the screen locates. */
    static void gpsFixes(BaseSignActivity form) throws InterruptedException {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        for (int i = 0; i < 30 && !form.isLocateSucceed; i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.25);
            fix.setLongitude(120.16);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            answerDialog();
            Thread.sleep(50);
        }
    }

    @Test
    public void clockInWithLocationAndPhotoIsSavedAndQueued() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        Activity list = clickTile(menu, SignInListActivity.class);
        list.findViewById(R.id.btnRight).performClick();
        SignInActivity signIn = (SignInActivity) follow(list);
        gpsFixes(signIn);
        assertTrue(signIn.isLocateSucceed);

        // The camera's photo, as the photo panel hands it back.
        java.io.File photo = new java.io.File(VSfaConfig.getImageSDFolderPath() + "Pictures/in.jpg");
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        net.fentalio.vsfa.v004v.camera.PhotoPanelArgs args = new net.fentalio.vsfa.v004v.camera.PhotoPanelArgs();
        args.PhotoList = new java.util.ArrayList<>(java.util.Collections.singletonList(
                new net.fentalio.vsfa.v004v.camera.PhotoPanelEntity(photo.getAbsolutePath(), "2024-01-01 08:00:00 000")));
        signIn.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("通过Intent传送参数的KEY", args));
        signIn.findViewById(R.id.btnRight).performClick();
        idle();

                String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '0' AND LNG <> 'null'", new Object[0]));
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 36, tid.length());
        assertEquals(tid, DBHelper.getScalar("SELECT FKID FROM TS05_BLLPic WHERE PhotoType = 'SignIn'", new Object[0]));
        assertTrue(uploaded("MS16_Attendance", tid));
        assertTrue(follow(signIn) instanceof SignInReViewActivity);
    }

    @Test
    public void clockOutWithoutASignInAddsTheMissingSignInAndShowsTodaysRecord() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        SignOutActivity signOut = (SignOutActivity) clickTile(menu, SignOutActivity.class);
        gpsFixes(signOut);
        signOut.findViewById(R.id.btnRight).performClick();
        idle();

        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '1'", new Object[0]));
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 36, tid.length());
        assertEquals(DBHelper.getScalar("SELECT TID FROM MS16_Attendance WHERE AttendanceType = '0' AND StatusKey = '04'", new Object[0]),
                DBHelper.getScalar("SELECT SignInID FROM MS16_Attendance WHERE AttendanceType = '1'", new Object[0]));
        assertTrue(uploaded("MS16_Attendance", tid));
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
        assertTrue(uploaded("MS17_VacationRecord", tid));
    }

    @Test
    public void businessTripIsSavedAndQueued() throws Exception {
        applyFromList(ApplyForLeaveOnBusinessListActivity.class);
        String tid = String.valueOf(DBHelper.getScalar("SELECT TID FROM MS18_OfficeRecord WHERE Remark = 'family'", new Object[0]));
        assertTrue(uploaded("MS18_OfficeRecord", tid));
    }

    /** Signs in on the form that the list's right button opens, once located. */
    static void signFromList(Activity menu, Class<?> listClass) throws Exception {
        Activity list = clickTile(menu, listClass);
        list.findViewById(R.id.btnRight).performClick();
        Activity form = follow(list);
        gpsFixes((BaseSignActivity) form);
        form.findViewById(R.id.btnRight).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void fieldArrivalIsLinkedToTheDepartureAndBothAreQueued() throws Exception {
        Activity menu = openWorkTile("zhangsan", AttendanceMenuActivity.class);
        signFromList(menu, DepartSignInListActivity.class);
        signFromList(menu, ArrivedSignInListActivity.class);
        Object depart = DBHelper.getScalar("SELECT TID FROM MS45_VacationSign WHERE AttendanceType = '0'", new Object[0]);
        assertEquals(depart, DBHelper.getScalar("SELECT SignInID FROM MS45_VacationSign WHERE AttendanceType = '1'", new Object[0]));
        assertTrue(uploaded("MS45_VacationSign", depart));
    }
}
