/*
 * Wraps a BluetoothDevice and captures its address, name, class and type label once at
 * construction, while getBondState still queries the device on each call. Equality and hashing use
 * the address alone, so two wrappers of one device compare equal even if their captured names
 * differ, which makes them usable as set or map keys.
 */
package net.fentalio.framework.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Objects;

public class BluetoothDeviceEx {
    final private BluetoothDevice mBluetoothDevice;
    final private String mAddress;
    final private String mName;
    final private BluetoothClass mBluetoothClass;
    final private String mDeviceTypeName;

    /**
     * The device must be non-null, since every field is read from it here.
     */
    public BluetoothDeviceEx(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
        this.mAddress = bluetoothDevice.getAddress();
        this.mName = bluetoothDevice.getName();
        this.mBluetoothClass = bluetoothDevice.getBluetoothClass();
        this.mDeviceTypeName = BluetoothHelper.getDeviceTypeName(this.mBluetoothClass);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BluetoothDeviceEx bluetoothDeviceEx = (BluetoothDeviceEx) o;
        return Objects.equals(mAddress, bluetoothDeviceEx.mAddress);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the address.
        return mAddress.hashCode();
    }

    public String getAddress()
    {
        return mAddress;
    }

    public BluetoothClass getBluetoothClass()
    {
        return mBluetoothClass;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return mBluetoothDevice;
    }

    public int getBondState()
    {
        return mBluetoothDevice.getBondState();
    }

    public String getDeviceTypeName()
    {
        return mDeviceTypeName;
    }

    public String getName()
    {
        return mName;
    }
}
