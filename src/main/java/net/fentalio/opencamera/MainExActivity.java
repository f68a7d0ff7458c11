/*
 * A multi-shot photo screen built on the base camera activity. It caps the number of shots from
 * the launch intent and records each saved photo's path and elapsed-realtime stamp in two
 * index-aligned lists. When the user backs out, or when the cap is reached, it returns both lists
 * as the activity result. A receiver registered in onCreate and unregistered in onDestroy feeds
 * each saved file into onImageSaveCompleted. An idle timeout, counted from when the screen was
 * first created, is checked on resume and before every shot. The two lists and the timeout start
 * survive recreation through onSaveInstanceState and onCreate_Restore.
 */
package net.fentalio.opencamera;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.sourceforge.opencamera.MainActivity;
import net.sourceforge.opencamera.R;

public class MainExActivity extends MainActivity {
    /**
     * -1 means "not read yet"; getPhotoCountCanTake replaces it from the intent on first use, so
     * it is re-read rather than saved after recreation.
     */
    protected int mPhotoCountCanTake = -1;
    /**
     * Parallel to the timestamp list: entry i of each belongs to the same photo, because
     * onImageSaveCompleted appends to both in one step.
     */
    protected ArrayList<String> mTakedPhotoFilePathList = new ArrayList<>();
    /**
     * Stamps are stored as strings so both lists can travel with putStringArrayListExtra.
     */
    protected ArrayList<String> mTakedPhotoSystemClockElapsedRealtimeList = new ArrayList<>();

    private TakePhotoHelper.BroadcastReceiverWhenPhotoTaken mBroadcastReceiverWhenPhotoTaken;
    /**
     * Elapsed-realtime start of the timeout window, set only in onCreate_Restore, so the timeout
     * runs from screen creation and taking a photo does not restart it.
     */
    private long mTimeoutFromTimeMillis;

    /**
     * Moves the back button between two spots by toggling RelativeLayout rules: 0 clears a rule
     * and a nonzero value sets it. Any value other than "LEFT" takes the RIGHT branch, and a null
     * argument would throw in the string switch.
     */
    private void changeBackButtonAtRightBottom2LeftTop(final String leftOrRightOrTop){
        final View backButton = findViewById(R.id.btnBack);
        if (backButton == null) {
            return;
        }

        ViewGroup.LayoutParams lp = backButton.getLayoutParams();
        // Only a RelativeLayout parent understands these rules; under any other layout the method
        // does nothing.
        if(lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
            switch (leftOrRightOrTop) {
                case "LEFT":
                    // Clearing bottom and right alignment lets the button fall back to its
                    // unaligned position, and it keeps the back icon.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    backButton.setVisibility(View.VISIBLE);
                    ((ImageView)backButton).setImageResource(R.drawable.ic_back);
                    break;
                case "RIGHT":
                default:
                    // Pinned bottom-right with a check icon, so pressing it confirms the batch
                    // through clickedBack and onBackPressed.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    ((ImageView)backButton).setImageResource(R.drawable.ic_check);
                    break;
            }
        }
    }

    /**
     * 是否已达上限
     * @return true=已达上限.false=未达上限
     */
    public boolean checkIsTakedCountOutOfLimitThenAutoFinish() {
        // Only compares the counts; the caller, onImageSaveCompleted, does the finishing. With a
        // cap of 3, the third saved photo gives 3 >= 3 and ends the screen.
        return getPhotoCountHadTaked() >= getPhotoCountCanTake();
    }

