package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vsfa.backend.BackendServer;

/** Diagnosis (More gear > diagnosis): the permission check lists its items; upload zips the database and logs, uploads them to the server and reports them. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisUploadJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void theZippedLogsAreUploadedAndReported() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        main.findViewById(R.id.ibtnSetting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(AppStartTest.onScreen(setting.findViewById(R.id.layout_setting_diagnosis)));
        CustomerJobs.pump(300);
        Intent open = shadowOf(setting).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), open.getComponent().getClassName());
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class, open).setup().get();
        // The permission check ("Open") lists each item with its tips as rows.
        diagnosis.findViewById(R.id.btnOpen).performClick();
        DiagnosisSystemPermissionActivity permissions = Robolectric.buildActivity(DiagnosisSystemPermissionActivity.class, shadowOf(diagnosis).getNextStartedActivity()).setup().get();
        ListView items = (ListView) AppStartTest.layOut(permissions, 1920).findViewById(R.id.listView);
        assertTrue(items.getChildCount() > 0);
        assertEquals("尽量不开启【省电模式】", ((TextView) items.getChildAt(0).findViewById(R.id.txvName)).getText().toString());
        assertTrue(((TextView) items.getChildAt(0).findViewById(R.id.txvTips)).isShown());
        diagnosis.findViewById(R.id.btnUpdata).performClick();
        String ok = diagnosis.getString(R.string.info_log_upload_ok);
        // zipping and uploading the logs runs in the background: up to 30 s of real time
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !ShadowToast.showedToast(ok);) CustomerJobs.pump(100);
        assertTrue(ShadowToast.showedToast(ok));

        BackendServer server = AppStartTest.server();
        List<Map<String, String>> reports = new java.util.ArrayList<>();
        for (Map<String, String> r : server.getUploadedRows("App.Push.CommandResult")) if ("01".equals(r.get("AppPlatformKey")) && r.get("FileName") != null) reports.add(r);
        assertEquals(1, reports.size());
        String name = reports.get(0).get("FileName");
        assertTrue(name, name.startsWith("DataAndLog_") && name.endsWith(".zip"));
        String path = "Logs/" + VSfaConfig.getLastLoginEntity().getDomainID() + "/" + VSfaConfig.getLastLoginEntity().getAccountID() + "/" + name;
        assertTrue(reports.get(0).get("FileUrl"), reports.get(0).get("FileUrl").endsWith(path));
        byte[] zip = server.getUploadedFile(path);
        assertNotNull(zip);
        assertEquals(reports.get(0).get("FileLength"), String.valueOf(zip.length));
        assertEquals('P', zip[0]);
        assertEquals('K', zip[1]);
    }
}
