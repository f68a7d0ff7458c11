package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import net.fentalio.framework.AppPrivacyPolicyActivity;
import net.fentalio.framework.utils.Utils;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * More tab utilities: About shows the version and the company and opens the privacy terms read-only (their links named, no Agree / Disagree); "clear local
 * data" logs out, wipes the local data but keeps the server setting and user name, and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreUtilitiesJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aboutShowsVersionAndTermsAndClearingDataRestartsLoggedOut() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, MainTabsTest.clickMoreItem(main, R.string.label_about_us)).setup().get();
        assertEquals(Utils.getVersionName(about), ((TextView) about.findViewById(R.id.tv_vesion)).getText().toString());
        assertEquals(VSfaConfig.getCompanyName(), ((TextView) about.findViewById(R.id.tv_appName)).getText().toString());
        about.findViewById(R.id.btnOpen).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(AppPrivacyPolicyActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("ReadOnlyMode", false));
        // Read-only, the terms screen shows its three links by name and neither Agree nor Disagree.
        AppPrivacyPolicyActivity policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, terms).setup().get();
        AppStartTest.layOut(policy, 1920);
        assertEquals(policy.getString(R.string.label_service_terms), ((TextView) AppStartTest.onScreen(policy.findViewById(android.R.id.text1))).getText().toString());
        assertEquals(policy.getString(R.string.label_privacy_policy), ((TextView) AppStartTest.onScreen(policy.findViewById(android.R.id.text2))).getText().toString());
        assertEquals(policy.getString(R.string.label_permission_use_details), ((TextView) AppStartTest.onScreen(policy.findViewById(android.R.id.button3))).getText().toString());
        assertFalse(policy.findViewById(android.R.id.button1).isShown() || policy.findViewById(android.R.id.closeButton).isShown());
        policy.onBackPressed();
        AppStartTest.back(about);

        int port = VSfaConfig.getServerConfig().getServerHostPort();
        MainTabsTest.clickMoreItem(main, R.string.label_clean_location_data);
        CustomerJobs.pump(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.info_CleanData), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent restart = null;
        for (int i = 0; i < 100 && restart == null; i++) {
            CustomerJobs.pump(100);
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(restart);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(VSfaConfig.getLastLoginEntity());
        assertEquals("DEMO", VSfaConfig.getServerConfig().getCompanyCode());
        assertEquals(port, VSfaConfig.getServerConfig().getServerHostPort());
        assertEquals("zhangsan", VSfaConfig.getLastUserName());
    }
}
