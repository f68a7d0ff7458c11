/*
 * Registers the QR-386A as a print device with its key and display name. startPrint runs a new
 * PrintAsyncTask on the given templates.
 */
package net.fentalio.printer.qirui.qr386;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel extends BasePrintDeviceModel {

    @NonNull
    @Override
    public String getDeviceKey() {
        return "QiRui_386A";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "QR-386A";
    }

    @Override
    public void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates) {
        // A new task for each call, because an AsyncTask instance can be executed only once.
        new PrintAsyncTask(context, printerAddress).execute(templates);
    }
}