    /**
     * 检测是否超时,如果超时则提示用户
     */
    public boolean checkIsTimeoutAndShowTip() {
        try {
            Intent intent = getIntent();
            // 0 or a missing extra turns the timeout off.
            final int timeoutByMinutes = intent.getIntExtra("timeoutByMinutes", 0);
            if (timeoutByMinutes < 1) {
                return false;
            }

            long currentTimeMillis = SystemClock.elapsedRealtime();
            // Integer division floors to whole minutes: started at 0 and now at 179,999 ms gives 2
            // minutes, so a 3-minute timeout has not fired yet. The dialog cannot be cancelled,
            // and its confirm button leaves through onBackPressed, which still returns any photos
            // already taken.
            if ((currentTimeMillis - mTimeoutFromTimeMillis) / 1000 / 60 >= timeoutByMinutes) {
                final AlertDialog dialogForInvalidCheckResultMessageConfirm = new AlertDialog.Builder(this)
                        .setTitle("长时间未拍照")
                        .setMessage("将自动退出,可重新点击开始拍照")
                        .setCancelable(false)
                        .setIcon(net.fentalio.framework.R.drawable.error)
                        .setPositiveButton(MainExActivity.this.getString(net.fentalio.framework.R.string.label_Confirm), (dialog, which) -> onBackPressed())
                        .create();
                LogEx.d("MainActivity", "checkIsTimeoutAndShowTip", "超时已到,提示用户", mTimeoutFromTimeMillis, timeoutByMinutes);
                MessageUtils.showDialogSafely(dialogForInvalidCheckResultMessageConfirm);
                return true;
            }
            return false;
        }catch (Exception ex){
            LogEx.e("MainActivity", "checkIsTimeoutAndShowTip", ex);
            return false;
        }
    }

    public void clickedBack(View view) {
        onBackPressed();
    }

    @Override
    public void clickedTakePhoto(View view) {
        // The timeout is checked before the cap so an expired session shows the exit dialog rather
        // than the limit toast; the base capture runs only when both checks pass.
        if(checkIsTimeoutAndShowTip()) {
            return;
        }
        if(getPhotoCountHadTaked()>=getPhotoCountCanTake()){
            preview.showToast(null, "拍照数量已达上限");
            return;
        }
        super.clickedTakePhoto(view);
    }

    @Override
    protected int getContentViewLayoutResID() {
        return R.layout.activity_main;
    }

    public int getPhotoCountCanTake() {
        if(mPhotoCountCanTake == -1){
            // The literal key equals OpenCameraStartHelper.EXTRA_KEY_INT_MAX_PHOTO_COUNT. A
            // missing extra means one photo, and 0 blocks every shot because 0 >= 0.
            mPhotoCountCanTake = getIntent().getIntExtra("最大可拍照张数", 1);
        }
        return mPhotoCountCanTake;
    }

    @Deprecated
    private void try2StartFrontCameraIfNeed(){
    }

    public int getPhotoCountHadTaked() {
        return mTakedPhotoFilePathList.size();
    }

