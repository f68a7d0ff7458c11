/*
 * Runs a morning-meeting form that first records a video, then has the user answer a fixed
 * checklist and saves both for upload. On first creation it asks for camera and audio permission
 * and opens the camera; the recording result fills the start, end and duration fields and enables
 * playback. List rows write answers into one shared map, which both validation and saving read by
 * item key. Save checks the map, writes an entity locally, then queues the data row and the video
 * file for upload.
 */
package net.fentalio.vsfa.v127v.meeting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.opencamera.OpenCameraStartHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.CounterView;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * Holds the recording times, file path and checklist answers in fields, so they last only while
 * this activity instance lives.
 */
public class MorningMeetingAdd4JMLMPActivity extends VSfaBaseActivity {
    private static final String TAG = "MorningMeetingAdd4JMLMPActivity";


    /**
     * Builds a new five-item list on each call; its order sets both the row order in the list and
     * the order of problems in the validation message.
     */
    public static List<KeyValueEntity> getCprItems() {
        return Arrays.asList(//要新增选项时，实体类和表结构和 onSaveClick_checkIsInvalid 里面的验证 都要做响应的变更
                new KeyValueEntity("IsSing", "1、唱读营销之歌、营销精神、营销使命"),
                new KeyValueEntity("IsCheckXLB", "2、基层业务业绩、收入分析检讨"),
                new KeyValueEntity("IsCheckXCSZD", "3、“功效指标&行为指令”检讨”"),
                new KeyValueEntity("IsLive", "4、早展售直播"),
                new KeyValueEntity(TYPE_KEY_06_COUNT, "5、参会人数")
        );
    }

    /**
     * Marks the one checklist row that takes a count instead of a yes/no choice; onSaveClick reads
     * the same key by its literal value.
     */
    public static final String TYPE_KEY_06_COUNT = "PersonCount";
    /**
     * Start and end stay null until a recording returns with a valid file and valid times;
     * isHadData treats either being set as unsaved work.
     */
    private Calendar mCalendarOfStart;
    private Calendar mCalendarOfEnd;
    /**
     * Difference of the two elapsed-realtime extras, in milliseconds.
     */
    private long mDurationInMilliseconds;
    /**
     * Answers keyed by item key: "1" or "0" for yes/no rows and a decimal string for the count
     * row; a missing key means unanswered, which validation relies on.
     */
    private final Map<String,String> mTypeKeyAndUserInputValueMap = new HashMap<>();

    /**
     * True once any recording time or any answer exists, so back navigation must confirm before
     * discarding it.
     */
    private boolean isHadData() {
        return mCalendarOfStart != null || mCalendarOfEnd != null || mTypeKeyAndUserInputValueMap.size()>0;
    }

