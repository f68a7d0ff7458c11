/*
 * Prints templates on the saved Bluetooth printer. Print first checks that there is content and
 * that the adapter exists and is on. It then checks the saved address and model from BtConfig, and
 * opens BtConfigActivity when either is missing. An unpaired printer triggers a pairing attempt
 * and the call ends without printing, so the caller must call Print again once pairing is done.
 * Otherwise each template gets the saved paper width, and the model's startPrint does the output.
 */
package net.fentalio.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.bluetooth.BluetoothHelper;
import net.fentalio.framework.printer.BaseTemplate;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

public class PrintHelper {
    public static final void Print(@NonNull Context context, @Nullable BaseTemplate... content) {
        if (content == null || content.length == 0) {
            ToastEx.showLong(R.string.label_info_NotNeedPrintContent);
            return;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ToastEx.showLong(R.string.label_info_MobileNotHadBluetooth);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {//检查蓝牙状态
            // If Bluetooth cannot be turned on, the call returns without any message to the user.
            if (!bluetoothAdapter.enable()) {
                return;
            }
        }
        BtConfig config = new BtConfig();
        String address = config.getAddress();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(address)) {
            ToastEx.showLong(R.string.label_info_NotDefaultDevice);
            context.startActivity(new Intent(context, BtConfigActivity.class));
            return;
        }
        if (config.getModel() == null) {
            ToastEx.showLong(R.string.label_info_NotSelectDeviceModel);
            context.startActivity(new Intent(context, BtConfigActivity.class));
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);//获取要连接的蓝牙打印机
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {//未配对
            ToastEx.showLong(R.string.label_info_ConnectToPrint);
            // If pairing cannot be started, the user is sent to the system Bluetooth settings to
            // pair by hand.
            try {
                BluetoothHelper.createBond(device);
            } catch (Exception e) {
                Utils.openSystemBluetoothSetting(context);//跳转到系统蓝牙设置界面
                e.printStackTrace();
            }
            return;
        }

        // The templates are changed in place, so the caller's objects keep the paper width
        // afterwards.
        for (BaseTemplate t: content) {
            t.setPaperType(config.getPaperType());
        }

        config.getModel().startPrint(context, address, content);
    }
}
