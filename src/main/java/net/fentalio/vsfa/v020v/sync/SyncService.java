package net.fentalio.vsfa.v020v.sync;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * 上传任务的入口：为已记录好上传明细(SyncTaskManager.createUploadData / createUploadImage)的一批数据
 * 创建同步任务记录，并启动上传服务(UploadService)去执行。
 */
public final class SyncService {
    private static final String TAG = "SyncService";

    private SyncService() {
    }

    /**
     * 启动上传服务，处理所有未完成的上传任务
     */
    public static void start(Context context) {
        UploadService.start(context);
    }

    /**
     * 按定时上传的间隔尝试启动上传服务(间隔未到时只检查延迟上传的图片任务)
     */
    public static void tryUpload(Context context) {
        UploadService.tryUpload(context);
    }

    public static void startUploadDataService(Context context, String moduleCode, String taskId) {
        startUploadDataService(context, moduleCode, taskId, true);
    }

    /**
     * 创建上传数据的任务(任务ID即上传明细的f_task_id)
     *
     * @param isStartNow false 时只创建任务，由下一次上传服务执行
     */
    public static void startUploadDataService(Context context, String moduleCode, String taskId, boolean isStartNow) {
        SyncTaskInfo taskInfo = SyncTaskManager.newSyncTaskInfoEntity(taskId, moduleCode, SyncTaskInfo.TASK_TYPE_OF_UPLOAD_DATA);
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
        LogEx.i(TAG, "startUploadDataService", moduleCode, "TaskId=", taskId);
        if (isStartNow) {
            start(context);
        }
    }

    public static SyncTaskInfo startUploadImageService(Context context, String moduleCode, String taskId) {
        return startUploadImageService(context, moduleCode, taskId, CM01_LesseeCM.getImageUploadChannel(), true);
    }

    /**
     * 创建上传图片的任务(任务ID为 taskId + "_IMAGE"，与 createUploadImage 记录的图片对应)
     *
     * @param uploadImageChannel 图片上传通道(UploadImageChannel)，其他值走本地服务器上传
     * @return 创建的图片上传任务
     */
    public static SyncTaskInfo startUploadImageService(Context context, String moduleCode, String taskId, String uploadImageChannel, boolean isStartNow) {
        SyncTaskInfo taskInfo = SyncTaskManager.newSyncTaskInfoEntity(taskId + SyncTaskManager.IMAGE_EXTEND, moduleCode, SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE);
        taskInfo.setUploadImageChannel(uploadImageChannel);
        SyncTaskInfoDAO.saveOrUpdate(taskInfo);
        LogEx.i(TAG, "startUploadImageService", moduleCode, "TaskId=", taskInfo.getTaskId(), "Channel=", uploadImageChannel);
        if (isStartNow) {
            start(context);
        }
        return taskInfo;
    }
}
