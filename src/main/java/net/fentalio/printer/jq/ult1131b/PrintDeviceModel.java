/*
 * Registers the ULT1131B as a print device, giving the key and display name the framework uses.
 * startPrint runs a new PrintAsyncTask with strict status checking on the given templates.
 */
package net.fentalio.printer.jq.ult1131b;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel extends BasePrintDeviceModel {

    @NonNull
    @Override
    public String getDeviceKey() {
        return "JQ_ULT1131B";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "ULT1131B";
    }

    @Override
    public void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates) {
        // A new task for each call, because an AsyncTask instance can be executed only once.
        new PrintAsyncTask(context, printerAddress).execute(templates);
    }
}
