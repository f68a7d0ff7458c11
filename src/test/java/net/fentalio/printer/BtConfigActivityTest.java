package net.fentalio.printer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import net.fentalio.printer.jq.RuntimeTrojanProvider;
import net.fentalio.vsfa.AppStartTest;
import net.fentalio.vsfa.v007v.print.CollectionBillPrintTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtConfigActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppStartTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStartTest.stopServer();
    }

    /** Robolectric does not start the manifest's providers by itself. */
    @Before
    public void registerPrinterModels() {
        Robolectric.setupContentProvider(RuntimeTrojanProvider.class);
    }

    /** 设置 > 蓝牙打印: a printer found by the scan is paired with a tap and saved as the default one. */
    @Test
    public void tappingAFoundPrinterPairsItAndSavesItWithTheSelectedModel() throws Exception {
        FakeBtPrinter printer = new FakeBtPrinter("JQ-80");
        shadowOf(printer.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(printer.device).setCreatedBond(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        BtConfigActivity activity = (BtConfigActivity) CollectionBillPrintTest.openFromSettings(net.fentalio.vsfa.R.id.layout_setting_bluetooth_print);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device));
        shadowOf(getMainLooper()).idle();

        ListView devices = activity.findViewById(R.id.lv_device);
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        assertEquals(BluetoothDevice.BOND_BONDED, printer.device.getBondState());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device));
        shadowOf(getMainLooper()).idle();

        BtConfig config = new BtConfig();
        assertEquals(FakeBtPrinter.ADDRESS, config.getAddress());
        assertEquals("JQ-80", config.getName());
        assertEquals(((Spinner) activity.findViewById(R.id.spinner_model)).getSelectedItem(), config.getModel());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_connected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bluetooth).getVisibility());
    }
}
