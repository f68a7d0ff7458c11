package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;

import net.fentalio.printer.BtConfigActivity;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v007v.print.PrintTypeListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (the More tab's gear): its rows are on a phone's screen; the printer setting offers the printer models synced from the server; print records and diagnosis open. */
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
    public void theRowsAreOnScreenAndTheirTapsOpenPrinterPrintRecordsAndDiagnosis() throws Exception {
        MainManagerActivity main = MainTabsTest.openMoreTab();
        main.findViewById(R.id.ibtnSetting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        AppStartTest.layOut(setting, 1920);
        // A finger touches the reminder slider's thumb where it stands (15 minutes, the bar's start) and lets go: 15 stays.
        SeekBar remind = setting.findViewById(R.id.skb_setting_time_remind);
        int[] at = AppStartTest.drawnAt(remind);
        float x = at[0] + remind.getPaddingLeft(), y = at[1] + remind.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        remind.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        remind.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(15, VSfaConfig.getTimeRemind());
        for (int row : new int[] {R.id.layout_setting_check_new_version, R.id.layout_setting_diagnosis, R.id.layout_setting_bluetooth_scanner,
                R.id.layout_setting_bluetooth_print, R.id.layout_setting_bluetooth_print_record, R.id.layout_setting_push})
            AppStartTest.onScreen(setting.findViewById(row));
        AppStartTest.tap(setting.findViewById(R.id.layout_setting_bluetooth_print));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent printer = shadowOf(setting).getNextStartedActivity();
        assertEquals(BtConfigActivity.class.getName(), printer.getComponent().getClassName());
        assertEquals(Arrays.asList("HM-A300", "QR-386A"), printer.getStringArrayListExtra(BtConfigActivity.INTENT_OPTIONAL_PRINT_DEVICE_MODELS));

        AppStartTest.tap(setting.findViewById(R.id.layout_setting_bluetooth_print_record));
        assertEquals(PrintTypeListActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        AppStartTest.tap(setting.findViewById(R.id.layout_setting_diagnosis));
        Intent diagnosis = shadowOf(setting).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), diagnosis.getComponent().getClassName());
        Robolectric.buildActivity(DiagnosisActivity.class, diagnosis).setup();
    }
}
