/*
 * Loads or creates the stitching Task for a session and keeps it in mTask. findByIdOrCreateTask
 * runs on a new thread: it looks the task up by id and falls back to createTask. It then calls the
 * listener with the task and whether it was found, so that callback arrives on the worker thread.
 * createTask does nothing once mTask is set, so a found or earlier task is never replaced.
 * getTaskWorkDirPath needs a prepared task.
 */
package com.baidu.ai.easydl.montage.service;

import android.content.Context;
import android.database.SQLException;

import com.baidu.ai.easydl.montage.model.Task;
import com.baidu.ai.easydl.montage.model.TaskDAO;
import com.baidu.ai.easydl.montage.utils.FileUtil;

import java.util.List;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.Utils;

/**
 * 存放拼图的任务数据操作
 */
public class TaskPresenter {
    private final TaskPresenterListener mListener;
    public static final int TASK_TYPE_MOBILE_PHOTO = 2;
    private final Context mContext;
    private final TaskDAO mTaskDAO;
    private Task mTask;

    public TaskPresenter(Context context, TaskPresenterListener listener) {
        mContext = context;
        mListener = listener;
        mTaskDAO = new TaskDAO(context);
    }

    public void createTask(int taskType) throws SQLException {
        if (mTask != null) {
            return;
        }
        Task task = new Task();
        task.setTaskType(taskType);
        // The id is the current time as a 17-digit yyyyMMddHHmmssSSS number, which fits in a long.
        // Two tasks created in the same millisecond get the same id.
        String dateTime = InnerClock.getCurrentDateTime("yyyyMMddHHmmssSSS");
        long taskId = Utils.obj2long(dateTime);
        String taskWorkDirPath = BaiduCameraStartHelper.getTaskWorkDirPath(mContext, taskId);
        // Any directory already at this task's path is handed to deleteDirAsync before makeDir
        // creates it.
        FileUtil.deleteDirAsync(taskWorkDirPath);
        FileUtil.makeDir(taskWorkDirPath);
        task.setId(taskId);
        task.setPackPath(taskWorkDirPath);
        // The create time is stored in seconds, not milliseconds.
        task.setCreateTime(System.currentTimeMillis() / 1000);
        mTaskDAO.update(task);
        mTask = task;
    }

    public void findByIdOrCreateTask(long id, int taskType) {
        new Thread(() -> {
            boolean has = findTaskById(id);
            if (!has) {
                createTask(taskType);
            }
            if (mListener != null) {
                mListener.onTaskPrepared(mTask, has);
            }
        }).start();
    }

    public boolean findTaskById(long id) throws SQLException {
        Task task = mTaskDAO.getById(id);
        if (task == null) {
            return false;
        }
        mTask = task;
        return true;
    }

    public Task getTask() {
        return mTask;
    }

    /**
     * Throws NullPointerException if no task has been found or created yet.
     */
    public String getTaskWorkDirPath() {
        return mTask.getPackPath();
    }

    public interface TaskPresenterListener {
        void onTaskPrepared(Task task, boolean isFound);

        void onLoadTakenPhotosCompleted(List<String> photos);
    }
}
