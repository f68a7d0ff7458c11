/*
 * Holds the user behind a wait dialog until a background sync task reports its upload result, then
 * continues with a callback the caller supplies. waitForUploadFinished checks the network and
 * starts the task. doInBackground_ProcessIt polls SyncTaskManager once per second until it reads a
 * success or error status or a timeout set in server config passes, then hands off to
 * onUploadSuccess, onUploadError or onUploadTimeout. Success and the dialog choices end either in
 * go2Next or in a fresh monitor for the same task id. The isCancelled checks between steps stop a
 * cancelled run from showing dialogs or moving on a second time.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class SyncUploadProgressMonitor extends ParallelAsyncTask4CpuWithDialog {
    private static final String TAG = SyncUploadProgressMonitor.class.getSimpleName();

    /**
     * Sync task id polled through SyncTaskManager; with "_IMAGE" appended it is also the f_id read
     * from t_sync_task_record.
     */
    private final String mTaskId;
    /**
     * Wait limit in seconds, read again at the start of each run and logged on error and timeout.
     */
    private int mUploadTimeoutS;
    /**
     * Continuation for when the user may move on; may be null, and go2Next then does nothing.
     */
    private final Runnable mOnNext;

    /**
     * With no network it skips polling, shows a toast and an OK box, and runs onNext only when
     * that box is clicked; otherwise it starts a monitor, which then passes onNext on.
     */
    public static void waitForUploadFinished(Context context, final String taskId, Runnable onNext) {
        if(!NetUtils.checkNetworkIsAvailable(context))
        {
            LogEx.w(TAG, "检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            MessageUtils.showOkMessageBox(context, TextUtils.getString(R.string.j1028), TextUtils.getString(R.string.h1232), new OnNoRepeatDialogClickListener(){
                @Override
                protected void onClickEx(DialogInterface dialog, int which) {
                    if(onNext!=null){
                        onNext.run();
                    }
                }
            });
        }else{
            new SyncUploadProgressMonitor(context,taskId,onNext).execute();
        }
    }

    private SyncUploadProgressMonitor(Context context, final String taskId,Runnable onNext) {
        super(context, TextUtils.getString(R.string.label_UploadData));
        mTaskId = taskId;
        mOnNext=onNext;
    }

    @Override
    protected Boolean doInBackground_ProcessIt() throws Exception {
        long bt = SystemClock.elapsedRealtime();
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",167); return null;}
        updateWaitingDialogMessage("开始上传中");
        // Read on every run, so a "continue waiting" restart picks up a changed setting. Elapsed
        // time is compared in fractional seconds: with the default of 10, a poll at 10.0 s still
        // runs and the loop ends once more than 10 s have passed.
        mUploadTimeoutS = CM01_LesseeCM.getIntOnlyFromMainServer("SyncUploadProgressMonitorTimeoutS",10);
        // poll the upload task status once per second until the timeout elapses
        while (((SystemClock.elapsedRealtime() - bt) / 1000D) <= mUploadTimeoutS)
        {
            if(isCancelled()){LogEx.d(TAG,"isCancelled=",205); return false;}

            // The code treats "2" as success and "3" as failure. Any other value, null included,
            // keeps the loop going, and only values other than "1" are logged.
            final String taskStatus = SyncTaskManager.getTaskStatus(mTaskId);
            if("2".equalsIgnoreCase(taskStatus)){
                if(isCancelled()){LogEx.d(TAG,"isCancelled=",231); return false;}
                onUploadSuccess(bt);
                return true;
            }
            if("3".equalsIgnoreCase(taskStatus)){
                if(isCancelled()){LogEx.d(TAG,"isCancelled=",241); return false;}
                onUploadError(bt);
                return false;
            }
            if(!"1".equalsIgnoreCase(taskStatus)){
                LogEx.i(TAG,"文件上传状态不是预期的上传中1的状态",taskStatus,"1秒后再检测上传任务状态","总的耗时=",SystemClock.elapsedRealtime() - bt);
            }
            // cancel(false) does not interrupt this sleep, so a cancel from the dialog is seen by
            // the check right after it, up to about a second later.
            Thread.sleep(1000);
            if(isCancelled()){LogEx.d(TAG,"isCancelled=",221); return false;}
        }
        // Reached only when the time limit passed without a "2" or "3" status.
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",253); return false;}
        onUploadTimeout(bt);
        return false;
    }

    /**
     * Passes mOnNext through publishProgress instead of calling it directly, so it runs through
     * the base task's progress handling.
     */
    private void go2Next() {
        if(mOnNext!=null) {
            publishProgress(new Runnable[]{mOnNext});
        }
    }

    @Override
    protected void onPreExecute() {
        // Only when this server flag is set can the user leave the wait. A back-press cancel and
        // the negative button both call cancel(false) and run mOnNext at once, and the polling
        // loop stops at its next isCancelled check. Otherwise the base class shows its own dialog.
        boolean isCancelable = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("SyncUploadProgressMonitorCancelable");
        if(isCancelable)
        {
            mWaitingDialog = new ProgressDialog(mContext);
            mWaitingDialog.setTitle(mActionName);
            mWaitingDialog.setMessage(TextUtils.getString(R.string.f1013));
            mWaitingDialog.setCancelable(true);
            mWaitingDialog.setOnCancelListener((DialogInterface dialog) -> {
                LogEx.w(TAG,"用户取消了上传等待","OnCancelListener");
                SyncUploadProgressMonitor.this.cancel(false);
                go2Next();
            });
            mWaitingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不等了", new OnNoRepeatDialogClickListener(){
                protected void onClickEx(DialogInterface dialog, int which) {
                    LogEx.w(TAG,"用户 选择 不等了");
                    SyncUploadProgressMonitor.this.cancel(false);
                    go2Next();
                }
            });
            MessageUtils.showDialogSafely(mWaitingDialog);
        }else{
            super.onPreExecute();
        }
    }

    private void onUploadError(long bt) {
        // Reads the failure text of the image record; for example, task id "T7" is looked up as
        // f_id "T7_IMAGE".
        String message = DBHelper.getStringByArgs("select f_response_message\n" +
                "from t_sync_task_record\n" +
                "where f_id = ?1",new String[]{mTaskId + "_IMAGE"});
        LogEx.w(TAG,"上传数据失败","f_response_message=",message,"mUploadTimeoutS=",mUploadTimeoutS,"总的耗时=",SystemClock.elapsedRealtime() - bt);
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",293); return;}
        message = String.format(TextUtils.getString(R.string.z1058),message);
        ToastEx.makeTextAndShowLong(message);
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",303); return;}
        String finalMessage = message;
        // Both buttons start SyncService. "后台上传" then moves on through go2Next, while "继续等待上传"
        // starts a new monitor for the same task and callback, which waits the full timeout again.
        publishProgress(new Runnable[]{() -> MessageUtils.showQuestionMessageBox(mContext,
                finalMessage,
                "后台上传",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        if(isCancelled()){LogEx.d(TAG,"isCancelled=",315); return;}
                        LogEx.w(TAG,"用户不再等待,选择后台上传");
                        SyncService.start(mContext);
                        go2Next();
                    }
                },
                "继续等待上传",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        if(isCancelled()){LogEx.d(TAG,"isCancelled=",329); return;}
                        LogEx.w(TAG,"用户继续等待上传");
                        SyncService.start(mContext);
                        new SyncUploadProgressMonitor(mContext, mTaskId,mOnNext).execute();
                    }
                }
        )});
    }

    private void onUploadSuccess(long bt) {
        LogEx.i(TAG,"照片上传成功","总的耗时=",SystemClock.elapsedRealtime() - bt);
        go2Next();
    }

    private void onUploadTimeout(long bt) {
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",359); return;}
        final String message;
        final String status;
        // Status and message of the image record are read only for the log; if there is no row,
        // both stay null.
        final KeyValueEntity keyValueEntity = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("select f_status,f_response_message\n" +
                "from t_sync_task_record\n" +
                "where f_id = ?1"
                , new String[]{mTaskId + "_IMAGE"}));
        status = keyValueEntity==null?null:keyValueEntity.getKey();
        message = keyValueEntity==null?null:keyValueEntity.getValue();

        LogEx.w(TAG,"上传数据超时","f_status=",status,
                "f_response_message=",message,
                "mUploadTimeoutS=",mUploadTimeoutS,"总的耗时=",SystemClock.elapsedRealtime() - bt);
        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1443));
        if(isCancelled()){LogEx.d(TAG,"isCancelled=",378); return;}
        // Unlike the error dialog, neither button here starts SyncService: one moves on, and the
        // other restarts the wait with a new monitor.
        publishProgress(new Runnable[]{() -> MessageUtils.showQuestionMessageBox(mContext,
                "等待上传超时",
                "当前网速可能有点儿慢",
                "后台上传",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        if(isCancelled()){LogEx.d(TAG,"isCancelled=",390); return;}
                        LogEx.w(TAG,"用户不再等待,选择后台上传");
                        go2Next();
                    }
                },
                "继续等待上传",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        if(isCancelled()){LogEx.d(TAG,"isCancelled=",403); return;}
                        LogEx.w(TAG,"用户选择继续等待上传");
                        new SyncUploadProgressMonitor(mContext, mTaskId,mOnNext).execute();
                    }
                }
        )});
    }
}
