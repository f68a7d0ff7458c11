/*
 * Runs one sync task record on its own thread and turns each outcome into a saved status plus
 * listener and toast feedback. It first requires a network, and for image uploads (type 3) also
 * mounted storage and the Wi-Fi rule. Each refusal saves the task as status 3 with the reason. A
 * type-2 download task can be preceded by a data upload. Processing then goes through
 * SyncTaskManager.processTask, and any exception is saved on the task, reported to the listener,
 * logged and toasted. ShowImageProocessState is a small stored flag for showing image upload
 * progress.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 同步任务处理线程
 */
public class SyncTaskProcessThread extends Thread {
    private static final String TAG = "DataSync|SyncTaskProcessThread";
    private final Context mContext;
    /**
     * Only has an effect for type-2 tasks, where SyncFullWorkThread.uploadData then runs first on
     * this same thread.
     */
    private final boolean mTryUploadFirst;
    private final SyncTaskInfo mTaskInfo;
    @Nullable
    private final IProgressListener mProgressListener;

    public SyncTaskProcessThread(
            Context context,
            boolean tryUploadFirst,
            SyncTaskInfo taskInfo,
            @Nullable IProgressListener progressListener) {
        mContext = context;
        mTryUploadFirst = tryUploadFirst;
        mTaskInfo = taskInfo;
        mProgressListener = progressListener;
    }

    @Override
    public void run() {
        String messageStr;
        int progress;
        try {
            // Without a network the task fails at once with status 3 and the reason saved, before
            // any processor runs. The listener is given index and max 0.
            if (!NetUtils.checkNetworkIsAvailable(mContext)) {
                messageStr = TextUtils.getString(R.string.info_NoConnect);
                mTaskInfo.setStatus("3");
                mTaskInfo.setf_response_message(messageStr);
                mTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                SyncTaskInfoDAO.saveOrUpdate(mTaskInfo);

                ToastEx.makeTextAndShowLong(messageStr);
                if (mProgressListener != null) {
                    mProgressListener.notifyProcess(messageStr, 0, 0, mTaskInfo);
                }
                return;
            }
            // Only type 3 needs the storage and Wi-Fi check. The callback saves the refusal on the
            // task, because checkIsCanUploadFile itself only logs, toasts and calls back.
            if("3".equals(mTaskInfo.getSyncType()))
            {
                if(!SyncTaskManager.checkIsCanUploadFile(mContext, s -> {
                    mTaskInfo.setStatus("3");
                    mTaskInfo.setf_response_message(s);
                    mTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                    SyncTaskInfoDAO.saveOrUpdate(mTaskInfo);
                    if (mProgressListener != null) {
                        mProgressListener.notifyProcess(s, 0, 0, mTaskInfo);
                    }
                }))
                {
                    return;
                }
            }

            /*先扫描上传*/
            if (("2".equals(mTaskInfo.getSyncType()))) {//只有下载数据才能执行此行为
                if (mTryUploadFirst) {//是否需要先上传数据才执行此同步
                    // Runs synchronously with a null listener, so upload progress is not reported.
                    // Any exception it throws skips the download and is handled by the catch
                    // below.
                    SyncFullWorkThread.uploadData(mContext, null);
                }
            }

            // Waits on the SyncTaskManager class lock if another task is being processed.
            SyncTaskManager.processTask(mContext, mTaskInfo, mProgressListener);
            if (mProgressListener != null) {
                progress = 0;
                // Pairs the finished text with the task's response message after processing. If
                // that message is null, %s prints it as "null".
                messageStr = String.format("%s:%s",
                        TextUtils.getString(com.sylatia.datasync.R.string.info_sync_finished),
                        this.mTaskInfo.getf_response_message());
                mProgressListener.notifyProcess(messageStr, progress, 0, this.mTaskInfo);
            }
        } catch (Exception exception) {
            // The failure handling has its own try so that an exception while saving or in a
            // callback is logged instead of escaping run().
            try {
                LogEx.d(TAG, "ProcessTask", exception.getMessage());
                mTaskInfo.setStatus("3");
                // getMessage() is null for exceptions created without a message, and that null is
                // what gets saved.
                mTaskInfo.setf_response_message(exception.getMessage());
                mTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                SyncTaskInfoDAO.saveOrUpdate(mTaskInfo);
                if (mProgressListener != null) {
                    progress = 0;
                    messageStr = String.format("%s:%s",
                            TextUtils.getString(com.sylatia.datasync.R.string.info_sync_error),
                            mTaskInfo.getf_response_message());
                    mProgressListener.notifyProcess(messageStr,
                            progress,
                            0,
                            mTaskInfo);
                }

                messageStr = String.format(
                        "任务ID为%1$s的同步任务的处理失败.错误信息为：%2$s",
                        mTaskInfo.getTaskId(),
                        exception);
                LogEx.i(TAG, messageStr);

                if (exception instanceof SyncTaskException) {
                    // The code becomes text through getSyncExceptionCodeMessage. That returns an
                    // empty string for codes it does not list, and the empty text is still
                    // toasted.
                    messageStr = SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) exception).getCode());
                    ToastEx.makeTextAndShowShort(messageStr);
                    // Code 54 is additionally logged as an error with the task's type, module and
                    // id; other codes only get the info log above.
                    if (54 == ((SyncTaskException) exception).getCode()) {//同步返回的数据无ID，是服务器异常
                        LogEx.e(TAG, messageStr, mTaskInfo.getSyncType(), mTaskInfo.getModuleCode(), mTaskInfo.getTaskId());
                    }
                } else {
                    // Any other exception is passed through LogHelper.getCauseException into
                    // NetUtils.handleAllKnownException, and the suggestion it supplies is toasted.
                    NetUtils.handleAllKnownException((cause, suggestion, stackTrace) -> {
                        ToastEx.makeTextAndShowShort(suggestion);
                    }, LogHelper.getCauseException(exception));
                }
            } catch (Exception callbackException) {
                LogEx.e(TAG, callbackException);
            }
        }
    }

    /**
     * Whether an image upload task is being processed, so its progress is shown. SyncTaskHandler
     * sets it for type "3" tasks and clears it when the task ends.
     */
    public static class ShowImageProocessState extends BaseState {
        public ShowImageProocessState(Context context) {
            // Stored under the name "ShowImageProocessState"; setIsShow writes its flag under the
            // key "isShow".
            super(context, "ShowImageProocessState");
        }

        public void setIsShow(boolean isShow) {
            // Each call writes the flag and commits it straight away.
            putBoolean("isShow", isShow).commit();
        }
    }
}
