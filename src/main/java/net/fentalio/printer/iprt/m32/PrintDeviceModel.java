package net.fentalio.printer.iprt.m32;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

/**
 * Bluetooth model entry that hands printing to PrintAsyncTask.
 */
public class PrintDeviceModel extends BasePrintDeviceModel {
    @Override
    public void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates)
    {
        // A new task is created per call, because an AsyncTask instance can only be executed once.
        new PrintAsyncTask(context,printerAddress).execute(templates);
    }

    @NonNull
    @Override
    public String getDeviceKey() {
        // Fixed identifier for this model, kept separate from the display name.
        return "M32_BT_Printer";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "M32";
    }
}
