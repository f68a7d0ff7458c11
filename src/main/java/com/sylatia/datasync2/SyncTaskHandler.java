/*
 * Runs one sync task at a time. ProcessTask skips a task whose status is "2", validates it with
 * checkSyncTaskInfo, then picks a processor by sync type through createSyncTaskProcessor and hands
 * the task to it. An image-progress indicator is switched on only for sync type "3" and is cleared
 * on every exit path. The two environment checks are separate static helpers: when network,
 * storage or Wi-Fi conditions are not met, each shows a long toast and returns false.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.annotation.Nullable;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 功能描述：同步任务处理者
 */
public class SyncTaskHandler
{
    public static final String TAG ="DataSync|SyncTaskHandler";

    /**
     * 处理同步任务
     * @param context 上下文
     * @param syncState 同步状态管理者
     * @param taskInfo 要处理的任务
     * @param progressListener 处理进度监听者(可为空)
     * @throws Exception
     */
    public synchronized static void ProcessTask(Context context, SyncState syncState, SyncTaskInfo taskInfo, @Nullable IProgressListener progressListener) throws Exception
    {
        // The method is static synchronized, so calls from different threads are serialized on the
        // class lock and only one task is processed at a time. The indicator is created before the
        // try so the finally block can clear it even when the task is skipped early or a processor
        // throws.
        SyncTaskProcessThread.ShowImageProocessState showImageProocessState = new SyncTaskProcessThread.ShowImageProocessState(context);
        try{
            LogEx.i(TAG, "TaskId=" , taskInfo.getTaskId(), "开始处理中");
            if("2".equals(taskInfo.getStatus())){
                //任务已经完成,不需要再操作了,放弃执行
                return;
            }
            if("3".equals(taskInfo.getSyncType())){
                showImageProocessState.setIsShow(true);
            }
            // Validation runs before any processor is built, so a type "1" task without request
            // content fails with SyncTaskException before any processing work starts.
            checkSyncTaskInfo(taskInfo);
            ISyncTaskProcessor processor = createSyncTaskProcessor(taskInfo,syncState,progressListener,context);
            // Exceptions from the processor reach the caller only after the finally block has
            // cleared the indicator.
            processor.Process(taskInfo);
            LogEx.i(TAG, "TaskId=" , taskInfo.getTaskId(), "处理完毕");
        }finally {
            showImageProocessState.clear();
        }
    }

    /**
     * 根据不同的任务类型,来进行环境检查
     * @param taskInfo
     * @param context
     * @return
     */
    protected static boolean checkMobileEnvironment(SyncTaskInfo taskInfo, Context context)
    {
        // Only the no-network case is checked. The toast text depends on the sync type, and any
        // other type, such as "4", returns false without a toast.
        if(!NetUtils.checkNetworkIsAvailable(context)){
            if ("1".equals(taskInfo.getSyncType())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.error_upload_data_of_none_net));
            }else if("3".equals(taskInfo.getSyncType())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.error_upload_image_of_none_net));
            }else if("2".equals(taskInfo.getSyncType())){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.error_down_data_of_none_net));
            }

            return false;
        }

        //TODO 其它或许也要进行检查.
        return true;
    }

    /**
     * 对同步任务进行初始的基本检查,检查不过抛出
     * @param taskInfo 要检查的任务
     * @throws SyncTaskException
     */
    public static void checkSyncTaskInfo(SyncTaskInfo taskInfo) throws SyncTaskException {
        //系统消息和图片消息无需上传数据
        if ("1".equals(taskInfo.getSyncType()))
        {
            // Only type "1" needs a request body; tasks of every other type pass this check
            // whatever their content.
            if (TextUtils.isEmpty(taskInfo.getRequestContent()))
            {
                throw new SyncTaskException(CustomExceptionCode.RRROR_MESSAGE_OF_NO_REQUEST_CONTENT, TextUtils.getString(R.string.error_of_no_request_content));
            }
        }
    }

    /**
     * 检查上传图片的环境
     */
    public static boolean checkUploadImageEnvironment(Context context) {
        // External storage must be mounted before the Wi-Fi rule is checked. Each failure logs a
        // warning, shows a long toast and returns false.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            LogEx.w(TAG, "SD卡不存在无法上传文件");
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.error_of_no_sd));
            return false;
        }
        // When the Wi-Fi-only flag is set, any connection type other than Wi-Fi blocks the upload.
        if (UploadImageInfoDAO.getIsOnlyEnableWifiUpload() && (NetUtils.getNetworkType(context) != ConnectivityManager.TYPE_WIFI))
        {
            LogEx.w(TAG, "当前非wifi网络，无法上传图片");
            ToastEx.makeTextAndShowLong("当前非wifi网络，无法上传图片");
            return false;
        }
        return true;
    }

    /**
     * 根据不同的同步任务类型,创建不同的同步任务处理者
     * @param taskInfo 同步任务类型
     * @param syncState 同步状态管理者
     * @param progressListener 同步状态监听者(可为空)
     * @param context 上下文
     * @return 可用于处理同步任务的处理者
     * @throws SyncTaskException
     */
    public static ISyncTaskProcessor createSyncTaskProcessor(SyncTaskInfo taskInfo, SyncState syncState, @Nullable IProgressListener progressListener,Context context) throws SyncTaskException {
        ISyncTaskProcessor processor = null;
        // Dispatch is on the text form of the type. "1" builds the data upload processor without a
        // listener, "3" builds the image upload processor, and "2" and "4" share the download
        // processor.
        String syncType = String.valueOf(taskInfo.getSyncType());
        switch (syncType) {
            case "1":
                processor = new UploadDataTaskProcessor(context,syncState);
                break;

            // The listener may be null and is passed on as is to the image and download processors.
            case "3":
                processor = new UploadImageTaskProcessor(context,syncState,progressListener);
                break;

            case "2":
            case "4":
                processor = new DownloadDataTaskProcessor(context,syncState,progressListener);
                break;

            default:
                // Any other value fails at once, with the offending type in the message, so the
                // method never returns null.
                throw new SyncTaskException(SYNC_TASK_EXCEPTION_CODES.INVAILD_SYNC_TASK_TYPE, String.format("无效的同步任务类型值:%1$s", syncType));
        }
        return processor;
    }
}
