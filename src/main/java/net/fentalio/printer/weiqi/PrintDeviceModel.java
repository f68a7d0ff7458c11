/*
 * Identifies the CX801 model by key and display name, and on each startPrint call starts a fresh
 * weiqi PrintAsyncTask for the given address and templates, so every request opens its own
 * connection.
 */
package net.fentalio.printer.weiqi;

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
        return "WeiQi_CX801";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "CX801";
    }
}
