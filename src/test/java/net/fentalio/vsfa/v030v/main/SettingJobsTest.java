package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import net.fentalio.printer.BtConfigActivity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (the More tab's gear): the printer setting offers the printer models synced from the server; diagnosis opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void thePrinterSettingOffersTheSyncedModelsAndDiagnosisOpens() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        main.findViewById(R.id.ibtnSetting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        setting.findViewById(R.id.layout_setting_bluetooth_print).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent printer = shadowOf(setting).getNextStartedActivity();
        assertEquals(BtConfigActivity.class.getName(), printer.getComponent().getClassName());
        assertEquals(Arrays.asList("HM-A300", "QR-386A"), printer.getStringArrayListExtra(BtConfigActivity.INTENT_OPTIONAL_PRINT_DEVICE_MODELS));

        setting.findViewById(R.id.layout_setting_diagnosis).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent diagnosis = shadowOf(setting).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), diagnosis.getComponent().getClassName());
        Robolectric.buildActivity(DiagnosisActivity.class, diagnosis).setup();
    }
}