    @Override
    public void onBackPressed() {
        // The result is the launch intent with both lists added, so it also carries every launch
        // extra. With no photos, the base activity's back handling decides the result.
        if(mTakedPhotoFilePathList.size() > 0) {
            getIntent().putStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_FILE_PATH_LIST, mTakedPhotoFilePathList);
            getIntent().putStringArrayListExtra(OpenCameraStartHelper.EXTRA_KEY_STR_TAKED_PHOTO_SYSTEM_CLOCK_ELAPSED_REALTIME_LIST, mTakedPhotoSystemClockElapsedRealtimeList);
            setResult(RESULT_OK, getIntent());
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring runs before super.onCreate, so the lists and timeout start are filled before
        // any base-class setup code runs.
        onCreate_Restore(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Shows and hides the shutter and back buttons along with the base UI; the counter follows
        // only in multi-shot mode (cap above 1).
        this.mainUI.setOnShowGuiRefreshVisibilityListener(visibility -> {
            findViewById(R.id.take_photo).setVisibility(visibility);
            findViewById(R.id.btnBack).setVisibility(visibility);
            if (getPhotoCountCanTake() > 1) {
                findViewById(R.id.txvCount).setVisibility(visibility);
            }
        });

        this.mBroadcastReceiverWhenPhotoTaken = new TakePhotoHelper.BroadcastReceiverWhenPhotoTaken() {
            @Override
            protected void onPhotoTaken(String imageFilePath) {
                onImageSaveCompleted(imageFilePath);
            }
        };
        // Must stay paired with the unregister call in onDestroy.
        TakePhotoHelper.registerReceiverWhenPhotoTaken(mBroadcastReceiverWhenPhotoTaken);

        refreshPhotoCountTextView();
    }

    private  void onCreate_Restore(Bundle savedInstanceState) {
        //恢复数据
        if(savedInstanceState == null){
            mTimeoutFromTimeMillis = SystemClock.elapsedRealtime();
        }else{

            // These keys match the ones written in onSaveInstanceState. A missing or non-positive
            // value restarts the timeout window from now.
            mTimeoutFromTimeMillis = savedInstanceState.getLong("timeoutFromTimeMillis", 0L);
            if(mTimeoutFromTimeMillis<=0){
                LogEx.w("MainActivity", "检测到程序复活了", "mTimeoutFromTimeMillis恢复失败,时间重置=", mTimeoutFromTimeMillis);
                mTimeoutFromTimeMillis = SystemClock.elapsedRealtime();
            }else {
                LogEx.d("MainActivity", "检测到程序复活了", "mTimeoutFromTimeMillis正常=", mTimeoutFromTimeMillis);
            }

            // A missing list is replaced by an empty one so later size() and add() calls are never
            // made on null.
            mTakedPhotoFilePathList = savedInstanceState.getStringArrayList("mTakedPhotoFilePathList");
            if(mTakedPhotoFilePathList == null){
                LogEx.w("MainActivity", "检测到程序复活了", "mTakedPhotoFilePathList恢复失败");
                mTakedPhotoFilePathList = new ArrayList<>();
            }else {
                LogEx.d("MainActivity", "检测到程序复活了", "mTakedPhotoFilePathList=", mTakedPhotoFilePathList.size());
            }

            mTakedPhotoSystemClockElapsedRealtimeList = savedInstanceState.getStringArrayList("mTakedPhotoSystemClockElapsedRealtimeList");
            if(mTakedPhotoSystemClockElapsedRealtimeList == null){
                LogEx.w("MainActivity", "检测到程序复活了", "mTakedPhotoSystemClockElapsedRealtimeList恢复失败");
                mTakedPhotoSystemClockElapsedRealtimeList = new ArrayList<>();
            }else {
                LogEx.d("MainActivity", "检测到程序复活了", "mTakedPhotoSystemClockElapsedRealtimeList=", mTakedPhotoSystemClockElapsedRealtimeList.size());
            }
        }
    }

    @Override
    protected void onDestroy() {
        TakePhotoHelper.unregisterReceiver(mBroadcastReceiverWhenPhotoTaken);
        super.onDestroy();
    }

    public void onImageSaveCompleted(String imageFilePath) {
        // The path is appended first and then its stamp, keeping the two lists aligned before the
        // cap check can finish the activity.
        mTakedPhotoFilePathList.add(imageFilePath);
        mTakedPhotoSystemClockElapsedRealtimeList.add(Long.toString(SystemClock.elapsedRealtime()));
        if(checkIsTakedCountOutOfLimitThenAutoFinish()){
            onBackPressed();
        }else if (getPhotoCountCanTake() > 0) {
            refreshPhotoCountTextView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIsTimeoutAndShowTip();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        //保存重要状态
        outState.putLong("timeoutFromTimeMillis", mTimeoutFromTimeMillis);
        outState.putStringArrayList("mTakedPhotoFilePathList", mTakedPhotoFilePathList);
        outState.putStringArrayList("mTakedPhotoSystemClockElapsedRealtimeList", mTakedPhotoSystemClockElapsedRealtimeList);
    }

    protected void refreshPhotoCountTextView() {
        // Posted to the UI thread so callers on any thread can refresh the views.
        runOnUiThread(() -> {
            if (getPhotoCountCanTake() > 1) {
                findViewById(R.id.txvCount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txvCount)).setText(String.format("%s/%s", getPhotoCountHadTaked(), getPhotoCountCanTake()));

                // With no photos yet, the button sits in the back position; once a photo exists it
                // moves to the confirm position.
                if (getPhotoCountHadTaked() == 0) {
                    changeBackButtonAtRightBottom2LeftTop("LEFT");
                } else {
                    changeBackButtonAtRightBottom2LeftTop("RIGHT");
                }
            } else {
                // In single-shot mode there is no counter, and the button always stays in the back
                // position.
                findViewById(R.id.txvCount).setVisibility(View.GONE);
                changeBackButtonAtRightBottom2LeftTop("LEFT");
            }
        });
    }
}
