/*
 * Runs a stitching capture page that callers may launch only through a helper flag, and collects
 * the photos shot there. A listener registered through TakePhotoHelper adds each taken photo's
 * path and elapsed-realtime stamp to two parallel lists, or removes them when a photo is deleted.
 * These lists survive recreation through the instance bundle and are returned by finish. Reaching
 * the count limit only raises a flag. The page leaves later, once the stitch preview has been
 * updated. The listener is registered in onCreate and unregistered in onDestroy.
 */
package net.fentalio.ai.baidu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.ai.easydl.montage.page.photo.mobilestitch.MobileStitchCameraPhotoActivity;

import java.util.ArrayList;

import net.fentalio.ai.TakePhotoHelper;
import net.fentalio.framework.utils.LocalBroadcastUtils;

public class BaiduCameraPhotomosaicActivity extends MobileStitchCameraPhotoActivity {
    public static final String EXTRA_KEY_INT_MAX_PHOTO_COUNT = "最大可拍照张数";
    public static final String EXTRA_KEY_STR_OUTPUT_ABSOLUTE_PATH = "文件保存路径";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST = "批量拍照的照片路径列表";
    public static final String EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST = "批量拍照的时间列表";
    public static final String EXTRA_KEY_BOL_IS_COME_FROM_HELPER = "不支持外界随便调用,只能从Helper类启动";
    public static final String EXTRA_KEY_BOL_FORCE_ENABLE_TAKE_PHOTO_BTN = "始终允许拍照";
    protected final ArrayList<String> mTakedPhotoFilePathList = new ArrayList<>();
    protected final ArrayList<String> mTakedPhotoSystemClockElapsedRealtimeList = new ArrayList<>();
    protected int mPhotoCountCanTake = -1;
    /**
     * Set by the taken-photo callback and read after the preview refresh, so the page leaves only
     * after the last photo's preview has been drawn.
     */
    private boolean isHadMaxPhotoAndNeed2AutoFinished = false;

    @Override
    public void enableTakePhotoBtn(boolean enable) {
        // The force extra overrides every disable request from the superclass.
        if (getIntent().getBooleanExtra(EXTRA_KEY_BOL_FORCE_ENABLE_TAKE_PHOTO_BTN, false)) {
            super.enableTakePhotoBtn(true);
            return;
        }
        super.enableTakePhotoBtn(enable);
    }

    @Override
    public void finish() {
        // Works as in the plain camera page: no photos means no result is set here.
        if (mTakedPhotoFilePathList.size() > 0) {
            getIntent().putStringArrayListExtra(EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, mTakedPhotoFilePathList);
            getIntent().putStringArrayListExtra(EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST, mTakedPhotoSystemClockElapsedRealtimeList);
            setResult(Activity.RESULT_OK, getIntent());
        }
        super.finish();
    }

    public int getPhotoCountCanTake() {
        if (mPhotoCountCanTake == -1) {
            mPhotoCountCanTake = getIntent().getIntExtra(EXTRA_KEY_INT_MAX_PHOTO_COUNT, 1);
        }
        return mPhotoCountCanTake;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Launches without the helper's int extra equal to 1 throw before anything is registered.
        if (getIntent().getIntExtra(EXTRA_KEY_BOL_IS_COME_FROM_HELPER, 0) != 1) {
            throw new UnsupportedOperationException(EXTRA_KEY_BOL_IS_COME_FROM_HELPER);
        }
        onCreate_onRestoreInstanceState(savedInstanceState);
        // Registered before super.onCreate, and kept in a field so onDestroy can unregister the
        // same receiver.
        TakePhotoHelper.registerReceiverWhenPhotoTakenOrDeleted(mBroadcastReceiverWhenPhotoTakenOrDeleted = new TakePhotoHelper.BroadcastReceiverWhenPhotoTakenOrDeleted() {

            @Override
            protected void onPhotoDeleted(String photoPath) {
                // indexOf returns an int, so remove picks the positional overload and both lists
                // lose the same entry, staying aligned.
                int index = mTakedPhotoFilePathList.indexOf(photoPath);
                if(index>-1) {
                    mTakedPhotoFilePathList.remove(index);
                    mTakedPhotoSystemClockElapsedRealtimeList.remove(index);
                }else{
                    // A path that is not in this session's list is announced as a local broadcast
                    // rather than handled here.
                    LocalBroadcastUtils.sendBroadcast(new Intent("ACTION_ON_DELETE_PRE_TAKED_PHOTO"));
                }
            }

            @Override
            protected void onPhotoTaken(String savedPath) {

                mTakedPhotoFilePathList.add(savedPath);
                mTakedPhotoSystemClockElapsedRealtimeList.add(Long.toString(SystemClock.elapsedRealtime()));
                Toast.makeText(BaiduCameraPhotomosaicActivity.this, String.format("已拍照 %s/%s ", mTakedPhotoFilePathList.size(), getPhotoCountCanTake()), Toast.LENGTH_SHORT).show();
                // With a limit of 2, the second taken photo sets the flag, and the next preview
                // update backs out.
                if (mTakedPhotoFilePathList.size() >= getPhotoCountCanTake()) {
                    isHadMaxPhotoAndNeed2AutoFinished = true;
                }
            }
        });
        super.onCreate(savedInstanceState);
    }

    private BroadcastReceiver mBroadcastReceiverWhenPhotoTakenOrDeleted;

    private void onCreate_onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mTakedPhotoFilePathList.clear();
        ArrayList<String> savedList = savedInstanceState.getStringArrayList(BaiduCameraPhotomosaicActivity.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST);
        if (savedList != null) {
            mTakedPhotoFilePathList.addAll(savedList);
        }

        mTakedPhotoSystemClockElapsedRealtimeList.clear();
        ArrayList<String> savedTimeList = savedInstanceState.getStringArrayList(BaiduCameraPhotomosaicActivity.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST);
        if (savedTimeList != null) {
            mTakedPhotoSystemClockElapsedRealtimeList.addAll(savedTimeList);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the superclass tears down.
        TakePhotoHelper.unregisterReceiver(mBroadcastReceiverWhenPhotoTakenOrDeleted);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(BaiduCameraPhotomosaicActivity.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, mTakedPhotoFilePathList);
        outState.putStringArrayList(BaiduCameraPhotomosaicActivity.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST, mTakedPhotoSystemClockElapsedRealtimeList);
    }

    @Override
    public void updateStitchPreviewAndUndoButton(String savePath, int saveCount) {
        super.updateStitchPreviewAndUndoButton(savePath, saveCount);
        // Both checks are needed: a later deletion can drop the size below the limit after the
        // flag was set, which keeps the page open.
        if (mTakedPhotoFilePathList.size() >= getPhotoCountCanTake() &&
                isHadMaxPhotoAndNeed2AutoFinished) {
            onBackPressed();
        }
    }

}
