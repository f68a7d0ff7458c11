/*
 * Uploads a list of images in the background behind a waiting dialog, reporting the outcome
 * through caller-supplied callbacks. Each item is first reduced to a relative path and dropped if
 * the local upload records or the file server already show it as uploaded. The rest are written as
 * one upload task under mTaskId, a SyncTaskProcessThread is started to do the transfer, and the
 * worker polls that task's status once per second until success, failure or timeout. Callbacks are
 * wrapped as Runnables and handed to publishProgress rather than called on the worker thread.
 * Retry dialogs start a new uploader with the same list, actions and task id.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessThread;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;
import com.sylatia.datasync2.network.bos.BOSHttpFileTransferor;
import com.sylatia.datasync2.network.cos.COSHttpFileTransferor;
import com.sylatia.datasync2.network.obs.OBSHttpFileTransferor;
import com.sylatia.datasync2.network.oss.OSSHttpFileTransferor;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * Generic over the caller's item type, so any image representation can be passed in as long as the
 * actions object can turn each item into a relative path.
 */
public class SyncImageUploader<ImagePathType>
        extends ParallelAsyncTask4CpuWithDialog {
    private static final String TAG = "SyncImageUploader";
    private final List<ImagePathType> mImagePathList;
    /**
     * Shared by retries so they keep the same task id; the status record in t_sync_task_record is
     * read under this id plus the suffix "_IMAGE".
     */
    private final String mTaskId;
    private final OnUploadActions<ImagePathType> mActions;
    /**
     * Only used to choose which configuration key decides whether the waiting dialog can be
     * cancelled, and passed on unchanged to retries.
     */
    private final String mFrom;
    /**
     * Set only just before polling starts, so the error log shows 0 when the task fails before
     * that point.
     */
    private int mUploadTimeoutS;

    /**
     * Caller hooks for one upload; an instance keeps its file transferor after the first
     * successful lookup, so reusing it across retries avoids rebuilding the transferor.
     */
    public abstract static class OnUploadActions<ImagePathType>{
        protected final Context mContext;
        public OnUploadActions(Context context){
            mContext = context;
        }

        @NonNull
        @WorkerThread
        public abstract String getModuleCode();

        @WorkerThread
        @NonNull
        protected abstract String getUploadImageChannel();

        /**
         * 上传超时的时间（秒） totalUploadTimeoutS
         * @return 值
         */
        protected int getUploadTimeoutS(){
            // Read from the main server configuration, with 60 passed as the fallback.
            return CM01_LesseeCM.getIntOnlyFromMainServer("SyncImageUploaderTimeoutS", 60);
        }

        /**
         * 返回某个图片的相对路径
         * @param oneOfLocalImages 某个需要上传的图片
         * @return 相对路径
         */
        @WorkerThread
        @NonNull
        public abstract String getRelativeImagePath(@NonNull ImagePathType oneOfLocalImages);

        /**
         * Stays null for channels other than "1" to "4", so for those channels every
         * getFileTransferor call runs the lookup again and gets null again.
         */
        protected BaseOSSFileTransferor mFileTransferor;

        /**
         * 返回文件上传操作类(其内部包含了文件是否存在的操作,用以解决重复上传的问题)
         * @return 文件上传操作类
         */
        @Nullable
        @WorkerThread
        public BaseOSSFileTransferor getFileTransferor() throws SyncTaskException {
            // Lazy creation happens on the worker thread, matching the annotation, because the
            // transferor constructors take the current sync state.
            if(mFileTransferor == null)
                mFileTransferor = SyncImageUploader.getFileTransferor(mContext, getUploadImageChannel());
            return mFileTransferor;
        }

        /**
         * 是否需要上传(在文件服务器上已存在则无需上传)
         * @param relativeImagePath 相对路径
         * @return 是否需要上传
         * @throws Exception 检测时产生异常
         */
        @WorkerThread
        protected boolean isNeed2Upload(String relativeImagePath) throws Exception {
            // A null transferor means a channel without an existence check, so every image is
            // treated as needing upload.
            if (getFileTransferor()==null) {
                LogEx.i(TAG, "图片上传服务方式", "本地服务上传不支持检测,默认直接上传!");
                return true;
            }
            // The second getFileTransferor call returns the cached instance, and an exception from
            // the server check propagates and aborts the scan.
            return !getFileTransferor().isHadExistOnServer(relativeImagePath);
        }

        /**
         * UI线程回调! 上传成功时的操作
         */
        @UiThread
        protected abstract void onUploadSuccess();

        /**
         * UI线程回调!当用户取消上传(或超时) 时的操作
         */
        @UiThread
        protected abstract void onUploadCancel();
    }

    /**
     * 创建上传任务
     * @param context 上下文
     * @param fromForReport 调用来源(用于决定是否允许取消上传)
     * @param localImagePathList 待上传的图片列表
     * @param onUploadActions 上传回调
     */
    private SyncImageUploader(Context context,@NonNull String fromForReport,@NonNull List<ImagePathType> localImagePathList,@NonNull OnUploadActions<ImagePathType> onUploadActions) {
        // A new upload always gets a fresh random task id; only the retry paths use the other
        // constructor with an existing id.
        this(context, fromForReport, localImagePathList, onUploadActions, RandomUtils.getRrandomUUID());
    }
    /**
     * 创建上传任务,可用于复用TaskId
     * @param context 上下文
     * @param fromForReport 调用来源(用于决定是否允许取消上传)
     * @param localImagePathList 待上传的图片列表
     * @param onUploadActions 上传回调
     * @param taskId 任务ID
     */
    private SyncImageUploader(Context context,@NonNull String fromForReport,@NonNull List<ImagePathType> localImagePathList,@NonNull OnUploadActions<ImagePathType> onUploadActions,String taskId) {
        // The dialog title comes from a string resource.
        super(context,TextUtils.getString(R.string.info_upload_image));
        mFrom = fromForReport;
        mImagePathList = localImagePathList;
        mActions = onUploadActions;
        mTaskId = taskId;
    }

    /**
     * 获取文件对应的上传服务器信息
     * <ul>
     *     <li>1：OSS</li>
     *     <li>2：OBS</li>
     *     <li>3：BOS</li>
     *     <li>4：COS</li>
     * </ul>
     * @return 具体文件的上传服务器信息,其他渠道返回null
     * @throws SyncTaskException 创建上传操作类时的异常信息
     */
    public static BaseOSSFileTransferor getFileTransferor(Context context,String fileTransferChannel) throws SyncTaskException {
        // The channel codes are matched as exact strings, so a value such as " 1" gets null; a
        // null channel would throw NullPointerException from the string switch.
        switch (fileTransferChannel){
            case "1":
                return new OSSHttpFileTransferor(context, SyncTaskManager.getSyncState());
            case "2":
                return new OBSHttpFileTransferor(context, SyncTaskManager.getSyncState());
            case "3":
                return new BOSHttpFileTransferor(context, SyncTaskManager.getSyncState());
            case "4":
                return new COSHttpFileTransferor(context, SyncTaskManager.getSyncState());
        }
        return null;
    }

    /**
     * 用户手动删除照片时,将其尚未上传的上传记录标记为已删除
     * @param unUploadPath 被删除的照片
     */
    public static void deleteUnUploadedRecord(String unUploadPath){
        // The path is normalised through PhotoPanelEntity so it matches the stored f_photo_url,
        // and f_model_code is overwritten with the current time plus a note. Rows set to
        // f_is_delete = 1 are then skipped by the pre-upload scan, which only looks for that flag.
        final int deletedCount = DBHelper.execSQLByArgs("update t_sync_image_upload\n" +
                        "set f_is_delete = 1,\n" +
                        "    f_model_code='"+ VSfaInnerClock.getCurrentDateTime4DB()+"用户手动删除了此照片'\n" +
                        "where f_is_delete = 0\n" +
                        "  and f_photo_url = ?1;",
                new Object[]{new PhotoPanelEntity(TextUtils.valueOfNoNull(unUploadPath)).getOriginalPath4save()});
        // A positive count means the removed photo still had a pending upload row, which is logged
        // as a warning.
        if(deletedCount>0){
            LogEx.w(TAG,"deleteUnUploadedRecord 出现了删除的照片刚好又没有成功上传的情况,已进行了删除处理!","deletedCount=",deletedCount,unUploadPath);
        }
    }

    /**
     * 启动上传任务
     * @param context 上下文
     * @param fromForReport 调用来源(用于决定是否允许取消上传)
     * @param localImagePathList 待上传的图片列表
     * @param onUploadActions 上传回调
     */
    public static <ImagePathType> void startUpload(final Context context, @NonNull final String fromForReport, @NonNull final List<ImagePathType> localImagePathList, final OnUploadActions<ImagePathType> onUploadActions) {
        // Without a network the task is never created; a non-cancellable dialog offers to give up,
        // which calls onUploadCancel, or to try again.
        if(!NetUtils.checkNetworkIsAvailable(context)){
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(net.fentalio.framework.R.string.info_NoConnect));
            MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                    .setTitle(TextUtils.getString(R.string.j1028))
                    .setMessage(TextUtils.getString(R.string.h1232))
                    .setCancelable(false)
                    .setPositiveButton(TextUtils.getString(R.string.c1015), new OnNoRepeatDialogClickListener() {//放弃上传
                        @Override
                        protected void onClickEx(DialogInterface arg0, int arg1) {
                            LogEx.i(TAG,"没有可用的网络连接","用户选择了放弃上传");
                            onUploadActions.onUploadCancel();
                        }
                    })
                    .setNegativeButton(TextUtils.getString(R.string.b1018), new OnNoRepeatDialogClickListener() {//继续尝试上传
                        @Override
                        protected void onClickEx(DialogInterface arg0, int arg1) {
                            LogEx.d(TAG,"没有可用的网络连接","用户选择了继续尝试上传");
                            // Retrying re-enters startUpload, so the network check runs again and
                            // shows the same dialog again if it still fails.
                            startUpload(context, fromForReport, localImagePathList, onUploadActions);
                        }
                    })
                    .create());
            return;
        }
        // Goes through the private constructor that creates a random task id.
        new SyncImageUploader<>(context, fromForReport, localImagePathList, onUploadActions).execute();
    }

    /**
     * Returns null when cancelled during the scan or right after it, Boolean.FALSE on later
     * cancellation, error or timeout, and Boolean.TRUE on success; each failure path calls its own
     * handler before returning.
     */
    @WorkerThread
    @Override
    protected Boolean doInBackground_ProcessIt() throws Exception {
        //Step 1.0:检测当前待上传数据中,是哪些图片仍需要上传
        final long startTimeMs = SystemClock.elapsedRealtime();
        updateWaitingDialogMessage("准备上传中");

        final List<String> localNeedUploadList = new ArrayList<>();
        // The helper returns true only on cancellation; its results arrive through the list passed
        // in.
        if(getTotalNeedUploadImagePathList(localNeedUploadList)) return null;

        //Step 1.1:检测是否有需要上传的图片.没有则不用上传
        if (localNeedUploadList.isEmpty()) {
            LogEx.d(TAG,"没有照片需要上传,当作全部上传成功来处理.","mImagePathList.size=",mImagePathList.size());
            onUploadSuccess(startTimeMs);
            return Boolean.TRUE;
        }
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",167);return null;}

        LogEx.i(TAG,"待上传的照片","实际需要上传的照片数量=",localNeedUploadList.size(),"mImagePathList.size=",mImagePathList.size());

        //Step 2.0:创建上传任务(放入上传任务表)
        SyncTaskManager.createUploadImage(mTaskId, localNeedUploadList);
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",191);return Boolean.FALSE;}

        //Step 2.1:触发上传任务
        SyncTaskInfo syncTaskInfo = SyncService.startUploadImageService(
                mContext, mActions.getModuleCode(), mTaskId,mActions.getUploadImageChannel(), false);
        // A null task means the upload thread cannot be started, so the error path runs; its
        // message lookup may find no row and yield null.
        if (syncTaskInfo == null) {
            LogEx.i(TAG,"创建上传图片的任务返回Null!无法正常触发上传!","总的耗时=",SystemClock.elapsedRealtime()-startTimeMs);
            onUploadError(startTimeMs);
            return Boolean.FALSE;
        }
        // The started thread does the transfer; this task only reads the status it writes.
        com.sylatia.datasync2.SyncTaskProcessThread mTaskProcessThread
                = new SyncTaskProcessThread(mContext,false, syncTaskInfo, null);
        mTaskProcessThread.start();
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",191);return Boolean.FALSE;}


        //Step 3.0:检测上传结果,如果失败则进行提示上传失败,再由用户决定是重试还是放弃
        updateWaitingDialogMessage("开始上传中");
        mUploadTimeoutS = mActions.getUploadTimeoutS();
        // Elapsed seconds are compared as a double, so with a 60 second limit and a 5 second scan
        // the loop polls about 55 times. Status "2" is success, "3" is failure, "1" is in
        // progress, and any other value, including null, is logged and polling continues.
        while ((double)(SystemClock.elapsedRealtime()-startTimeMs) / 1000 <= mUploadTimeoutS) {
            if(isCancelled()) {LogEx.d(TAG,"isCancelled=",205);return Boolean.FALSE;}
            String taskStatus = SyncTaskManager.getTaskStatusOfImage(this.mTaskId);
            //Step 3.1:如果上传成功则进行调用onUploadSuccess
            if ("2".equalsIgnoreCase(taskStatus)) {
                if(isCancelled()) {LogEx.d(TAG,"isCancelled=",231);return Boolean.FALSE;}
                onUploadSuccess(startTimeMs);
                return Boolean.TRUE;
            }//Step 3.2:如果上传失败则进行提示失败
            else if ("3".equalsIgnoreCase(taskStatus)) {//状态为3表示上传失败
                if(isCancelled()) {LogEx.d(TAG,"isCancelled=",241);return Boolean.FALSE;}
                onUploadError(startTimeMs);
                return Boolean.FALSE;
            }//Step 3.3:如果上传获得预期外的状态
            else if(!"1".equalsIgnoreCase(taskStatus)){
                LogEx.i(TAG,"文件上传状态不是预期的上传中1的状态",taskStatus
                        ,"1秒后再检测上传任务状态","总的耗时=",SystemClock.elapsedRealtime()-startTimeMs);
            }//Step 3.4:1秒后再检测上传任务状态
            // The cancel(false) calls in onPreExecute do not interrupt this sleep, so a
            // cancellation is only noticed after it ends.
            Thread.sleep(1000);
            if(isCancelled()) {LogEx.d(TAG,"isCancelled=",221);return Boolean.FALSE;}
        }
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",253);return Boolean.FALSE;}

        //Step 3.5:超时的情况
        onUploadTimeout(startTimeMs);
        return Boolean.FALSE;
    }

    /**
     * 遍历待上传的列表找出需要上传的
     * @return isCancelled
     */
    private boolean getTotalNeedUploadImagePathList(@NonNull List<String> outLocalNeedUploadList) throws Exception {
        // Items are checked in list order: first the cheap local record lookup, then the server
        // existence check, so a local hit avoids a network request.
        for (ImagePathType fileString : mImagePathList) {
            if(isCancelled()) {LogEx.d(TAG,"isCancelled=",134);return true;}
            String relativeImagePath = mActions.getRelativeImagePath(fileString);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs(
                    "select i.f_is_delete\n" +
                            "from t_sync_image_upload i\n" +
                            "         inner join t_sync_task_record r\n" +
                            "                 on r.f_id = i.f_task_id\n" +
                            "                and r.f_upload_image_channel = ?1\n" +
                            "where i.f_is_delete = 1\n" +
                            "  and i.f_photo_url = ?2\n" +
                            "LIMIT 1\n",new String[]{mActions.getUploadImageChannel(), relativeImagePath}))){
                // Logs only the file name; a path without '/' gives index 0 and is logged whole.
                LogEx.d(TAG,"本地上传记录表显示已上传成功,无需再上传",relativeImagePath.substring(relativeImagePath.lastIndexOf('/')+1));
                continue;
            }
            if(!mActions.isNeed2Upload(relativeImagePath)){
                LogEx.d(TAG,"检测到图片服务器已存在,无需再上传",relativeImagePath.substring(relativeImagePath.lastIndexOf('/')+1));
                continue;
            }
            outLocalNeedUploadList.add(relativeImagePath);
        }
        return false;
    }

    /**
     * The configuration key depends on mFrom. When the key is true, a cancellable ProgressDialog
     * is built here in place of the base class dialog, which is used otherwise.
     */
    @Override
    protected void onPreExecute() {
        if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer(
                "CustomerDoorPhotosCompareFromVisitManager".equals(mFrom)
                ? "SyncImageUploaderCancelable4DoorPhotos"
                : "SyncImageUploaderCancelable")) {
            mWaitingDialog = new ProgressDialog(mContext);
            mWaitingDialog.setTitle(mActionName);
            mWaitingDialog.setMessage(TextUtils.getString(R.string.f1058));
            mWaitingDialog.setCancelable(true);
            // Dismissing by back key or touching outside cancels the task without interrupting it
            // and notifies the caller at once, before the worker sees the flag.
            mWaitingDialog.setOnCancelListener((DialogInterface dialog) -> {
                LogEx.w(TAG,"用户取消了上传图片","OnCancelListener");
                cancel(false);
                mActions.onUploadCancel();
            });
            // The explicit button does the same as the cancel listener: cancel(false) followed by
            // onUploadCancel.
            mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消上传", new OnNoRepeatDialogClickListener() {//取消上传
                @Override
                protected void onClickEx(DialogInterface dialog, int i) {
                    LogEx.w(TAG,"用户取消了上传图片","取消上传");
                    SyncImageUploader.this.cancel(false);
                    mActions.onUploadCancel();
                }
            });
            MessageUtils.showDialogSafely(mWaitingDialog);
        }else{
            super.onPreExecute();
        }
    }

    /**
     * Reads the failure text of the task's "_IMAGE" record, shows it in a long toast, then asks
     * the user whether to give up or upload again.
     */
    private void onUploadError(long startTimeMs) {
        String failedWord = DBHelper.getStringByArgs("select f_response_message\n" +
                        "from t_sync_task_record\n" +
                        "where f_id = ?1",new String[]{mTaskId+"_IMAGE"});
        LogEx.w(TAG, "上传照片失败",  "f_response_message=", failedWord, "mUploadTimeoutS=", mUploadTimeoutS,
                "总的耗时=", SystemClock.elapsedRealtime() - startTimeMs);
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",293);return;}
        // The server's response message is inserted into a resource template.
        final String failedMessage = String.format(TextUtils.getString(R.string.z1059), failedWord);
        ToastEx.makeTextAndShowLong(failedMessage);
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",303);return;}
        publishProgress(new Runnable[]{() -> MessageUtils.showQuestionMessageBox(
                this.mContext, failedMessage, "放弃上传", new OnNoRepeatDialogClickListener() {//取消上传
                    @Override
                    protected void onClickEx(DialogInterface arg0, int arg1) {
                        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",315);return;}
                        LogEx.w(TAG,"用户取消了上传图片","放弃上传");
                        mActions.onUploadCancel();
                    }
                }, "重新上传", new OnNoRepeatDialogClickListener() {//重新上传
                    @Override
                    protected void onClickEx(DialogInterface arg0, int arg1) {
                        // The retry reuses the same list, actions and task id, and its fresh scan
                        // drops images that the local records or the server already show as
                        // uploaded.
                        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",329);return;}
                        (new SyncImageUploader<>(mContext, mFrom, mImagePathList, mActions,mTaskId))
                                .execute();
                    }
                })});
    }

    /**
     * Logs total time since the scan began and, unless cancelled, passes the caller's success
     * callback to publishProgress.
     */
    private void onUploadSuccess(long startTimeMs) {
        LogEx.i(TAG, "照片上传成功", "总的耗时=", SystemClock.elapsedRealtime() - startTimeMs);
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",346);return;}
        publishProgress(new Runnable[]{mActions::onUploadSuccess});
    }

    /**
     * Reads f_status and f_response_message as a key/value pair only for the log; the entity is
     * null when no record exists.
     */
    private void onUploadTimeout(long startTimeMs) {
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",359);return;}
        KeyValueEntity failed = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs("select f_status,f_response_message\n" +
                        "from t_sync_task_record\n" +
                        "where f_id = ?1"
                ,new String[]{mTaskId+"_IMAGE"}));
        LogEx.w(TAG, "上传照片超时", "f_status=", failed==null?null:failed.getKey(),
                "f_response_message=", failed!=null ? failed.getValue() : null,
                "mUploadTimeoutS=", mUploadTimeoutS,"总的耗时=", SystemClock.elapsedRealtime() - startTimeMs);
        ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1028));
        if(isCancelled()) {LogEx.d(TAG,"isCancelled=",378);return;}
        // Unlike the error path, this dialog has a fixed title and message rather than the
        // server's text.
        publishProgress(new Runnable[]{() -> MessageUtils.showQuestionMessageBox(mContext, "上传照片超时!", "当前网速有点儿慢,继续上传? 还是取消上传?", "取消上传", new OnNoRepeatDialogClickListener() {//取消上传
            @Override
            protected void onClickEx(DialogInterface arg0, int arg1) {
                if(isCancelled()) {LogEx.d(TAG,"isCancelled=",390);return;}
                mActions.onUploadCancel();
            }
        }, "继续上传", new OnNoRepeatDialogClickListener() {//继续上传
            @Override
            protected void onClickEx(DialogInterface arg0, int arg1) {
                // Continuing starts a new uploader with the same task id and a new start time, so
                // a full new timeout window begins.
                if(isCancelled()) {LogEx.d(TAG,"isCancelled=",403);return;}
                (new SyncImageUploader<>(mContext, mFrom, mImagePathList, mActions,mTaskId))
                        .execute();
            }
        })});
    }
}
