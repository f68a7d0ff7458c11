/*
 * Static Bluetooth helpers: an enabled check that treats a null adapter as disabled, and bond
 * creation and removal done by calling BluetoothDevice methods by name through reflection.
 */
package net.fentalio.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothHelper {

    public static boolean checkBluetoothIsEnabled(BluetoothAdapter adapter) {
        return adapter != null && adapter.isEnabled();
    }

    public static boolean createBond(BluetoothDevice bluetoothDevice) throws Exception {
        // Failures in the method lookup or the call propagate to the caller as exceptions.
        return (Boolean) BluetoothDevice.class.getMethod("createBond").invoke(bluetoothDevice);
    }

    public static boolean removeBond(BluetoothDevice bluetoothDevice) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(bluetoothDevice);
    }
}
