/*
 * Describes a Bluetooth scanner driver as a code, a display name, and service and characteristic
 * UUID strings, with DAO holding the fixed set of known drivers. getDriverList builds a new
 * three-entry list on each call, with the default FEEA driver first, and getDriverByCode maps a
 * code to one of them, falling back to the default.
 */
package net.fentalio.vsfa.v006v.scan;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙扫码驱动
 */
public class BluetoothScannerDriver {
    private String mDriverCode;
    private CharSequence mDriverName;
    private String mServiceUUID;
    private String mCharacteristicUUID;

    public BluetoothScannerDriver() {
    }

    public BluetoothScannerDriver(String driverCode, String driverName,String serviceUUID, String characteristicUUID) {
        mDriverCode = driverCode;
        mDriverName = driverName;
        mServiceUUID = serviceUUID;
        mCharacteristicUUID = characteristicUUID;
    }

    public String getCharacteristicUUID() {
        return mCharacteristicUUID;
    }

    public void setCharacteristicUUID(String characteristicUUID) {
        mCharacteristicUUID = characteristicUUID;
    }

    public String getDriverCode() {
        return mDriverCode;
    }

    public void setDriverCode(String driverCode) {
        mDriverCode = driverCode;
    }

    public CharSequence getDriverName() {
        return mDriverName;
    }

    public void setDriverName(CharSequence driverName) {
        mDriverName = driverName;
    }

    public String getServiceUUID() {
        return mServiceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        mServiceUUID = serviceUUID;
    }

    public static final class DAO {
        private static final String DEFAULT_DRIVER_CODE = "FEEA";
        /**
         * One shared instance, returned for its own code and for any code that matches no listed
         * driver, null included.
         */
        private static final BluetoothScannerDriver DEFAULT_DRIVER = new BluetoothScannerDriver(DEFAULT_DRIVER_CODE,"FEEA模式","0000feea-0000-1000-8000-00805f9b34fb","00002aa1-0000-1000-8000-00805f9b34fb");
        /**
         * Codes are matched by exact text with TextUtils.equals, so "FEE7" returns the FEE7 entry
         * while "fee7" returns the default.
         */
        public static @NonNull BluetoothScannerDriver getDriverByCode(String driverCode){
            if(DEFAULT_DRIVER_CODE.equals(driverCode)) return DEFAULT_DRIVER;
            List<BluetoothScannerDriver> list = getDriverList();
            for (BluetoothScannerDriver t : list) {
                if(TextUtils.equals(t.getDriverCode(),driverCode)) return t;
            }
            return DEFAULT_DRIVER;
        }

        public static @NonNull List<BluetoothScannerDriver> getDriverList(){
            // The two other drivers are new objects on each call, so entries from separate calls
            // are different instances; the list has a fixed size.
            return Arrays.asList(
                    DEFAULT_DRIVER,
                    new BluetoothScannerDriver("6E400001","0001模式", "6e400001-b5a3-f393-e0a9-e50e24dcca9e","6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                    new BluetoothScannerDriver("FEE7","FEE7模式", "0000fee7-0000-1000-8000-00805f9b34fb","0000fee7-1e4d-4bd9-ba61-23c647249616"));
        }
    }
}
