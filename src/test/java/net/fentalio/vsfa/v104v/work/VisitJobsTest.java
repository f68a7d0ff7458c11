package net.fentalio.vsfa.v104v.work;

import static net.fentalio.vsfa.v102v.customer.CustomerJobs.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import org.robolectric.RuntimeEnvironment;
import vsfa.backend.BackendServer;
import android.os.Looper;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v001v.common.WorkStep;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_Planned;
import net.fentalio.vsfa.v103v.todayvisit.CustomerListFragment_UnPlanned;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;
import net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Visiting the first customer of today's plan (W:BF01) with the standard visit type, step by step. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The seeded plans are "today" on the app's clock (GMT+8), as on the users' phones.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /**
     * Logs zhangsan in through the stand-in and runs the first full sync, as LoginActivity does
     * (its chain does not reach the main tabs yet; then AppStartTest.runFromLauncherUntil takes over).
     */
    public static void login(BackendServer server) throws Exception {
        VSfaConfig.getServerConfig().setServerHostIP("127.0.0.1");
        VSfaConfig.getServerConfig().setServerHostPort(server.getPort());
        VSfaConfig.getServerConfig().setScheme("http");
        VSfaConfig.getServerConfig().setCompanyCode("DEMO");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("DomainCode", "DEMO");
        request.put("AccountName", "zhangsan");
        request.put("Password", Utils.computeMd5("123456"));
        LoginEntity entity = ZstdHelper.postWithObjByJson4Login("http://127.0.0.1:" + server.getPort() + "/API/Api/Login.ashx?t=1", request, LoginEntity.class, false);
        VSfaConfig.setLastLoginEntity(entity);
        SyncRequest sync = new SyncRequest();
        sync.setDomainID(entity.getDomainID());
        sync.setPersonID(entity.getPersonID());
        sync.setAccountID(entity.getAccountID());
        sync.setToken(entity.getToken());
        sync.setSchemaVersion("1");
        DataSyncConfigInfo config = new DataSyncConfigInfo();
        config.setDataSyncUrl(entity.getSyncURL());
        config.setToken(entity.getToken());
        config.setUploadImageUrl(entity.getSyncURL().substring(0, entity.getSyncURL().lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
        config.setLocaStorageEnvironmentPath(RuntimeEnvironment.getApplication().getFilesDir() + "/photos/");
        SyncTaskManager.init(RuntimeEnvironment.getApplication(), sync, config);
        new SyncFullWorkThread(RuntimeEnvironment.getApplication(), true, null).run();
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** From the launcher to today's visit; a tap on the first planned customer, then its first visit type. */
    public static WorkManagerActivity openVisit() throws Exception {
        return openVisit((String) null);
    }

    /** As openVisit(), to the planned customer's visit (the first row when null). */
    public static WorkManagerActivity openVisit(String customer) throws Exception {
        return openVisit((MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456"), customer);
    }

    /** From the main screen to today's visit, as openVisit() does. */
    public static WorkManagerActivity openVisit(MainManagerActivity main) throws Exception {
        return openVisit(main, null);
    }

    static WorkManagerActivity openVisit(MainManagerActivity main, String customer) throws Exception {
        TodayVisitManagerActivity visit = CustomerJobs.openTile(main, TodayVisitManagerActivity.class);
        pump(2000);
        Fragment planned = null;
        for (Fragment f : visit.getSupportFragmentManager().getFragments())
            if (f instanceof CustomerListFragment_Planned && !(f instanceof CustomerListFragment_UnPlanned)) planned = f;
        AppStartTest.layOut(visit, 1920);
        ListView list = planned.getView().findViewById(R.id.todayvisit_lv);
        int row = 0;
        while (customer != null && !customer.equals(((TodayVisitItemEntity) list.getAdapter().getItem(row)).getCustomerID())) row++;
        AppStartTest.tapDrawnRow(list, row);
        pump(500);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStartTest.layOut(types.getWindow(), 1920);
        AppStartTest.tapDrawnRow(types.getListView(), 0);
        pump(500);
        Intent next = shadowOf(visit).getNextStartedActivity();
        WorkManagerActivity work = Robolectric.buildActivity(WorkManagerActivity.class, next).setup().get();
        pump(1500);
        return work;
    }

    static Class<?> stepOfTab(RadioGroup tabs, int i) {
        return ((WorkStep) tabs.getChildAt(i).getTag()).ClassType;
    }

    /** The standard visit type's steps (RS64 order) become the visit's tabs; finishing saves the visit and queues it for upload. */
    @Test
    public void aVisitRunsThroughItsStepsAndFinishingSavesIt() throws Exception {
        WorkManagerActivity work = openVisit();
        RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        assertEquals(BeginVisitFragment.class, stepOfTab(tabs, 0));
        assertEquals(CustomerDetailFragment.class, stepOfTab(tabs, 1));
        assertEquals(FinishVisitFragment.class, stepOfTab(tabs, tabs.getChildCount() - 1));
        // Saving is offered on the last step only; every step opens on the way there.
        assertFalse(work.findViewById(R.id.btnRight).isEnabled());
        for (int i = 1; i < tabs.getChildCount(); i++) {
            ((RadioButton) tabs.getChildAt(i)).setChecked(true);
            pump(800);
        }
        assertTrue(work.findViewById(R.id.btnRight).isEnabled());
        // Two colleagues went out with the vehicle: each of them and zhangsan get a partner row.
        DBHelper.execSQL("INSERT INTO TS106_VehicleOutPartnerDetail (TID, PersonID, IsDelete) VALUES ('p1', 'person-a', 0), ('p2', 'person-b', 0)");
        work.findViewById(R.id.btnRight).performClick();
        pump(3000);
        assertEquals("3", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM TS107_VisitPartnerDetail", new Object[0])));
        // One visit row is written and queued for upload; the completion screen follows.
        assertEquals("1", String.valueOf(DBHelper.getScalar("SELECT COUNT(*) FROM MS23_Visit v JOIN t_sync_task_record_detail d ON d.f_table_id = v.TID AND d.f_table_name = 'MS23_Visit'", new Object[0])));
        assertEquals(WorkCompletionActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
