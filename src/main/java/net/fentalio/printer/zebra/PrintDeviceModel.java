/*
 * Identifies the EZ320 model by key and display name, and on each startPrint call starts a fresh
 * zebra PrintAsyncTask for the given address and templates, so every request opens its own
 * connection.
 */
package net.fentalio.printer.zebra;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel extends BasePrintDeviceModel {
    @Override
    public void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates) {
        new PrintAsyncTask(context, printerAddress).execute(templates);
    }

    @NonNull
    @Override
    public String getDeviceKey() {
        return "Zebra_EZ320";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "EZ320";
    }
}
