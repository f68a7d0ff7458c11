/*
 * Sends reverse-approval requests for a loading bill or an unloading plan and runs a runnable once
 * the server accepts. Failures show an error box. isEnable tells callers whether the
 * EnableUnApprove4UnloadOrLoad setting is on, passing isEnableV5_NewDelivery as the second
 * argument.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.content.Context;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4UnApproveLoadOrUnload {
    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableUnApprove4UnloadOrLoad"  ,CM01_LesseeCM.isEnableV5_NewDelivery());
    }

    /**
     * planId is sent as "TID". runnable is called without a null check, so it must not be null.
     */
    public  static void requestOnline4Load(Context context, String planId, Runnable runnable) {
        try {
            LogEx.i("DMS.api.BillForTakeProduct.BackAudit", "装车反审核", "planId=",planId);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("DMS.api.BillForTakeProduct.BackAudit")
                    .addRequestParams("TID", planId)
                    .setOnError((e1) -> {
                        MessageUtils.showErrorMessageBox(
                                context,
                                "",
                                e1.toString(), false);
                    })
                    .setOnSuccess(emptyEntity -> runnable.run())
                    .requestAsyncWithDialog(ActivityTracker.requireActivity(), AsyncEmptyEntity.class);
        } catch (Exception e) {
            LogEx.w("DMS.api.BillForTakeProduct.BackAudit", "装车反审核", e);
            MessageUtils.showErrorMessageBox(
                    context,
                    "",
                    e.toString(), false);
        }
    }

    /**
     * Same flow as requestOnline4Load, but for the UnloadVehicle action; planId is sent as
     * "PlanId" instead of "TID".
     */
    public  static void requestOnline4Unload(Context context, String planId, Runnable runnable) {
        try {
            LogEx.i("DMS.api.UnloadVehicle.BackAudit", "卸车反审核", "planId=",planId);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("DMS.api.UnloadVehicle.BackAudit")
                    .addRequestParams("PlanId", planId)
                    .setOnError((e1) -> {
                        MessageUtils.showErrorMessageBox(
                                context,
                                "",
                                e1.toString(), false);
                    })
                    .setOnSuccess(emptyEntity -> runnable.run())
                    .requestAsyncWithDialog(ActivityTracker.requireActivity(), AsyncEmptyEntity.class);
        } catch (Exception e) {
            LogEx.w("DMS.api.UnloadVehicle.BackAudit", "卸车反审核", e);
            MessageUtils.showErrorMessageBox(
                    context,
                    "",
                    e.toString(), false);
        }
    }
}
