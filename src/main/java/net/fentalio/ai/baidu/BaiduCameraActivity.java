/*
 * Runs a batch photo capture that callers may launch only through a helper flag, keeps the capture
 * settings for each KeyInfo across launches, and returns what was shot. Each saved image adds its
 * path and an elapsed-realtime stamp to two parallel lists. Both lists go into the saved-instance
 * bundle and are restored in onCreate. When the count limit is reached, the page backs out, and
 * finish hands both lists back as the result. InnerState, backed by BaseState preferences,
 * remembers each key's slot and next image index under a hash of the key. It also removes folders
 * and entries for keys that only appear under expired days.
 */
package net.fentalio.ai.baidu;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.ai.easydl.montage.page.photo.take.CameraPhotoActivity;
import com.baidu.ai.easydl.montage.page.photo.take.PhotoSaveOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.FileLogger;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class BaiduCameraActivity extends CameraPhotoActivity {
    public static final String EXTRA_KEY_INT_MAX_PHOTO_COUNT = "最大可拍照张数";
    public static final String EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH = "文件保存路径";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST = "批量拍照的照片路径列表";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST = "批量拍照的时间列表";
    public static final String EXTRA_KEY_BOL_IS_COME_FROM_HELPER = "不支持外界随便调用,只能从Helper类启动";
    public static final String EXTRA_KEY_DBL_TILT_VALUE = "倾斜校验算法阈值";
    public static final String EXTRA_KEY_DBL_BLURRY_VALUE = "模糊校验算法阈值";
    /**
     * Paths of photos saved in this session, in capture order; entry i matches entry i of the time
     * list below.
     */
    protected final ArrayList<String> mTakedPhotoFilePathList = new ArrayList<>();
    /**
     * SystemClock.elapsedRealtime() at each save, kept as decimal strings so the list fits a
     * string array-list extra.
     */
    protected final ArrayList<String> mTakedPhotoSystemClockElapsedRealtimeList = new ArrayList<>();
    /**
     * -1 marks that the limit has not been read from the intent yet.
     */
    protected int mPhotoCountCanTake = -1;

    @Override
    public void finish() {
        // Stores the inherited slot and next image index under this key's hash, so a later fresh
        // launch with the same KeyInfo continues numbering from them.
        getState().autoSave(slotIndex, newImageIndex);
        // With no photos no result is set here, so the caller sees the default cancel result
        // unless something else set one.
        if (mTakedPhotoFilePathList.size() > 0) {
            // Both lists are attached to the launching intent itself, which is then returned as
            // the result.
            getIntent().putStringArrayListExtra(EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, mTakedPhotoFilePathList);
            getIntent().putStringArrayListExtra(EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST, mTakedPhotoSystemClockElapsedRealtimeList);
            setResult(Activity.RESULT_OK, getIntent());
        }
        super.finish();
    }

    public int getPhotoCountCanTake() {
        // Read once and cached; a missing extra gives a limit of 1.
        if (mPhotoCountCanTake == -1) {
            mPhotoCountCanTake = getIntent().getIntExtra(EXTRA_KEY_INT_MAX_PHOTO_COUNT, 1);
        }
        return mPhotoCountCanTake;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Launches without the helper's int extra equal to 1 fail at once, before any camera
        // setup.
        if (getIntent().getIntExtra(EXTRA_KEY_BOL_IS_COME_FROM_HELPER, 0) != 1) {
            throw new UnsupportedOperationException(EXTRA_KEY_BOL_IS_COME_FROM_HELPER);
        }
        // Lists are refilled from the bundle before the superclass builds the camera page.
        onCreate_onRestoreInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void onCreate_onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Clearing first keeps restored entries from being added twice; a missing saved list
        // leaves the field empty.
        mTakedPhotoFilePathList.clear();
        ArrayList<String> savedList = savedInstanceState.getStringArrayList(BaiduCameraActivity.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST);
        if (savedList != null) {
            mTakedPhotoFilePathList.addAll(savedList);
        }

        mTakedPhotoSystemClockElapsedRealtimeList.clear();
        ArrayList<String> savedTimeList = savedInstanceState.getStringArrayList(BaiduCameraActivity.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST);
        if (savedTimeList != null) {
            mTakedPhotoSystemClockElapsedRealtimeList.addAll(savedTimeList);
        }
    }

    @Override
    public void onImageSaveCompleted(String absoluteFilePath) {
        mTakedPhotoFilePathList.add(absoluteFilePath);
        mTakedPhotoSystemClockElapsedRealtimeList.add(Long.toString(SystemClock.elapsedRealtime()));
        Toast.makeText(this, String.format("已拍照 %s/%s ", mTakedPhotoFilePathList.size(), getPhotoCountCanTake()), Toast.LENGTH_SHORT).show();
        // With a limit of 3, the third completed save makes the size 3, which meets the limit and
        // backs out of the page.
        if (mTakedPhotoFilePathList.size() >= getPhotoCountCanTake()) {
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also stores the indices so they survive if the process is killed after this point.
        getState().autoSave(slotIndex, newImageIndex);
        outState.putStringArrayList(BaiduCameraActivity.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, mTakedPhotoFilePathList);
        outState.putStringArrayList(BaiduCameraActivity.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST, mTakedPhotoSystemClockElapsedRealtimeList);
    }

    @Override
    protected void setPhotoSaveOption(Bundle savedInstanceState) {
        // On recreation the superclass restores its own option; on a fresh start the folder and
        // indices come from the state stored for this KeyInfo.
        if (savedInstanceState != null) {
            super.setPhotoSaveOption(savedInstanceState);
        } else {
            InnerState state = getState();
            slotIndex = state.getSlotIndex();
            photoSaveOption = new PhotoSaveOption(state.getPath(), slotIndex, state.getImageIndex());
            newImageIndex = photoSaveOption.getImageStartIndex();
        }
    }

    @NonNull
    public BaiduCameraActivity.InnerState getState() {
        // Built lazily from the "KeyInfo" extra, so finish, onSaveInstanceState and
        // setPhotoSaveOption all share one instance.
        if (mState == null) {
            String keyInfo = getIntent().getStringExtra("KeyInfo");
            mState = new BaiduCameraActivity.InnerState(keyInfo);
        }
        return mState;
    }

    private BaiduCameraActivity.InnerState mState;

    /**
     * Preferences named "AiBaiduCamera": "DayList" holds yyMMdd days, each day key lists the key
     * hashes seen that day, and each hash key holds "slot|imageIndex".
     */
    private static class InnerState extends BaseState {
        private String mNewImageIndex;
        private String mSlotIndex;
        private final String mKeyInfoMd5;

        public InnerState(String keyInfo) {
            super("AiBaiduCamera");
            mKeyInfoMd5 = Utils.computeMd5(keyInfo);
            boolean isNeedApply = false;
            List<String> dateTimeList = getStringList("DayList");
            boolean isDayListChanged = false;
            if (dateTimeList == null) {
                dateTimeList = new ArrayList<>();
            } else if (dateTimeList.size() > 0 && !sIsTodayHadDeleted) {
                try {
                    sIsTodayHadDeleted = true;
                    Calendar curDateTime = InnerClock.getCurrentCalendar();
                    // Days are counted as year × 365 plus day of year; day 40 against day 30 of
                    // the same year gives 10.
                    final int todayDayCount = curDateTime.get(Calendar.YEAR) * 365 + curDateTime.get(Calendar.DAY_OF_YEAR);
                    final List<String> needDeletedMd5List = new ArrayList<>();
                    // iterate over a copy because expired dates are removed from the list
                    for (String dateTimeStr : new ArrayList<>(dateTimeList)) {
                        Calendar calendar = DateTimeUtils.parseAsCalendar("yyMMdd", dateTimeStr);
                        int dayCount = calendar.get(Calendar.YEAR) * 365 + calendar.get(Calendar.DAY_OF_YEAR);
                        // Days older than the log retention period lose their hash list; each
                        // hash not listed under a kept day or in use now loses its saved indices
                        // and cache folder.
                        if (todayDayCount - dayCount > FileLogger.LOG_FILE_SAVE_DAYS) {
                            dateTimeList.remove(dateTimeStr);
                            isNeedApply = true;
                            isDayListChanged = true;
                            List<String> md5List = getStringList(dateTimeStr);
                            if (md5List != null && md5List.size() > 0) {
                                for (String md5 : md5List) {
                                    needDeletedMd5List.add(md5);
                                }
                            }
                            remove(dateTimeStr);
                        }
                    }
                    // The current key's hash is always kept, so its own indices and folder survive
                    // even when it was also listed under an expired day.
                    final List<String> keptMd5List = new ArrayList<>();
                    keptMd5List.add(mKeyInfoMd5);
                    for (String keptDay : dateTimeList) {
                        List<String> keptDayMd5List = getStringList(keptDay);
                        if (keptDayMd5List != null) {
                            keptMd5List.addAll(keptDayMd5List);
                        }
                    }
                    // A hash listed under an expired day and a kept day stays; only hashes found
                    // under no kept day lose their saved indices.
                    needDeletedMd5List.removeAll(keptMd5List);
                    for (String md5 : needDeletedMd5List) {
                        remove(md5);
                    }
                    if (needDeletedMd5List.size() > 0) {
                        // Folder deletion runs on its own thread, while the preference removals
                        // above are done here and committed by the apply below.
                        new Thread("DeleteMd5"){
                            @Override
                            public void run() {
                                try {
                                    for (String md5 : needDeletedMd5List) {
                                        File file = new File(mContext.getExternalCacheDir(), "AiBaiduCamera/" + md5);
                                        FileUtils.deleteQuietly(file);
                                    }
                                    LogEx.d("DeleteMd5Dir成功数量=", needDeletedMd5List.size());
                                } catch (Exception ex) {
                                    LogEx.e("DeleteMd5Dir出现异常", needDeletedMd5List, ex);
                                }
                            }
                        }.start();
                    }
                } catch (Exception ex) {
                    LogEx.e("AiBaiduCamera删除过期的缓存", ex);
                }
            }
            String dateTime = InnerClock.getCurrentDateTime("yyMMdd");
            // Today's date is added once; later constructions on the same day find it already
            // listed.
            if (!dateTimeList.contains(dateTime)){
                dateTimeList.add(dateTime);
                isNeedApply = true;
                isDayListChanged = true;
            }
            List<String> md5List = getStringList(dateTime);
            if (md5List == null) {
                md5List = new ArrayList<>();
            }
            // The key is listed under today's date if it is not yet, and saved indices are
            // restored whenever they exist.
            if (!md5List.contains(mKeyInfoMd5)) {
                isNeedApply = true;
                LogEx.d("NewKeyInfo=", keyInfo, "MD5=", mKeyInfoMd5);
                md5List.add(mKeyInfoMd5);
                putStringList(dateTime, md5List);
            }
            String value = getString(mKeyInfoMd5, null);
            // A value that splits into anything but two parts is logged and ignored, leaving both
            // indices null.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)) {
                String[] slotList = value.split("\\|");
                if (slotList.length != 2) {
                    LogEx.w("恢复配置失败", "切割后长度!=2", value);
                } else {
                    mSlotIndex = slotList[0];
                    mNewImageIndex = slotList[1];
                }
            }
            // All edits made above are committed with one asynchronous apply on the shared editor.
            if (isNeedApply || isDayListChanged) {
                if (isDayListChanged) putStringList("DayList", dateTimeList);
                mEditor.apply();
            }
        }

        public void autoSave(int slotIndex, int newImageIndex) {
            // The comparison uses the values loaded when this state was built, which are not
            // updated after a save.
            final String oldValue = this.mSlotIndex + "|" + this.mNewImageIndex;
            final String newValue = slotIndex + "|" + newImageIndex;
            if (oldValue.equals(newValue)) return;

            putString(this.mKeyInfoMd5, newValue)
                    .apply();

        }
        public int getImageIndex() {
            // Converts the stored text through Utils.obj2int.
            return Utils.obj2int(mNewImageIndex);
        }
        public String getPath(){
            // The same per-hash folder that the expiry cleanup deletes.
            return new File(this.mContext.getExternalCacheDir(), "AiBaiduCamera/" + mKeyInfoMd5).getAbsolutePath();
        }
        public int getSlotIndex(){
            return Utils.obj2int(mSlotIndex);
        }
        /**
         * Shared by every instance in the process.
         */
        private static boolean sIsTodayHadDeleted = false;
    }

}
