/*
 * Runs the server-side HongChong call for one visit and guards when it may start. startHongChong
 * is the entry point: it refuses while a customer visit is in progress, and sends the user to the
 * sync manager while local data is unuploaded. Otherwise it asks for confirmation, then
 * invokeHongChongOnline sends the request under a progress dialog and re-downloads delivery data.
 * invokeHongChongOnlineSync sends the same request blocking on the calling thread, without the
 * download step.
 */
package net.fentalio.vsfa.v110v.vehicle.hongchong;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.WorkerThread;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class WebApi4HongChong {
    /**
     * Also used as the server action name when CM01_LesseeCM.isEnableV5_NewHongChong() is false,
     * so changing this value changes the request as well as the log tag.
     */
    private static final String TAG = "VehicleCall.RedDocument.RedDocument";

    /**
     * 在线执行作废操作
     */
    private static void invokeHongChongOnline(final BaseActivity activity, final String visitId, final Runnable onSuccessRunnable) {
        // The download state is written before the request is sent, so it is already set even when
        // the request then fails.
        LogEx.i(TAG, "执行作废操作", "visitId=", visitId);
        VSfaConfig.setDeliveryDataDownloadState("ZUOFEI");
        // A server error is shown in an OK box and onSuccessRunnable does not run. On success a
        // DownDeliveryDialog reloads delivery data, and onSuccessRunnable runs only if that
        // download also succeeds; a failed download is just logged.
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName(CM01_LesseeCM.isEnableV5_NewHongChong() ? "DMS.api.RedDocument.RedDocument" : TAG)
                .addRequestParams("VisitID", visitId)
                .setOnError(error -> MessageUtils.showOkMessageBox(activity, "", error.getMessage()))
                .setOnSuccess(entity -> new DownDeliveryDialog(activity, new DownDeliveryDialog.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        LogEx.i(TAG, "执行作废操作成功,且下载配送数据成功");
                        if(onSuccessRunnable != null) {
                            onSuccessRunnable.run();
                        }
                    }

                    @Override
                    public void onDownloadFaild() {
                        LogEx.w(TAG, "执行作废操作成功,但是重新下载配送数据失败");
                    }
                }).show())
                .requestAsyncWithDialog(activity, AsyncEmptyEntity.class, activity.getString(R.string.label_IsHongChonging));
    }

    /**
     * 在线执行作废操作,在同步线程中执行
     */
    @WorkerThread
    public static void invokeHongChongOnlineSync(final String visitId) throws Exception {
        // Meant for a background thread: request() blocks, and any exception it throws propagates
        // to the caller instead of being shown to the user.
        LogEx.i(TAG, "以同步模式执行作废操作", "visitId=", visitId);
        VSfaConfig.setDeliveryDataDownloadState("ZUOFEI");
        AsyncEmptyEntity entity2 = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName(CM01_LesseeCM.isEnableV5_NewHongChong() ? "DMS.api.RedDocument.RedDocument" : TAG)
                .addRequestParams("VisitID", visitId)
                .request(AsyncEmptyEntity.class);
        // Only the raw response text is logged, or null when no entity came back; the result is
        // not otherwise checked.
        LogEx.i(TAG, "以同步模式执行作废操作","结果=", ((entity2 == null)? null : entity2.OriginalResponseString));
    }

    public static void startHongChong(final BaseActivity mActivity, final String visitId, final Runnable onSuccessRunnable) {
        if(VSfaConfig.isHadVisitingCustomer()){
            ToastEx.makeTextAndShowLong(mActivity.getString(R.string.label_HadDeliveryCustomerCantHongChong));
            return;
        }
        // Pending local data also blocks the operation. The dialog only offers to open
        // SyncTaskManagerActivity, and the user must start the operation again after uploading.
        if(VSfaConfig.hasUnUploadedDataTask()) {
            MessageUtils.showQuestionMessageBox(mActivity,
                    R.string.label_UploadLocaDataToOpeation,
                    R.string.label_cancel,
                    null,
                    R.string.label_upload,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            mActivity.startActivity(new Intent(mActivity, SyncTaskManagerActivity.class));
                        }
                    });
            return;
        }
        MessageUtils.showQuestionMessageBox(mActivity, R.string.label_HongChongInfoMsg,
                R.string.label_cancel, null,
                R.string.label_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeHongChongOnline(mActivity, visitId, onSuccessRunnable);
                    }
                });
    }
}
