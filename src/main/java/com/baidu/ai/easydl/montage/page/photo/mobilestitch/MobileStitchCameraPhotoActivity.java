/*
 * Hosts the mobile stitch camera screen as a thin view over MobileStitchViewPresenter. onCreate
 * builds the presenter, hands it the task id from saved state or the launching intent, then binds
 * views and click listeners that forward undo, capture and torch actions to it. The presenter
 * calls back through the IMobileStitchView methods to update the UI. The camera is opened in
 * onResume and released in onPause, and on every exit path the activity returns the task id plus a
 * result code that tells the caller whether photos were taken or undone.
 */
package com.baidu.ai.easydl.montage.page.photo.mobilestitch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.baidu.ai.easydl.montage.page.photo.IHandlerConst;
import com.baidu.ai.easydl.montage.page.photo.take.ILightSensorStatus;
import com.baidu.ai.easydl.montage.ui.dialog.LoadingView;
import com.baidu.ai.easydl.montage.ui.view.CameraGuideView;
import com.baidu.ai.easydl.montage.ui.view.FloatingPreview;

import java.util.List;

import net.fentalio.ai.Logger;
import net.fentalio.ai.baidu.R;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;

/**
 * Abstract, so it is used through a concrete subclass; it implements ILightSensorStatus without
 * defining a method from it here.
 */
public abstract class MobileStitchCameraPhotoActivity extends FragmentActivity implements IHandlerConst, ILightSensorStatus, IMobileStitchView {

    private final Logger logger = Logger.getLogger("MobileCamActivity");

    private TextureView mCamPreviewArea;
    private CameraGuideView mGuideView;
    private FloatingPreview mStitchPreviewArea;
    private ImageView mUndoBtn;
    private ConstraintLayout mTipsArea;
    private ImageView mTipsImage;
    private TextView mTipsText;
    private ImageButton mTakePhotoBtn;
    private ImageButton mTorchBtn;
    private LoadingView mLoadingView;

    /**
     * Set when the user presses undo or take photo, and kept across recreation through the saved
     * state, so the result reports any such change made during the whole visit.
     */
    private boolean takeOrDelPhotoTriggered;

    private MobileStitchViewPresenter mViewPresenter;

    @Override
    public void onBackPressed() {
        // Sets the result before super.onBackPressed, which finishes the activity; a result set
        // after that point would not reach the caller.
        prepareBackToListActivity();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Lets the presenter clean up before the activity finishes; finishTakePhoto and the back
        // press both end up here.
        mViewPresenter.onDestroy();
        super.finish();
    }

    @Override
    public void enableTakePhotoBtn(boolean enable) {
        mTakePhotoBtn.setEnabled(enable);
    }

    @Override
    public void updateTorchBtnStatus(boolean isChecked) {
        // The tag holds the torch state as a Boolean, starting at false in initViewAndListener,
        // alongside the on or off icon.
        mTorchBtn.setTag(isChecked);
        mTorchBtn.setImageResource(isChecked ? R.drawable.torch_on : R.drawable.torch_off);
    }

    @Override
    public void updateStitchPreviewAndUndoButton(String imagePath, int undoVisibility) {
        mStitchPreviewArea.updateImage(imagePath);
        mUndoBtn.setVisibility(undoVisibility);

    }

    @Override
    public void updateGuideView(boolean isGuideFill, List<PointF> displayedPoints) {
        mGuideView.update(isGuideFill, displayedPoints);
    }

    @Override
    public TextureView getCamPreviewArea() {
        return mCamPreviewArea;
    }

    @Override
    public void showAlertDialog(String msg) {
        MessageUtils.showOkMessageBox(this,null,msg);
    }

    @Override
    public void hideLoading() {
        mLoadingView.dismiss();
    }

    @Override
    public void showLoading(String msg) {
        mLoadingView.setMessage(msg);
        mLoadingView.show();
    }

    @Override
    public void enableUndoBtn(boolean enable) {
        mUndoBtn.setEnabled(enable);
    }

    @Override
    public void showTip(int statusCode, final String msgToOtherViewer) {
        // The tips area starts as GONE and only becomes visible on the first tip.
        if(mTipsArea.getVisibility()!=View.VISIBLE){
            mTipsArea.setVisibility(View.VISIBLE);
        }
        // A status outside the three known codes leaves the previous icon in place and changes
        // only the text.
        switch (statusCode) {
            case TIPS_STATUS_ERROR:
                mTipsImage.setImageResource(R.drawable.tips_image_error);
                break;
            case TIPS_STATUS_WARNING:
                mTipsImage.setImageResource(R.drawable.tips_image_warning);
                break;
            case TIPS_STATUS_CORRECT:
                mTipsImage.setImageResource(R.drawable.tips_image_correct);
                break;
        }
        mTipsText.setText(msgToOtherViewer);
    }

