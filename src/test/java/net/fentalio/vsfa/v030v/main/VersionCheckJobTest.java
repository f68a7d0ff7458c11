package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings > check for a new version: a version published as forced after the login is offered; "later" is refused,
 * and the app restarts to its launcher (where the login then asks for the upgrade).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aForcedVersionFoundBySettingsRestartsTheApp() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        Map<String, String> version = new LinkedHashMap<>();
        version.put("TID", "7b1e5c93-4a2d-4f68-b0e7-3c9a1d5f8e26");
        version.put("VersionCode", "999999");
        version.put("VersionName", "9.9.9");
        version.put("ForceUpgrade", "1");
        version.put("DownloadURL", "http://127.0.0.1/apk/vsfa-9.9.9.apk");
        version.put("Note", "修复已知问题");
        version.put("IsDelete", "0");
        AppStartTest.server().putRow("AppVersion", version);

        main.findViewById(R.id.ibtnSetting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(setting.findViewById(R.id.layout_setting_check_new_version));
        AlertDialog box = null;
        for (int i = 0; i < 100 && box == null; i++) {
            CustomerJobs.pump(100);
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).startsWith("检测到")) {
                box = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        assertNotNull("no new-version box", box);
        assertEquals("检测到必须升级的新版本9.9.9", shadowOf(box).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(box).getMessage().toString());

        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CustomerJobs.pump(500);
        assertEquals(setting.getString(R.string.info_FoundNewVersionForceUpgradeLater), ShadowToast.getTextOfLatestToast());
        Intent restart = null;
        for (int i = 0; i < 50 && restart == null; i++) {
            CustomerJobs.pump(100);
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(restart);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
