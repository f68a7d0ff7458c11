/*
 * Static Bluetooth utilities: an enabled check, bonding and unbonding, and mapping a device's
 * class to a short bracketed label. The class suppresses the missing-permission lint check, so
 * callers must hold the required Bluetooth permissions themselves. The bond calls turn any
 * exception into a logged warning and a false result. The label overloads funnel down to the
 * BluetoothClass version and return an empty string for null.
 */
package net.fentalio.framework.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

@SuppressLint("MissingPermission")
public class BluetoothHelper {
    public static boolean checkBluetoothIsEnabled(BluetoothAdapter bluetoothAdapter) {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean createBond(@Nullable BluetoothDevice bluetoothDevice){
        if(bluetoothDevice == null) return false;
        try {
            // From API 19 createBond is public; below that level the same method is reached by
            // reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return bluetoothDevice.createBond();
            } else {
                Method method = BluetoothDevice.class.getMethod("createBond");
                return (boolean) method.invoke(bluetoothDevice);
            }
        } catch (Exception ex)
        {
            LogEx.w("createBond", ex);
        }
        return false;
    }

    /**
     * A null device yields an empty string; otherwise this delegates to the BluetoothClass
     * overload.
     */
    @NonNull
    public static String getDeviceTypeName(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return "";
        }
        return getDeviceTypeName(bluetoothDevice.getBluetoothClass());
    }

    @NonNull
    public static String getDeviceTypeName(BluetoothDeviceEx device) {
        if (device == null) {
            return "";
        }
        return device.getDeviceTypeName();
    }

    @NonNull
    public static String getDeviceTypeName(BluetoothClass bluetoothClass) {
        if (bluetoothClass == null) {
            return "";
        }

        // The switch picks a label from the major class; deviceClass matters only for imaging
        // devices and unlisted majors.
        int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
        int deviceClass = bluetoothClass.getDeviceClass();
        // 判断设备类型
        try {
            switch (majorDeviceClass) {
                case BluetoothClass.Device.Major.MISC:
                    return "[其它]";
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    return "[音频]";//或者 视频"
                case BluetoothClass.Device.Major.COMPUTER:
                    return "[电脑]";
                case BluetoothClass.Device.Major.PHONE:
                    return "[手机]";
                case BluetoothClass.Device.Major.HEALTH:
                    return "[健康]";
                case BluetoothClass.Device.Major.IMAGING:
                    // Only this one imaging subclass gets a localized resource string; other
                    // imaging devices show their raw device class in brackets.
                    if(deviceClass == 1664)//打印机
                    {
                        return TextUtils.getString(R.string.info_bluetooth_device_type);
                    }
                    return "[" + deviceClass + "]";
                case BluetoothClass.Device.Major.NETWORKING:
                    return "[网络]";
                case BluetoothClass.Device.Major.PERIPHERAL:
                    return "[外设]";
                case BluetoothClass.Device.Major.TOY:
                    return "[玩具]";
                case BluetoothClass.Device.Major.WEARABLE:
                    return "[穿戴]";
                case BluetoothClass.Device.Major.UNCATEGORIZED:
                    return "[未知]";
                default:
                    // Unlisted majors show their numbers: for example, major 7 with device class 9
                    // gives "[7.9]", while equal values such as 7 and 7 give just "[7]".
                    return majorDeviceClass == deviceClass ? "[" + deviceClass + "]" : "[" + majorDeviceClass + "."+deviceClass+"]";
            }
        } catch (Exception ex) {
            LogEx.e("getDeviceTypeName",majorDeviceClass, deviceClass,  ex);
            return "[异常]";
        }
    }

    public static boolean removeBond(@Nullable BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice == null) return false;
        try {
            // removeBond is called by reflection on every API level, and any lookup or invocation
            // failure yields false.
            Method method = BluetoothDevice.class.getMethod("removeBond");
            return (boolean) method.invoke(bluetoothDevice);
        } catch (Exception ex)
        {
            LogEx.w("removeBond", ex);
        }
        return false;
    }
    public static boolean removeBond(@Nullable String mac) {
        // Blank or whitespace-only MACs return false before the adapter is touched.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mac)) return false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null)
            {
                // getRemoteDevice throws for a malformed address, which the catch turns into
                // false; a missing adapter also gives false.
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                return removeBond(bluetoothDevice);
            }
        } catch (Exception ex)
        {
            LogEx.w("removeBond", ex);
        }
        return false;
    }

}