    @Override
    public void hideTip() {
        // INVISIBLE keeps the area's layout space, whereas the initial GONE state does not.
        mTipsArea.setVisibility(View.INVISIBLE);
    }

    private void finishTakePhoto(){
        // Same exit path as a back press: record the result first, then finish.
        prepareBackToListActivity();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mobile_stitch_cam_photo);
        // The presenter is created before initIntent, because initIntent calls prepareTask on it.
        mViewPresenter = new MobileStitchViewPresenter(this,this);
        initIntent(savedInstanceState);
        // Runs after setContentView, since the lookups by id need the inflated layout.
        initViewAndListener();
    }

    private void initIntent(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so a recreated activity resumes the same
        // task. If neither holds the key, the id falls back to -1.
        long taskId;
        if(savedInstanceState!=null) {
            taskId = savedInstanceState.getLong("taskId", -1);
            takeOrDelPhotoTriggered = savedInstanceState.getBoolean("takeOrDelPhotoTriggered", false);
            logger.info("initIntent from savedInstanceState, taskId=" + taskId);
        } else{
            Intent intent = getIntent();
            taskId = intent.getLongExtra("taskId", -1);
            // A fresh launch starts with no photo changes, so the caller receives RESULT_CANCELED
            // unless the user takes or undoes a photo.
            takeOrDelPhotoTriggered = false;
            logger.info("initIntent from intent, taskId=" + taskId);
        }
        mViewPresenter.prepareTask(taskId);
    }

    private void initViewAndListener(){
        mCamPreviewArea = (TextureView) findViewById(R.id.preview_area);
        mGuideView = (CameraGuideView) findViewById(R.id.guide_view);
        mStitchPreviewArea = (FloatingPreview) findViewById(R.id.stitch_preview_area);
        mUndoBtn = (ImageView) findViewById(R.id.btn_undo);
        mTipsArea = (ConstraintLayout) findViewById(R.id.tips_area);
        mTipsImage = (ImageView) findViewById(R.id.tips_image);
        mTipsText = (TextView) findViewById(R.id.tips_text);
        mTakePhotoBtn = (ImageButton) findViewById(R.id.take_photo);
        ImageButton mFinishBtn = (ImageButton) findViewById(R.id.btn_finish);
        mTorchBtn = (ImageButton) findViewById(R.id.btn_torch);
        mLoadingView = new LoadingView(this);

        mUndoBtn.setVisibility(View.GONE);
        mTipsArea.setVisibility(View.GONE);
        mTorchBtn.setTag(false);

        mUndoBtn.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                takeOrDelPhotoTriggered = true;
                mViewPresenter.undoLastTakenPhoto();
            }
        });

        mTakePhotoBtn.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                takeOrDelPhotoTriggered = true;
                mViewPresenter.takePhoto();
            }
        });

        mFinishBtn.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                finishTakePhoto();
            }
        });

        mTorchBtn.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            public void onClickEx(View v) {
                mViewPresenter.switchTorch(v);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera opens on every resume and is released in onPause, so it is held only while
        // the screen is in the foreground.
        mViewPresenter.initCamera();
    }

    @Override
    protected void onPause() {
        mViewPresenter.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in initIntent. For example, a task id of 42 is
        // saved here and then restored as 42 after recreation.
        savedInstanceState.putLong("taskId", mViewPresenter.getTaskId());
        savedInstanceState.putBoolean("takeOrDelPhotoTriggered", takeOrDelPhotoTriggered);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog so it does not outlive its activity.
        hideLoading();
        super.onDestroy();
    }

    private void prepareBackToListActivity(){
        logger.info("prepareBackToListActivity");
        // Reuses the launching intent and writes the presenter's current task id into it. The
        // result is RESULT_OK only if take photo or undo was pressed during this visit, and
        // RESULT_CANCELED otherwise.
        Intent intent = getIntent();
        intent.putExtra("taskId", mViewPresenter.getTaskId());
        setResult(takeOrDelPhotoTriggered?Activity.RESULT_OK:Activity.RESULT_CANCELED, intent);
    }

}