    private String mFilePath;

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed recording closes the whole screen, so no form is left without a
        // video.
        if(resultCode!=RESULT_OK) {//如果录制失败，直接结束
            finish();
            return;
        }
        mFilePath = data.getStringExtra("文件保存路径");
        //检查录制的视频文件是否存在
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mFilePath) || !new File(mFilePath).exists()){
            LogEx.w(TAG, "录制视频失败", "视频文件居然不存在!请重新录制试试", mFilePath);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1049),
                    TextUtils.getString(R.string.h1223), true);
            return;
        }

        // The -1 defaults make a missing extra fail the check below.
        long startUnixTimestamp = data.getLongExtra("TakedVideoElapsedRealtimeStart", -1);
        long stopUnixTimestamp = data.getLongExtra("TakedVideoElapsedRealtimeEnd", -1);
        if(startUnixTimestamp<0||stopUnixTimestamp<0){
            LogEx.w(TAG, "录制视频失败", "无效的开始结束时间!",mFilePath, startUnixTimestamp,stopUnixTimestamp);
            MessageUtils.showErrorMessageBox(this,
                    TextUtils.getString(R.string.h1049),
                    TextUtils.getString(R.string.h1206), true);
            return;
        }
        mCalendarOfStart = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMilliseconds(startUnixTimestamp);
        mCalendarOfEnd = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMilliseconds(stopUnixTimestamp);
        getTextView(R.id.txvMakerDateTime).setText(String.format("%s ~ %s",
                DateTimeUtils.getFormatedDateTime("HH:mm:ss", mCalendarOfStart),
                DateTimeUtils.getFormatedDateTime("HH:mm:ss", mCalendarOfEnd)));
        // Example: start 1,000,000 and end 1,065,500 give 65,500 ms, which onSaveClick later
        // stores as 65 seconds by integer division.
        mDurationInMilliseconds = stopUnixTimestamp - startUnixTimestamp;
        getTextView(R.id.txvTime).setText(String.format("%s(%s)",
                MS444_MorningMeetVideoEntity.getDurationStringFromDiffLong(mDurationInMilliseconds),
                Formatter.formatFileSize(this, new File(mFilePath).length())));
        LogEx.d(TAG, "录制视频成功", startUnixTimestamp, stopUnixTimestamp, "time=", mDurationInMilliseconds, "size=", new File(mFilePath).length(), mFilePath);
        File videoFile = new File(mFilePath);
        // The play button only gets its listener after a valid recording, and it captures this
        // file.
        getView(R.id.btnOpen).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, FullScreenVideoActivity.class);
            intent.putExtra("Title", videoFile.getName());
            intent.putExtra("AbsolutePath", videoFile.getAbsolutePath());
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        // With nothing entered, back leaves at once; otherwise a question box is shown and only
        // its second button finishes the activity.
        if(!isHadData()) {
            super.onBackPressed();
        }else{
            MessageUtils.showQuestionMessageBox(getContext(),
                    TextUtils.getString(R.string.h1153),
                    TextUtils.getString(R.string.h1235),
                    "不要返回",null ,
                    "继续返回并删除!", new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morning_meeting_add_jmlmp);
        // The left button goes through onBackPressed so the same unsaved-data check applies.
        getView(R.id.btnLeft).setOnClickListener(v -> onBackPressed());
        getTextView(R.id.txvTitle).setText("开始早会");
        getTextView(R.id.btnRight).setText(R.string.label_save);
        getTextView(R.id.btnRight).setOnClickListener(v -> onSaveClick());

        // Rows can be recycled, so each branch of convertView resets visibility and listeners that
        // a row of the other kind may have left behind.
        getListView(R.id.listView).setAdapter(new BaseAdapterEx3<KeyValueEntity>(this, R.layout.morning_meeting_add_item, getCprItems()){
            @Override
            public void convertView(@NonNull ViewHolder itemHolder, @NonNull KeyValueEntity itemData) {
                itemHolder.getTextView(R.id.txvTitle).setText(itemData.getValue());
                if (TYPE_KEY_06_COUNT.equals(itemData.getKey())) {
                    itemHolder.getView(R.id.btnYes).setVisibility(View.GONE);
                    itemHolder.getView(R.id.btnNo).setVisibility(View.GONE);
                    itemHolder.getView(R.id.btnYes).setOnClickListener(null);
                    itemHolder.getView(R.id.btnNo).setOnClickListener(null);
                    ((CounterView)itemHolder.getView(R.id.edtCount)).setCountNoNotify(Utils.obj2int(mTypeKeyAndUserInputValueMap.get(itemData.getKey())));
                    itemHolder.getView(R.id.edtCount).setVisibility(View.VISIBLE);
                    ((CounterView)itemHolder.getView(R.id.edtCount)).setOnCountChangeListener((oldCount, newCount) -> mTypeKeyAndUserInputValueMap.put(itemData.getKey(), String.valueOf(newCount)));
                }else {
                    itemHolder.getView(R.id.btnYes).setVisibility(View.VISIBLE);
                    itemHolder.getView(R.id.btnNo).setVisibility(View.VISIBLE);
                    // Holds the stored answer, not a key; null clears the group so a recycled row
                    // does not show another item's choice.
                    String key = mTypeKeyAndUserInputValueMap.get(itemData.getKey());
                    if (key == null) {
                        ((RadioGroup) itemHolder.getView(R.id.btnYes).getParent()).clearCheck();
                    } else {
                        // Any stored value other than "1" checks the No button.
                        if ("1".equals(key)) {
                            ((RadioGroup) itemHolder.getView(R.id.btnYes).getParent()).check(R.id.btnYes);
                        } else {
                            ((RadioGroup) itemHolder.getView(R.id.btnYes).getParent()).check(R.id.btnNo);
                        }
                    }
                    // Clicks write straight into the map, which, not the RadioGroup, is what the
                    // next bind reads.
                    itemHolder.getView(R.id.btnYes).setOnClickListener(v -> mTypeKeyAndUserInputValueMap.put(itemData.getKey(), "1"));
                    itemHolder.getView(R.id.btnNo).setOnClickListener(v -> mTypeKeyAndUserInputValueMap.put(itemData.getKey(), "0"));
                    itemHolder.getView(R.id.edtCount).setVisibility(View.GONE);
                    ((CounterView)itemHolder.getView(R.id.edtCount)).setOnCountChangeListener(null);
                }
            }
        });

        // Only a fresh start launches recording; a restored instance skips it so the camera is not
        // opened again in a loop.
        if(savedInstanceState==null) {
            PermissionUtils.showResonTipsThenRequestPermissions(this, () -> {
                // The video file goes under the user's morning-meeting video path; quality and
                // bitrate come from server settings, passed along with 480 and 524,288 (512 *
                // 1024).
                File file = VSfaConfig.getImageSDFile(VSfaConfig.getUserSaveVideoPath("MorningMeeting"));
                OpenCameraStartHelper.takeVideoWithOpenCamera(this, 0, file,
                        CM01_LesseeCM.getIntOnlyFromMainServer("MorningMeetingVideoQuality", 480),
                        CM01_LesseeCM.getIntOnlyFromMainServer("MorningMeetingBitrate", 512 * 1024));
            }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }else{
             LogEx.d(TAG, "检测到从内存中恢复Activity,不再自动启动录像,防止出现死循环一直录像");
        }
    }

    /**
     * 保存数据
     */
    private void onSaveClick() {
        // Any exception during save shows its message in an error box and keeps the screen open
        // with its data.
        try {
            // Stops here when validation has already shown what is missing.
            if (onSaveClick_checkIsInvalid()) return;
            MS444_MorningMeetVideoEntity itemEntity = new MS444_MorningMeetVideoEntity();
            // The random TID is the entity's key and also the id of both upload tasks below.
            itemEntity.setTID(RandomUtils.getRrandomUUID());
            itemEntity.setIsDelete("0");
            itemEntity.setOrgID(VSfaConfig.getLastLoginEntity().getOrgID());
            itemEntity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            itemEntity.setIsSing(mTypeKeyAndUserInputValueMap.get("IsSing"));
            itemEntity.setIsCheckXLB(mTypeKeyAndUserInputValueMap.get("IsCheckXLB"));
            itemEntity.setIsCheckXCSZD(mTypeKeyAndUserInputValueMap.get("IsCheckXCSZD"));
            itemEntity.setIsCheckCenter(mTypeKeyAndUserInputValueMap.get("IsCheckCenter"));
            itemEntity.setIsLive(mTypeKeyAndUserInputValueMap.get("IsLive"));
            itemEntity.setPersonCount(mTypeKeyAndUserInputValueMap.get("PersonCount"));
            itemEntity.setUploadDate(VSfaInnerClock.getCurrentDateTime4DB());
            itemEntity.setVideoStartDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", mCalendarOfStart));
            itemEntity.setVideoEndDateTime(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", mCalendarOfEnd));
            // Stores the path relative to the image folder by removing that folder's path; the
            // video upload task is given this relative value.
            itemEntity.setVideoUrl(mFilePath.replace(VSfaConfig.getImageSDFolderPath(), ""));
            // Truncates to whole seconds, so 65,500 ms becomes "65".
            itemEntity.setVideoSecondLength(String.valueOf(mDurationInMilliseconds/1000));
            // The row is saved locally before any upload task refers to it.
            new MS444_MorningMeetVideoEntity.DAO(this).save(itemEntity);

            //无论如何，都需要同步数据和视频
            SyncTaskManager.createUploadData(itemEntity.getTID(), "MS444_MorningMeetVideo", itemEntity.getTID());
            SyncService.startUploadDataService(this, "MorningMeeting", itemEntity.getTID());

            // The video is queued as a separate upload from the data row, under the same TID.
            SyncTaskManager.createUploadImage(itemEntity.getTID(), itemEntity.getVideoUrl());
            SyncService.startUploadImageService(mContext, "MorningMeetingVideo", itemEntity.getTID());

            ToastEx.makeTextAndShowShort("保存成功!");
            // Reports success to the caller before closing.
            setResult(RESULT_OK);
            finish();
        }catch(Exception ex) {
            LogEx.e(TAG, "保存异常", ex);
            MessageUtils.showErrorMessageBox(this, TextUtils.getString(R.string.h1013), ex.getMessage(), false);
        }
    }

    /**
     * Returns true when anything is missing or invalid, after showing all problems together in one
     * message in list order.
     */
    private boolean onSaveClick_checkIsInvalid() {
        StringBuilder msg = new StringBuilder();
        Object valueObject;
        for(KeyValueEntity item : getCprItems()) {
            valueObject = mTypeKeyAndUserInputValueMap.get(item.getKey());
            if (valueObject == null) {
                // Missing answers get a prompt that differs for the count row and for the yes/no
                // rows, followed by the item label.
                msg.append(TYPE_KEY_06_COUNT.equals(item.getKey()) ? "请输入：" : "请选择：").append(item.getValue()).append("\n");
                continue;
            }
            // A stored count of "0" or below is reported even though the key exists.
            if(TYPE_KEY_06_COUNT.equals(item.getKey()) && Utils.obj2int(valueObject) <= 0){
                msg.append(item.getValue()).append(" 数量不能<=0!\n");
            }
        }
        if (msg.length() > 0) {
            // Showing the box and returning true makes onSaveClick stop without saving.
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1066), msg);
            return true;
        }
        return false;
    }

}
