package net.fentalio.vsfa.v104v.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import com.sylatia.datasync2.SyncFullWorkThread;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitItemEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitTypeEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vsfa.backend.BackendServer;

/** Visiting a customer of today's plan with the standard visit type. */
@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest {
    static BackendServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // The seeded plans are "today" on the app's clock (GMT+8), as on the users' phones.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+8"));
        sServer = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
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

    /** Logs in and opens the visit as the planned list's context menu starts it (first visit type). */
    static WorkManagerActivity startVisit() throws Exception {
        login(sServer);
        TodayVisitItemEntity customer = new TodayVisitItemEntity.Dao(RuntimeEnvironment.getApplication()).getPlanedEntitys().get(0);
        VisitTypeEntity type = new VisitTypeEntity.Dao(RuntimeEnvironment.getApplication()).getEntitys(customer.getCustomerID()).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkManagerActivity.class);
        intent.putExtra(WorkManagerActivity.INTENT_EXTRA_KEY_TODAY_VISIT_ENTITY_JSON, customer.toJson());
        intent.putExtra(WorkManagerActivity.INTENT_EXTRA_KEY_VISIT_TYPE_ENTITY_JSON, type.toJson());
        WorkManagerActivity work = Robolectric.buildActivity(WorkManagerActivity.class, intent).setup().get();
        idle();
        return work;
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    static Class<?> stepOfTab(android.widget.RadioGroup tabs, int i) {
        return ((net.fentalio.vsfa.v001v.common.WorkStep) tabs.getChildAt(i).getTag()).ClassType;
    }

    /** The standard visit type's steps (RS64 order) become the visit's tabs, from preparation to finishing. */
    @Test
    public void aVisitShowsOneTabPerStepOfItsVisitType() throws Exception {
        WorkManagerActivity work = startVisit();
        android.widget.RadioGroup tabs = work.findViewById(R.id.radioGroup1);
        ViewPager pager = work.findViewById(R.id.viewPager1);
        assertEquals(pager.getAdapter().getCount(), tabs.getChildCount());
        assertEquals(BeginVisitFragment.class, stepOfTab(tabs, 0));
        assertEquals(CustomerDetailFragment.class, stepOfTab(tabs, 1));
        assertEquals(net.fentalio.vsfa.v104v.work.finish_visit.FinishVisitFragment.class, stepOfTab(tabs, tabs.getChildCount() - 1));
        // Saving is offered on the last step only.
        assertTrue(!work.findViewById(R.id.btnRight).isEnabled());
    }
}
