package net.fentalio.vsfa.v010v.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vsfa.backend.BackendServer;

/**
 * Forced upgrade at login: with a newer version published as forced, the login offers only the upgrade; "later" is
 * refused and the app does not go on to the main screen. The version goes into the stand-in's store from this test only.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpgradeJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aForcedNewVersionStopsTheLogin() throws Exception {
        BackendServer server = AppStartTest.server();
        Map<String, String> version = new LinkedHashMap<>();
        version.put("TID", "2f6c9a13-8d4e-4b57-a1c0-7e3b5d9f2a84");
        version.put("VersionCode", "999999");
        version.put("VersionName", "9.9.9");
        version.put("ForceUpgrade", "1");
        version.put("DownloadURL", "http://127.0.0.1:" + server.getPort() + "/apk/vsfa-9.9.9.apk");
        version.put("Note", "修复已知问题");
        version.put("IsDelete", "0");
        server.putRow("AppVersion", version);

        LoginActivity login = (LoginActivity) AppStartTest.runFromLauncherUntil(LoginActivity.class, "zhangsan", "123456");
        ((TextView) login.findViewById(R.id.edtUserName)).setText("zhangsan");
        ((TextView) login.findViewById(R.id.edtPSW)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        AlertDialog box = null;
        for (int i = 0; i < 100 && box == null; i++) {
            CustomerJobs.pump(100);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && login.getString(R.string.info_FoundNewVersionTitleForceUpgrade).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()))) {
                box = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        assertNotNull("no forced-upgrade box", box);
        assertTrue(shadowOf(box).getMessage().toString().contains("9.9.9"));
        assertTrue(shadowOf(box).getMessage().toString().contains("修复已知问题"));

        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CustomerJobs.pump(1000);
        assertEquals(login.getString(R.string.info_FoundNewVersionForceUpgradeLater), ShadowToast.getTextOfLatestToast());
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(!MainManagerActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
