package net.fentalio.framework.printer;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 打印机型号(驱动)：由RuntimeTrojanProvider在启动时登记到PrintDeviceModelFactory，
 * 蓝牙设置中按DeviceKey保存所选型号。两个型号的DeviceKey相同即视为同一型号。
 */
public abstract class BasePrintDeviceModel {
    /**
     * 保存到设置中的唯一标识
     */
    @NonNull
    public abstract String getDeviceKey();

    /**
     * 显示给用户的型号名称
     */
    @NonNull
    public abstract String getDeviceName();

    /**
     * 连接指定地址的打印机并依次打印各模板，不等待打印完成即返回
     */
    public abstract void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates);

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BasePrintDeviceModel && getDeviceKey().equals(((BasePrintDeviceModel) obj).getDeviceKey());
    }

    @Override
    public int hashCode() {
        return getDeviceKey().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return getDeviceName();
    }
}
