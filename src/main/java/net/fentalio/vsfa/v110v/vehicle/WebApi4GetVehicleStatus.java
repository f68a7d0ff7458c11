/*
 * Runs the GetVehicleStatus web action before continuing, but only when the
 * EnableGetVehicleStatusFirst setting is on; otherwise it continues at once. Continuing means
 * running the given runnable.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.content.Context;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4GetVehicleStatus {
    /**
     * Also used as the action name, so log lines and the request share one label.
     */
    private static final String TAG = "VehicleCall."+"GetVehicleStatus."+"GetVehicleStatus";

    /*是否启用 */
    private static boolean isEnable(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableGetVehicleStatusFirst");
    }

    /**
     * 完成后, 要么提示错误, 要么调用runnable.run();
     * 未启用时直接调用runnable.run();
     *  */
    public static void requestOnline(Context context, Runnable runnable) {
        if (!isEnable()) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        LogEx.i(TAG, "请求中");
        // The response body is empty; only success or failure matters. On failure a message box
        // shows the error and the runnable is not run.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName(TAG)
                .setOnError((e) -> {
                    MessageUtils.showOkMessageBox(context,
                            "",
                            e.getMessage());
                })
                .setOnSuccess(emptyEntity -> {
                    if (runnable != null) {
                        runnable.run();
                    }
                }).requestAsync(AsyncEmptyEntity.class);
    }
}
