/*
 * Registers the T9 Bluetooth printer with the framework under a fixed key and name, and starts
 * each print job as a PrintAsyncTask.
 */
package net.fentalio.printer.sprit.t9;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel extends BasePrintDeviceModel {
    @Override
    public void startPrint(@NonNull Context context, @NonNull String mPrinterAddress, @NonNull BaseTemplate... printTemplates) {
        PrintAsyncTask task = new PrintAsyncTask(context, mPrinterAddress);
        // Turns off the status-query check, so a failed or timed-out status query does not stop
        // the job.
        task.setCheckState(false);
        task.execute(printTemplates);
    }

    @Override
    public @NonNull String getDeviceKey() {
        return "T9_BT_Printer";
    }

    @Override
    public @NonNull String getDeviceName() {
        return "T9";
    }
}
