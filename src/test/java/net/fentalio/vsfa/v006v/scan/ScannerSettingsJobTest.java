package net.fentalio.vsfa.v006v.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v030v.main.MainManagerActivity;
import net.fentalio.vsfa.v030v.main.SettingActivity;
import net.fentalio.vsfa.v102v.customer.CustomerJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Scanner settings (More gear > Bluetooth scanner): a scanner found by the search is picked, kept and named on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    @Test
    public void aFoundScannerIsPickedAndKept() throws Exception {
        MainManagerActivity main = (MainManagerActivity) AppStartTest.runFromLauncherUntil(MainManagerActivity.class, "zhangsan", "123456");
        main.findViewById(R.id.rbtnMore).performClick();
        CustomerJobs.pump(500);
        main.findViewById(R.id.ibtnSetting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // a phone with Bluetooth LE, which the scanner screen needs (else it only says so and closes)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppStartTest.layOut(setting, 1920);
        AppStartTest.tap(setting.findViewById(R.id.layout_setting_bluetooth_scanner));
        CustomerJobs.pump(500);
        ShadowActivity.IntentForResult open = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(BluetoothScannerConfigActivity.class.getName(), open.intent.getComponent().getClassName());
        BluetoothScannerConfigActivity config = Robolectric.buildActivity(BluetoothScannerConfigActivity.class, open.intent).setup().get();

        // The search finds a scanner.
        BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scanner).setName("BS-80 扫码枪");
        shadowOf(scanner).setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.bluetooth.BluetoothClass.Device.Major.PERIPHERAL)));
        config.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
        CustomerJobs.pump(300);
        ListView devices = config.findViewById(net.fentalio.printer.R.id.lv_device);
        assertEquals(1, devices.getAdapter().getCount());
        CustomerJobs.tapDrawnRow(config.getWindow(), devices, 0);
        CustomerJobs.pump(300);

        assertEquals("00:11:22:33:44:55", new BluetoothScannerConfig().getAddress());
        assertEquals("BS-80 扫码枪", new BluetoothScannerConfig().getName());
        config.finish();
        shadowOf(setting).receiveResult(open.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals("BS-80 扫码枪", ((TextView) setting.findViewById(R.id.setting_bluetooth_scanner_select_device_name)).getText().toString());
    }
}
