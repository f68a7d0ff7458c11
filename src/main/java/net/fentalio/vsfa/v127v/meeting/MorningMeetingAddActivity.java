/*
 * Records a morning-meeting video and stores it as an MS444 row with queued upload tasks. onCreate
 * asks for camera and audio permission and starts the external camera only on a fresh start.
 * onActivityResultNow then checks the returned file and elapsed-realtime timestamps, fills the
 * preview, and saves the row at once when the duration passes the configured minimum. Save reuses
 * that row (mMs444Entity) to start the data and video uploads, either now or after marking the
 * image task Delayed at a chosen time. Backing out after recording offers deletion, and a static
 * routine re-queues rows left with upload details but no task record.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.Calendar;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.VideoViewEx;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;

public class MorningMeetingAddActivity extends VSfaBaseActivity
{
    /**
     * Intent extra keys whose values are copied into the saved entity's meeting ID and meeting
     * detail ID.
     */
    public static final String INTENT_EXTRA_KEY_STR_MS419_TID = "Ms419Id";
    public static final String INTENT_EXTRA_KEY_STR_TS217_TID = "Ts217Id";

    /**
     * Absolute path returned by the camera; the stored video URL is this path with the image SD
     * folder prefix removed.
     */
    private String mFilePath;
    /**
     * End minus start elapsed-realtime value, checked against the configured minimum and stored in
     * whole seconds.
     */
    private long mDurationInMilliseconds;
    /**
     * Wall-clock start and end converted from the camera's elapsed-realtime values; either being
     * set counts as having data in onBackPressed.
     */
    private Calendar mCalendarOfStart;
    private Calendar mCalendarOfEnd;
    /**
     * Saved row, set once the recording passes validation; null means nothing is in the database
     * yet, so save creates it and the back-delete has nothing to remove.
     */
    private MS444_MorningMeetVideoEntity mMs444Entity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morning_meeting_add);

        getView(R.id.btnLeft).setOnClickListener(v->onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.z2084));
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(v-> onSaveClick());

        if(null == savedInstanceState)//如果不为空，说明是被从内存中恢复回来的，而不是正常启动，这时用户可能已经拍摄完视频了，所以不需要自动启动
        {
            // The camera starts only after CAMERA and RECORD_AUDIO are granted, and its result
            // arrives in onActivityResultNow. Quality and bitrate come from server settings, with
            // 480 and 512*1024 passed as their default arguments.
            PermissionUtils.showResonTipsThenRequestPermissions(MorningMeetingAddActivity.this,()->
            {
                File picFile = VSfaConfig.getImageSDFile(VSfaConfig.getUserSaveVideoPath("MorningMeeting"));
                OpenCameraStartHelper.takeVideoWithOpenCamera(this,0, picFile,
                        CM01_LesseeCM.getIntOnlyFromMainServer("MorningMeetingVideoQuality",480),
                        CM01_LesseeCM.getIntOnlyFromMainServer("MorningMeetingBitrate",512*1024));
            },Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        else
        {
            LogEx.d(TAG,"检测到从内存中恢复Activity,不再自动启动录像,防止出现死循环一直录像");
        }
    }


    @Override
    protected void onDestroy() {
        ((VideoViewEx)getView(R.id.videoView)).stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((VideoViewEx)getView(R.id.videoView)).pause();
    }

    /**
     * True once a recording has returned valid timestamps, even if the minimum-duration check kept
     * it from being saved.
     */
    private boolean isHadData()
    {
        return mCalendarOfStart != null || mCalendarOfEnd != null;
    }

    @Override
    public void onBackPressed()
    {
        // Ignores back while the screen is already closing, for example a repeat press after a
        // dialog button has called finish().
        if(isFinishing())
        {
            LogEx.w(TAG,"检测到界面正在关闭中isFinishing,已忽略后续执行");
            return;
        }
        // Without a recording the screen closes directly. Otherwise only the delete button has a
        // listener: it removes any saved row and closes without setting RESULT_OK.
        if(!isHadData())
        {
            super.onBackPressed();
        }
        else
        {
            MessageUtils.showQuestionMessageBox(getContext(),
                    TextUtils.getString(R.string.h1153),
                    TextUtils.getString(R.string.h1234),
                    "不要删除", null,
                    "删除后继续返回!", new OnNoRepeatDialogClickListener() {
                @Override
                protected void onClickEx(DialogInterface dialog, int which) {
                    onSave_saveData2db_userNeedCancelSave();
                    finish();
                }
            });
        }
    }

    private static final String TAG = "MorningMeetingAddActivity";

    /**
     * Runs database queries, so it must be called off the main thread. The query picks at most one
     * MS444 TID that has sync detail rows and a matching TID+"_IMAGE" image upload row but no row
     * in t_sync_task_record. The upload services are started before setDelayedUpload runs, because
     * the delay is an UPDATE on the task record with f_id TID+"_IMAGE". Failures are only logged.
     */
    @WorkerThread
    public static void fixUncaughtExceptionUnUploadedData(Context context)
    {
        try {
            String ms444TID = DBHelper.getStringByArgs(
                    "SELECT a.f_task_id\n" +
                            "FROM t_sync_task_record_detail a\n" +
                            "         INNER JOIN t_sync_image_upload b on b.f_task_id = a.f_task_id || '_IMAGE'\n" +
                            "         INNER JOIN MS444_MorningMeetVideo c on c.TID = a.f_task_id\n" +
                            "         LEFT JOIN t_sync_task_record d on d.f_id = a.f_task_id\n" +
                            "where d.f_id is null\n" +
                            "limit 1;", new String[0]);
            if(!TextUtils.isEmptyOrOnlyWhiteSpace(ms444TID))
            {
                SyncService.startUploadDataService(context, "MorningMeeting",ms444TID,false);
                SyncService.startUploadImageService(context, "MorningMeetingVideo",ms444TID, CM01_LesseeCM.getImageUploadChannel(), false);
                setDelayedUpload(ms444TID,"1");
                LogEx.w(TAG,"检测到未上传也未删除的会议录像记录,已自动创建上传任务,并延迟1小时后再上传","MS444.ID=", ms444TID);

            }
        } catch (Exception e) {
            LogEx.e(TAG,"",e);
        }
    }

    /**
     * Checks the duration first. When the tenant enables big-file warnings, the user picks between
     * uploading now and delaying; otherwise the upload starts directly.
     */
    private void onSaveClick()
    {
        try {
            if (onSave_checkIsInvalid(true))
            {
                return;
            }
            if (CM01_LesseeCM.isEnableBigFileUploadWarningTips()) {
                onSaveClick_ShowBigFileUploadWarningDialog();
            } else {
                onSaveClick_saveAndUploadNow();
            }
        }
        catch (Exception ex) {
            LogEx.e(TAG, "保存异常", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1013), ex.getMessage(), false);
        }
    }


    private void onSaveClick_ShowBigFileUploadWarningDialog()
    {
        MessageUtils.showQuestionMessageBox(mContext,
                VSfaI18N.getResText("AppStrBigFileUploadWarningTitle",TextUtils.getString(R.string.h1259)),
                VSfaI18N.getResText("AppStrBigFileUploadWarningMsg", TextUtils.getString(R.string.h1260)),
                "立即上传", new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        onSaveClick_saveAndUploadNow();
                    }
                },
                "延后上传", new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                onSaveClick_uploadDelayed();
            }
        });
    }

    /**
     * Options come from the server-configured delay list and are labelled "0" as manual, "0.5" as
     * half an hour, and any other value as that many hours. The raw value, not the label, is
     * passed on.
     */
    private void onSaveClick_uploadDelayed()
    {
        MessageUtils.showSelectDialog(mActivity,
                TextUtils.getString(R.string.h1141),
                CM01_LesseeCM.getBigFileUploadDelayTimeList(),
                originalValue -> {
                    switch (originalValue)
                    {
                        case "0": return "手动上传";
                        case "0.5": return "半小时后再上传";
                        default:
                            return originalValue+"小时后再上传";
                    }
                },
                this::onSaveClick_saveAndUploadDelayed);
    }

    private void onSaveClick_saveAndUploadDelayed(String value)
    {
        // A null selection returns without saving anything.
        if(value == null)
        {
            return;
        }
        try {
            // The row is saved and its upload services started before the delay is written, so the
            // image task record exists for setDelayedUpload to update.
            onSaveNow();
            setDelayedUpload(mMs444Entity.getTID(),value);
            SyncService.start(mContext);
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception ex) {
            LogEx.e(TAG, "保存异常", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1013), ex.getMessage(), false);
        }
    }

    /**
     * Computes the delayed time from the inner clock and marks the image task record Delayed,
     * storing that time as its create time. "0" means the next midnight, e.g. 15:20 becomes
     * 00:00:00.000 of the following day; "0.5" adds 30 minutes. Other values with a dot are turned
     * into minutes, e.g. "1.5" adds 90, while whole numbers add hours, e.g. "2" at 15:20 gives
     * 17:20.
     */
    private static void setDelayedUpload(String ms444TID,String value)
    {
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        switch (value)
        {
            case "0":
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                calendar.add(Calendar.DAY_OF_YEAR,1);
                break;
            case "0.5":
                calendar.add(Calendar.MINUTE,30);
                break;
            default:
                if(value.contains("."))
                {
                    calendar.add(Calendar.MINUTE, Utils.obj2int(Utils.obj2double(value)*60));
                }
                else
                {
                    calendar.add(Calendar.HOUR_OF_DAY,Utils.obj2int(value));
                }
                break;
        }
        // Same millisecond pattern as the stored video start and end times.
        String delayDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);
        LogEx.w(TAG,"用户选择de延后上传时间=",value,"MS444=",ms444TID,"延迟后时间=",delayDateTime,"执行结果=",
                DBHelper.execSQLByArgs("UPDATE t_sync_task_record"
                        +" SET f_upload_photoes='Delayed', f_create_time=?2 WHERE f_id=?1",new Object[]{ms444TID+"_IMAGE",delayDateTime}));
    }

    /**
     * The row and its upload tasks are written and the services started before SyncService runs;
     * RESULT_OK then tells the caller a video was saved. On error the screen stays open and shows
     * an error box.
     */
    private void onSaveClick_saveAndUploadNow() {
        try {
            onSaveNow();
            SyncService.start(mContext);//启动同步服务
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception ex) {
            LogEx.e(TAG, "保存异常", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1013), ex.getMessage(), false);
        }
    }

    /**
     * Creates the row only if onActivityResultNow did not already save it, so a repeated save
     * reuses the same TID instead of adding a second record.
     */
    private void onSaveNow() throws Exception {
        if(mMs444Entity == null)
        {
            mMs444Entity = onSave_saveData2db();
        }
        SyncService.startUploadDataService(this, "MorningMeeting",mMs444Entity.getTID(),false);
        SyncService.startUploadImageService(mContext,
                "MorningMeetingVideo" ,
                mMs444Entity.getTID(),
                CM01_LesseeCM.getImageUploadChannel(),
                false);
        ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_save_success));
    }

    /**
     * Returns true when the recording is too short. The comparison is inclusive: with a 10 s
     * minimum, 10000 ms fails and 10001 ms passes, and with the default 0 a zero duration fails.
     * showDialog is false for the silent check right after recording.
     */
    private boolean onSave_checkIsInvalid(boolean showDialog) {

        StringBuilder errMsg = new StringBuilder();
        final int MIN_DURATION_TIME_IN_SECONDS = CM01_LesseeCM.getIntOnlyFromMainServer("MorningMeetingMinDurationInSeconds",0);
        if(mDurationInMilliseconds <= MIN_DURATION_TIME_IN_SECONDS*1000L)
        {
            errMsg.append("请录制至少");
            errMsg.append(MIN_DURATION_TIME_IN_SECONDS);
            errMsg.append("秒以上的视频再保存!");
        }
        if(errMsg.length() > 0)
        {
            if(showDialog) {
                MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1066), errMsg);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the row from the last login, the inner clock and the recording fields, then creates a
     * data upload task and an image upload task, both keyed by the new random TID. mFilePath and
     * both calendars must already be set, so this runs only after a valid camera result.
     */
    private MS444_MorningMeetVideoEntity onSave_saveData2db() throws Exception
    {
        MS444_MorningMeetVideoEntity entity = new MS444_MorningMeetVideoEntity();
        entity.setTID(RandomUtils.getRrandomUUID());
        entity.setIsDelete("0");
        entity.setOrgID(VSfaConfig.getLastLoginEntity().getOrgID());
        entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        entity.setUploadDate(VSfaInnerClock.getCurrentDateTime4DB());
        entity.setVideoStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",mCalendarOfStart));
        entity.setVideoEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS",mCalendarOfEnd));
        // The stored URL is relative to the image SD folder, which VSfaConfig.getImageSDFile
        // resolves again in the detail screen.
        entity.setVideoUrl(mFilePath.replace(VSfaConfig.getImageSDFolderPath(),""));
        // Integer division truncates, so 59999 ms is stored as "59".
        entity.setVideoSecondLength(String.valueOf(mDurationInMilliseconds/1000));
        if(getIntent() != null) {
            entity.setMeetingDetailID(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_TS217_TID));
            entity.setMeetingID(getIntent().getStringExtra(INTENT_EXTRA_KEY_STR_MS419_TID));
        }

        new MS444_MorningMeetVideoEntity.DAO(this).save(entity);
        SyncTaskManager.createUploadData(entity.getTID(), "MS444_MorningMeetVideo",entity.getTID());
        SyncTaskManager.createUploadImage(entity.getTID(),entity.getVideoUrl());
        return entity;
    }

    /**
     * Soft-deletes the row (IsDelete=1) and removes its sync detail rows and the TID+"_IMAGE"
     * image upload rows; errors are only logged, and the caller still finishes. Because the repair
     * query joins on both of those tables, a deleted recording is not re-queued by
     * fixUncaughtExceptionUnUploadedData.
     */
    private void onSave_saveData2db_userNeedCancelSave()
    {
        if(mMs444Entity == null)
        {
            return;
        }
        try{
            LogEx.w(TAG,"用户主动选择了删除记录","MS444删除数量=",
                    DBHelper.execSQLByArgs("UPDATE MS444_MorningMeetVideo SET IsDelete=1 WHERE TID=?1",new Object[]{mMs444Entity.getTID()}),
                    "任务明细删除数量=",
                    DBHelper.execSQLByArgs("DELETE FROM t_sync_task_record_detail WHERE f_task_id=?1",new Object[]{mMs444Entity.getTID()}),
                    "图片明细删除数量=",
                    DBHelper.execSQLByArgs("DELETE FROM t_sync_image_upload WHERE f_task_id=?1",new Object[]{mMs444Entity.getTID()+ "_IMAGE"}));
        }
        catch (Exception ex){
            LogEx.e(TAG,"",ex);
        }
    }

    /**
     * Any result other than OK closes the screen. The file must exist and both timestamps must be
     * non-negative; otherwise an error box is shown and nothing is stored.
     */
    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data)
    {
        if(resultCode != Activity.RESULT_OK)
        {
            finish();
            return;
        }
        try {
            mFilePath = data.getStringExtra("文件保存路径");
            if (TextUtils.isEmptyOrOnlyWhiteSpace(mFilePath) || !new File(mFilePath).exists()) {
                LogEx.w(TAG, "录制视频失败", "视频文件居然不存在!请重新录制试试", mFilePath);
                MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1049), TextUtils.getString(R.string.h1223), true);
                return;
            }

            long startDate = data.getLongExtra("TakedVideoElapsedRealtimeStart", -1);
            long endDate = data.getLongExtra("TakedVideoElapsedRealtimeEnd", -1);
            if (startDate < 0 || endDate < 0) {
                LogEx.w(TAG, "录制视频失败", "无效的开始结束时间!", mFilePath, startDate, endDate);
                MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1049), TextUtils.getString(R.string.h1206), true);
                return;
            }

            // Converts the camera's elapsed-realtime stamps to wall-clock calendars for display
            // and storage.
            mCalendarOfStart = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMilliseconds(startDate);
            mCalendarOfEnd = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMilliseconds(endDate);

            getTextView(R.id.txvMakerDateTime).setText(String.format("%s ~ %s"
                    , DateTimeUtils.getFormatedDateTime("HH:mm:ss", mCalendarOfStart)
                    , DateTimeUtils.getFormatedDateTime("HH:mm:ss", mCalendarOfEnd)));

            // Raw elapsed-realtime difference, e.g. start 1000000 and end 1065000 give 65000 ms.
            mDurationInMilliseconds = (endDate - startDate);
            File videoFile = new File(mFilePath);
            getTextView(R.id.txvTime).setText(String.format("%s(%s)"
                    , MS444_MorningMeetVideoEntity.getDurationStringFromDiffLong(mDurationInMilliseconds)
                    , Formatter.formatFileSize(this, videoFile.length())));
            LogEx.d(TAG, "录制视频成功", startDate, endDate, "time=", mDurationInMilliseconds, "size=", videoFile.length(), mFilePath);

            VideoViewEx videoView =(VideoViewEx)getView(R.id.videoView);
            videoView.setVideoPath(videoFile.getAbsolutePath());

            // Toggles play and pause on the preview and swaps the button label to match.
            getView(R.id.btnOpen).setOnClickListener(v-> {
                if(((VideoViewEx)getView(R.id.videoView)).isPlaying()){
                    getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.s1353));
                    ((VideoViewEx)getView(R.id.videoView)).pause();
                }else{
                    getTextView(R.id.btnOpen).setText(TextUtils.getString(R.string.z2130));
                    ((VideoViewEx)getView(R.id.videoView)).start();
                }
            });
            // Saves at once without a dialog when the recording is long enough, so the row exists
            // even if the user leaves before pressing save. A too-short recording is shown but not
            // stored, and pressing save then reports the error.
            if(!onSave_checkIsInvalid(false))
            {
                mMs444Entity = onSave_saveData2db();
            }
        }
        catch (Exception ex) {
            LogEx.e(TAG, "", ex);
        }
    }
}
