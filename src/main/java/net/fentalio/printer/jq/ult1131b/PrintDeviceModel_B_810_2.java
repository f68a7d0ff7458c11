/*
 * Describes the B-810-2 device, which reuses the ULT1131B print task and wrapper under its own key
 * and name.
 */
package net.fentalio.printer.jq.ult1131b;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel_B_810_2 extends BasePrintDeviceModel {

    @NonNull
    @Override
    public String getDeviceKey() {
        return "B_810_2";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "B-810-2";
    }

    @Override
    public void startPrint(@NonNull Context context, @NonNull String printerAddress, @NonNull BaseTemplate... templates) {
        PrintAsyncTask task = new PrintAsyncTask(context, printerAddress);
        // Turns off strict status checking. A failed status query then neither stops the job
        // before printing nor counts as a failed poll afterwards.
        task.setCheckState(false);
        task.execute(templates);
    }

}
