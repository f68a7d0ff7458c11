/*
 * Device model registered under the key "JQ_EXP341", with its own display name; each startPrint
 * call runs a new PrintAsyncTask for the given address and templates.
 */
package net.fentalio.printer.jq.exp341;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.printer.BasePrintDeviceModel;
import net.fentalio.framework.printer.BaseTemplate;

public class PrintDeviceModel extends BasePrintDeviceModel {
    @Override
    public void startPrint(@NonNull Context context, @NonNull String address, @NonNull BaseTemplate ... templateList) {
        // An AsyncTask instance can be executed only once, so each call creates a new task.
        new PrintAsyncTask(context, address).execute(templateList);
    }

    @NonNull
    @Override
    public String getDeviceKey() {
        return "JQ_EXP341";
    }

    @NonNull
    @Override
    public String getDeviceName() {
        return "EXP342";
    }
}
