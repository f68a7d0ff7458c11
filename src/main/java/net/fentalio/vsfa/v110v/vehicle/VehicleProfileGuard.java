/*
 * Makes sure a local vehicle profile exists before a page continues, and otherwise leads the user
 * through downloading delivery data. ensureVehicleProfile runs onReady at once when hasVehicle
 * finds a non-blank vehicle ID; otherwise it asks the user, and the download button calls
 * downloadDeliveryData. Failure goes to showRetryDialog, whose retry calls downloadDeliveryData
 * again, while success rechecks the profile before running onReady. The same isSlaveDomain flag is
 * passed through every step, so the checks and the download use one domain.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.Activity;
import android.content.DialogInterface;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

/**
 * 车辆档案本地完整性引导。编排流程通用,各页面只需提供主库/副库开关与就绪后续步。
 */
public final class VehicleProfileGuard {
    public static final String TAG = "VehicleProfileGuard";

    /**
     * 各页面自身的不同点:①isSlaveDomain(主库/副库)②本地校验通过后执行的后续步(onReady)。
     * 校验失败时由本方法统一弹"车辆信息未下载"框;用户点下载后走 DownDeliveryDialog;
     * 下载成功后再次校验本地车辆档案:有则 onReady,无则提示仍无车辆档案。
     */
    public static void ensureVehicleProfile(final Activity activity, final boolean isSlaveDomain,
                                            final Runnable onReady) {
        // A finishing page gets nothing, and onReady is not run.
        if (activity.isFinishing()) return;
        if (hasVehicle(isSlaveDomain)) {
            onReady.run();
            return;
        }
        // The cancel button is given no listener here, so only the download button moves the flow
        // on.
        LogEx.i(TAG, isSlaveDomain, "本地无车辆档案,引导下载配送数据");
        MessageUtils.showQuestionMessageBox(activity,
                TextUtils.getString(R.string.label_VehicleInfoNotDownloaded),
                TextUtils.getString(R.string.label_cancel),
                null,
                TextUtils.getString(R.string.label_down_delivery),
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        downloadDeliveryData(activity, isSlaveDomain, onReady);
                    }
                });
    }

    /**
     * 本地车辆档案判定:vehicleID 非空即视为存在
     */
    public static boolean hasVehicle(boolean isSlaveDomain) {
        String vehicleId =  MS09_VehicleEntity.DAO.getVehicleID(isSlaveDomain);
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(vehicleId);
    }

    public static void downloadDeliveryData(final Activity activity, final boolean isSlaveDomain,
                                             final Runnable onReady) {
        // The download dialog's own error dialog is turned off, so failures are shown only through
        // showRetryDialog.
        new DownDeliveryDialog(activity, new DownDeliveryDialog.OnDownloadListener() {
            @Override
            public void onDownloadFaild() {
                // The no-argument failure forwards a null message, so both failure callbacks
                // follow one path.
                onDownloadFaild(null);
            }

            @Override
            public void onDownloadFaild(String errorMsg) {
                // Download callbacks may arrive after the page has started finishing, so they stop
                // there.
                if (activity.isFinishing()) return;
                LogEx.w(TAG, isSlaveDomain, "下载配送数据失败", errorMsg);
                showRetryDialog(activity, isSlaveDomain, onReady, errorMsg);
            }

            @Override
            public void onDownloadSuccess() {
                if (activity.isFinishing()) return;
                // A successful download is not enough on its own; the vehicle ID is read again
                // before onReady runs.
                if (hasVehicle(isSlaveDomain)) {
                    onReady.run();
                } else {
                    LogEx.w(TAG, isSlaveDomain, "配送数据下载成功但本地仍无车辆档案");
                    // This path neither runs onReady nor offers another download.
                    MessageUtils.showOkMessageBox(activity, "",
                            TextUtils.getString(R.string.label_VehicleInfoStillEmptyAfterDownload));
                }
            }
        })
                .setSlaveDomain(isSlaveDomain)
                .setIsShowErrorDialog(false)
                .show();
    }

    public static void showRetryDialog(final Activity activity, final boolean isSlaveDomain,
                                        final Runnable onReady, final String errorMsg) {
        // Each retry opens a fresh download dialog, so the user can retry as often as wanted until
        // choosing cancel.
        MessageUtils.showQuestionMessageBox(activity,
                DownDeliveryDialog.appendErrorMsg(
                        TextUtils.getString(R.string.label_DownloadDeliveryDataFailed), errorMsg),
                TextUtils.getString(R.string.label_cancel),
                null,
                TextUtils.getString(R.string.label_redownload),
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        downloadDeliveryData(activity, isSlaveDomain, onReady);
                    }
                });
    }
}
