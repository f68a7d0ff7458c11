package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main tabs after a login, and the jobs of the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    static MainManagerActivity openMoreTab() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        RadioGroup tabs = main.findViewById(R.id.radioGroup1);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).getId() == R.id.rbtnMore) ((RadioButton) tabs.getChildAt(i)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    static Intent clickMoreItem(Activity main, int nameResId) throws InterruptedException {
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).NameResId == nameResId) {
                CustomerJobs.tapDrawnRow(main.getWindow(), list, i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no More item " + TextUtils.getString(nameResId));
    }

    /** One login: tabs, About, Settings, the hotline, then logout. */
    @Test
    public void theTabsFollowTheServerAndMoreOpensAboutSettingsAndLogsOut() throws Exception {
        MainManagerActivity main = openMoreTab();
        RadioGroup tabs = main.findViewById(R.id.radioGroup1);
        assertEquals(6, tabs.getChildCount());
        assertEquals(R.id.rbtnMore, tabs.getCheckedRadioButtonId());

        assertEquals(AboutUsActivity.class.getName(), clickMoreItem(main, R.string.label_about_us).getComponent().getClassName());
        main.findViewById(R.id.ibtnSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The hotline item opens the dialer on the default service number.
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("联系客服".equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).Name))) CustomerJobs.tapDrawnRow(main.getWindow(), list, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        // Logout asks first; on "sure" the server is told, the saved login is cleared and the app restarts from its launcher.
        main.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent restart = null;
        for (int i = 0; i < 200 && restart == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(restart);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNull(VSfaConfig.getLastLoginEntity());
        assertTrue(TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getLastUserPassword()));
    }
}
