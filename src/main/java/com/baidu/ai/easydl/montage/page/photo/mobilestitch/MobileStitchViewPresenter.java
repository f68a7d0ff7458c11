/*
 * Runs a camera screen that shoots photos one at a time and stitches them into a growing panorama
 * through MobileStitchAPI. Start-up is a chain: prepareTask asks TaskPresenter for the task;
 * onTaskPrepared posts MESSAGE_MAIN_TASK_PREPARED, which starts the stitch API; onAPIPrepared then
 * opens the camera through initCamera. Each preview frame goes through onImageAvailable to
 * compareImages, and onImagesCompared updates the guide, the tips and the shutter button. A shot
 * goes from takePhoto to onPhotoTaken, which saves the files and posts MESSAGE_MAIN_INVOKE_STITCH,
 * and it ends in onStitchCompleted. The volatile flags and latest-state fields are shared between
 * camera callbacks and the main-thread handler, and they gate overlapping compares, shots and
 * undos.
 */
package com.baidu.ai.easydl.montage.page.photo.mobilestitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.baidu.ai.easydl.montage.model.Task;
import com.baidu.ai.easydl.montage.page.photo.IHandlerConst;
import com.baidu.ai.easydl.montage.page.photo.take.CameraControl;
import com.baidu.ai.easydl.montage.page.photo.take.ILightSensorStatus;
import com.baidu.ai.easydl.montage.page.photo.take.PhotoCropSize;
import com.baidu.ai.easydl.montage.page.photo.take.PhotoSensorAdapter;
import com.baidu.ai.easydl.montage.service.StitchConf;
import com.baidu.ai.easydl.montage.service.TaskPresenter;
import com.baidu.ai.easydl.montage.utils.ImageUtil;
import com.baidu.ai.mobilestitch.MobileStitchAPI;
import com.baidu.ai.mobilestitch.model.CompareResult;
import com.baidu.ai.mobilestitch.model.MergeResult;
import com.baidu.ai.mobilestitch.model.MobileStitchResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import net.fentalio.ai.Logger;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;

public class MobileStitchViewPresenter implements ILightSensorStatus, IHandlerConst {

    private final Logger logger = Logger.getLogger("MobStitchPresenter");


    /**
     * Message ids handled by the main-thread switch; they must differ from each other and from the
     * IHandlerConst ids used in the same switch, or the switch will not compile.
     */
    private static final int MESSAGE_MAIN_TASK_PREPARED = 1;

    private static final int MESSAGE_MAIN_CAMERA_SENSOR_STATUS_UPDATED = 3;
    private static final int MESSAGE_MAIN_CAMERA_PHOTO_TAKEN_FAILED = 4;

    private static final int MESSAGE_MAIN_INVOKE_COMPARE = 65537;
    private static final int MESSAGE_MAIN_INVOKE_STITCH = 65538;

    /**
     * Static, so it is shared by every presenter; it is read only when initMobileStitchAPI passes
     * it to configIt, so it must be set before the task is prepared.
     */
    private static Bundle mCallerArgs;

    private final IMobileStitchView mView;
    private Context mContext;
    private CameraControl mCameraControl;
    private CameraControl.CameraControlListener mCameraControlListener;

    private MobileStitchAPI.MobileStitchAPIListener mMobileStitchAPIListener;
    private MobileStitchAPI mMobileStitchAPI;

    private final TaskPresenter mTaskPresenter;
    private TaskPresenter.TaskPresenterListener mTaskPresenterListener;

    private Handler mMainThreadHandler;

    /**
     * taskPrepared and apiPrepared must both be true before initCamera will build the camera.
     */
    private boolean taskPrepared;
    private boolean apiPrepared;
    /**
     * True while the task or preview is being prepared, a shot is being saved and stitched, or an
     * undo is running; it blocks new shots, frame compares and the shutter button.
     */
    private volatile boolean processing;
    /**
     * Allows only one frame compare at a time: set in onImageAvailable, cleared in
     * onImagesCompared.
     */
    private volatile boolean comparingFrame;

    /**
     * Index of the latest stitched photo reported by the API; 0 means nothing is stitched yet, and
     * the undo path and tip logic read it.
     */
    private volatile int mLatestPhotoIndex;
    /**
     * Photo index at the last compare; it is reset to -1 in onAPIPrepared so the first compare
     * reports that the photos changed.
     */
    private volatile int mLatestComparedPhotoIndex;
    /**
     * Input for stitchImage; it stays null until the first compare returns, and the stitch message
     * refuses to run while it is null.
     */
    private volatile CompareResult mLatestCompareResult;
    /**
     * Last status from onUpdateSensorStatus: 1 means no tip, 2 a warning, 3 blocks compares and
     * shots.
     */
    private volatile int mLatestSensorStatus;
    private volatile boolean mLatestAbleToStitch;

    /**
     * The order matters: the handler and both listeners must exist before TaskPresenter is built,
     * because it receives the task listener and the callbacks post to the handler.
     */
    public MobileStitchViewPresenter(Context context, IMobileStitchView view) {
        mContext = context;
        mView = view;
        initMainThreadHandler();

        taskPrepared = false;
        apiPrepared = false;

        initMobileStitchAPIListener();
        initTaskPresenterListener();

        mTaskPresenter = new TaskPresenter(context, mTaskPresenterListener);
    }

    public static void setCallerArgs(Bundle callerArgs) {
        mCallerArgs = callerArgs;
    }

    public static int MAX_PHOTO_SIZE = 1333;


    /**
     * Fits the longer side into 1333 and the shorter into 800, keeping the tighter ratio; a
     * 4000x3000 bitmap gives min(1333/4000≈0.333, 800/3000≈0.267) ≈ 0.267.
     */
    private float calculateScaleFactor(Bitmap source) {
        int width, height;

        if (source.getWidth() > source.getHeight()) {
            width = source.getWidth();
            height = source.getHeight();
        } else {
            width = source.getHeight();
            height = source.getWidth();
        }
        return Math.min(1333.0F / width, 800.0F / height);
    }

    public long getTaskId() {
        return mTaskPresenter.getTask().getId();
    }

    public String getTaskWorkDirPath() {
        return mTaskPresenter.getTaskWorkDirPath();
    }

    /**
     * Reached from onAPIPrepared; the guard creates at most one camera, and only after both
     * readiness flags are set; after releaseCamera, a later call builds a fresh one.
     */
    public void initCamera() {
        if (mCameraControl == null
                && taskPrepared
                && apiPrepared) {
            initCameraControlListener();
            // The camera gets the main-thread handler, so messages it posts, such as preview size
            // or preview ready, land in the switch below.
            mCameraControl = new CameraControl(mView.getCamPreviewArea(), mMainThreadHandler, mCameraControlListener);
            logger.info("initCamera");
        }
    }

    private void initCameraControlListener() {
        mCameraControlListener = new CameraControl.CameraControlListener() {
            @Override
            public void onImageAvailable(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                // Frames are dropped while a compare is pending, while busy, or when the sensor
                // status is 3, so the stitch API gets at most one frame at a time.
                if (comparingFrame) {
                    return;
                }
                if (processing) {
                    return;
                }
                // sensor status 3: phone not held upright
                if (mLatestSensorStatus == 3) {
                    return;
                }
                // Set before posting, so frames arriving until onImagesCompared are discarded.
                comparingFrame = true;
                sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_INVOKE_COMPARE, bitmap);
            }

            @Override
            public void onPhotoTaken(Bitmap bitmap) {
                // Any null bitmap or save error posts the failure message, which clears processing
                // and re-enables the shutter.
                logger.log(bitmap == null ? Level.SEVERE : Level.INFO, "onPhotoTaken bitmap=" + bitmap);
                if (bitmap == null) {
                    logger.severe("onPhotoTaken: bitmap is null");
                    sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_CAMERA_PHOTO_TAKEN_FAILED, null);
                    return;
                }
                // Both files use the fixed name now.jpg, so each shot overwrites the previous one
                // before the stitch step reads it.
                String takenPhotoDirPath = mTaskPresenter.getTaskWorkDirPath();
                String photoSavePath = takenPhotoDirPath + "/now.jpg";
                String photoFullPath = takenPhotoDirPath + "/full_image/now.jpg";
                // The display copy is forced to 648x864 regardless of the source aspect; the full
                // copy is resized with MAX_PHOTO_SIZE as the limit.
                Bitmap displayBitmap = Bitmap.createScaledBitmap(bitmap, SAVED_IMAGE_SCALED_WIDTH, SAVED_IMAGE_SCALED_HEIGHT, true);
                Bitmap fullImage = ImageUtils.getResizedImage(bitmap, MAX_PHOTO_SIZE, false);
                try {
                    ImageUtil.saveBitmap(displayBitmap, photoSavePath);
                    ImageUtil.saveBitmap(fullImage, photoFullPath);
                } catch (IOException e) {
                    logger.severe(e.getMessage());
                    sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_CAMERA_PHOTO_TAKEN_FAILED, null);
                    return;
                }
                // Stitching is posted only after both files are written.
                sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_INVOKE_STITCH, null);
            }

            @Override
            public void onUpdateSensorStatus(boolean horizontal, int lightStatus) {
                String tipString;
                int lightStatusToShow;
                // Maps to the shared status scale: not upright gives 3; too dark or too bright
                // gives 2, or 3 in lumen error mode; anything else gives 1 with no tip. For
                // example, upright and too dark, outside error mode, gives 2.
                if (!horizontal) {
                    tipString = "保持手机与地面垂直";
                    lightStatusToShow = 3;
                } else {
                    switch (lightStatus) {
                        case LIGHT_SENSOR_STATUS_TOO_DARK:
                            tipString = "当前光线过暗，请打开手电筒拍摄";
                            lightStatusToShow = PhotoSensorAdapter.isIsSensorLightLumenErrorMode() ?
                                    3 : 2;
                            break;
                        case LIGHT_SENSOR_STATUS_TOO_BRIGHT:
                            tipString = "当前光线过亮，请调整后拍摄";
                            lightStatusToShow = PhotoSensorAdapter.isIsSensorLightLumenErrorMode() ?
                                    3 : 2;
                            break;
                        default:
                            tipString = null;
                            lightStatusToShow = 1;
                            break;
                    }
                }
                // Stored before posting so the frame filter and switchTakePhotoBtn see the new
                // value.
                mLatestSensorStatus = lightStatusToShow;
                sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_CAMERA_SENSOR_STATUS_UPDATED, tipString, lightStatusToShow);
            }
        };
    }

    private void initMainThreadHandler() {
        // Bound to the main looper, so view updates and stitch API calls made here run on the UI
        // thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_MAIN_TASK_PREPARED: {
                        // processing stays true from prepareTask until MESSAGE_PREVIEW_PREPARED
                        // arrives.
                        taskPrepared = true;
                        initMobileStitchAPI();
                        return true;
                    }
                    case MESSAGE_MAIN_CAMERA_PHOTO_TAKEN_FAILED: {
                        processing = false;
                        mView.hideLoading();
                        showOrHideTip(3, "照相机拍摄图片未准备完毕");
                        mView.enableTakePhotoBtn(true);
                        return true;
                    }
                    case MESSAGE_MAIN_CAMERA_SENSOR_STATUS_UPDATED: {
                        final int lightStatus = msg.arg1;
                        String tipString = (String) msg.obj;
                        // Before the first photo every status tip is shown; after it, only status
                        // 3 replaces the tip, so overlap tips from onImagesCompared are not
                        // overwritten by light warnings. For example, index 2 with status 2 leaves
                        // the tip unchanged.
                        if (mLatestPhotoIndex < 1 || (mLatestPhotoIndex > 0 && lightStatus == 3)) {
                            showOrHideTip(lightStatus, tipString);
                        }
                        switchTakePhotoBtn();
                        return true;
                    }
                    case MESSAGE_MAIN_INVOKE_COMPARE: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // True when a stitch or undo changed the latest index since the last
                        // compare; last compared 1 and latest 2 gives true.
                        boolean photosChanged = mLatestComparedPhotoIndex != mLatestPhotoIndex;
                        if (null != mMobileStitchAPI) {
                            mMobileStitchAPI.compareImages(bitmap, photosChanged);
                        }
                        return true;
                    }
                    case MESSAGE_MAIN_INVOKE_STITCH: {
                        // Stitching needs a compare result for alignment; without one the shot is
                        // abandoned and the UI is reset.
                        if (mLatestCompareResult == null) {
                            processing = false;
                            mView.hideLoading();
                            mView.enableTakePhotoBtn(true);
                            mView.showAlertDialog("引导程序未准备完毕");
                            return true;
                        }
                        // Cleared so the shutter stays off until the next compare reports the new
                        // position.
                        mLatestAbleToStitch = false;
                        if (null != mMobileStitchAPI) {
                            mMobileStitchAPI.stitchImage(mLatestCompareResult);
                        }
                        return true;
                    }
                    case MESSAGE_DECIDE_PREVIEW_SIZE: {
                        PhotoCropSize cropSize = (PhotoCropSize) msg.obj;
                        Matrix scaleMatrix = cropSize.getSurfaceScretchMatrix();
                        mView.getCamPreviewArea().setTransform(scaleMatrix);
                        return true;
                    }
                    // Ends the processing period that prepareTask began, and lets the first shot
                    // happen.
                    case MESSAGE_PREVIEW_PREPARED: {
                        processing = false;
                        mView.enableTakePhotoBtn(true);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The listener is registered before init and configIt, so callbacks they raise reach this
     * presenter; the API is taken from the task's settings and the task's work directory.
     */
    private void initMobileStitchAPI() {
        StitchConf mobileStitchConf = StitchConf.getInstance(mContext);
        String appKey = mobileStitchConf.getAppKey();
        String credential = mobileStitchConf.getSecretKey();
        String urlPrefix = mobileStitchConf.getApiUrl();
        LogEx.d("SingleInstanceMobileStitchAPI", "initMobileStitchAPI", "MobileStitchAPI.getInstance", "currentThreadId=", Thread.currentThread().getId());
        mMobileStitchAPI = MobileStitchAPI.getInstance(appKey, credential, urlPrefix);
        mMobileStitchAPI.registerListener(mMobileStitchAPIListener);
        mMobileStitchAPI.init(mTaskPresenter.getTaskWorkDirPath());
        mMobileStitchAPI.configIt(mCallerArgs);
    }

    private void initMobileStitchAPIListener() {
        mMobileStitchAPIListener = new MobileStitchAPI.MobileStitchAPIListener() {
            @Override
            public void onAPIPrepared(int latestPhotoIndex, int[] previewImageSizeArray) {
                logger.info("onAPIPrepared takenPhotoSize=" + latestPhotoIndex);
                mLatestPhotoIndex = latestPhotoIndex;
                mLatestComparedPhotoIndex = -1;
                apiPrepared = true;
                initCamera();
                if (latestPhotoIndex > 0) {
                    String previewImageDir = mTaskPresenter.getTaskWorkDirPath();
                    String previewImageName = "stitch_show_" + previewImageSizeArray[1] + "_" + previewImageSizeArray[0] + ".jpg";
                    String previewImagePath = previewImageDir + "/" + previewImageName;
                    updateStitchPreviewAndUndoButton(previewImagePath, latestPhotoIndex);
                }
            }

            @Override
            public void onDeletionConfirmed(int latestPhotoIndex, int[] previewImageSizeArray) {
                // -1 means nothing was deleted; either way processing is cleared and undo is
                // re-enabled. Reaching index 0 resets the guide to a stitchable state with no
                // points.
                if (latestPhotoIndex != -1) {
                    mLatestPhotoIndex = latestPhotoIndex;
                    String filePath = null;
                    if (previewImageSizeArray != null) {
                        filePath = mTaskPresenter.getTaskWorkDirPath() + "/stitch_show_" +
                                previewImageSizeArray[1] + "_" + previewImageSizeArray[0] + ".jpg";
                    }
                    updateStitchPreviewAndUndoButton(filePath, mLatestPhotoIndex);
                    if (latestPhotoIndex == 0) {
                        mView.updateGuideView(true, null);
                    }
                }
                processing = false;
                mView.enableUndoBtn(true);
                mView.hideLoading();
            }

            @Override
            public void onImagesCompared(CompareResult result) {
                mLatestCompareResult = result;
                boolean ableToStitch = result.isDirectionValid();
                mLatestAbleToStitch = ableToStitch;
                mLatestComparedPhotoIndex = mLatestPhotoIndex;
                // Points arrive as fractions of the frame and are scaled in place to preview
                // pixels; (0.5, 0.25) on a 1080x1440 preview becomes (540, 360).
                if (mLatestPhotoIndex > 0) {
                    List<PointF> points = result.getPoints();
                    int width = mView.getCamPreviewArea().getWidth();
                    int height = mView.getCamPreviewArea().getHeight();
                    for (int i = 0; i < points.size(); i++) {
                        PointF point = points.get(i);
                        point.set(point.x * width, point.y * height);
                    }
                    switch (result.getOverlapStatus()) {
                        case CompareResult.OVERLAP_NO:
                            ableToStitch = true;
                            showOrHideTip(1, null);
                            break;
                        case CompareResult.OVERLAP_TOO_CLOSE:
                            ableToStitch = false;
                            showOrHideTip(3, "距离上一张图片过近");
                            break;
                        case CompareResult.OVERLAP_TOO_FAR:
                            ableToStitch = false;
                            showOrHideTip(3, "距离上一张图片过远，请回到之前拍摄位置");
                            break;
                        case CompareResult.OVERLAP_CORRECT:
                            // A correct overlap is still refused if the result asks for a
                            // direction check and the direction is invalid.
                            if (result.needCheckDirection() && !result.isDirectionValid()) {
                                ableToStitch = false;
                                showOrHideTip(3, "拍摄方位不正确，请调整");
                            } else {
                                ableToStitch = true;
                                showOrHideTip(1, null);
                            }
                            break;
                        default:
                            ableToStitch = false;
                            break;
                    }

                    mView.updateGuideView(ableToStitch, points);
                    mLatestAbleToStitch = ableToStitch;
                }
                // Releasing the flag lets the next camera frame be compared; the button state is
                // recomputed from the new result.
                comparingFrame = false;
                switchTakePhotoBtn();
            }

            @Override
            public void onDetectedResultsMerged(MergeResult mergeResult) {

            }

            // The result is shown even when errCode is nonzero; the user is only advised to undo.
            @Override
            public void onStitchCompleted(MobileStitchResult result) {
                mLatestPhotoIndex = result.getLatestPhotoIndex();
                updateStitchPreviewAndUndoButton(result.getThumbnailPath(), result.getLatestPhotoIndex());
                if (result.getErrCode() != 0) {
                    mView.showAlertDialog("当前拼接效果不佳，建议撤销上一步");
                }
                processing = false;
                mView.hideLoading();

            }

            @Override
            public void onStitchThumbnailGenerated(String filePath) {

            }

            @Override
            public void onStitchFullImageGenerated(String filePath) {

            }

            @Override
            public void onDetectProgressUpdated(int totalBoxCount) {

            }
        };
    }

    private void initTaskPresenterListener() {
        mTaskPresenterListener = new TaskPresenter.TaskPresenterListener() {
            @Override
            public void onTaskPrepared(Task task, boolean existed) {
                logger.info("onTaskPrepared: taskId=" + task.getId() + ", found=" + existed);
                sendMessageToHandler(mMainThreadHandler, MESSAGE_MAIN_TASK_PREPARED, existed);
            }

            @Override
            public void onLoadTakenPhotosCompleted(List<String> takenPhotoList) {

            }
        };
    }

    /**
     * Pending messages are removed first so no handler case runs against the destroyed API; the
     * field is nulled so later calls skip it.
     */
    public void onDestroy() {
        if (mMainThreadHandler != null) {
            mMainThreadHandler.removeCallbacksAndMessages(null);
        }
        if (null != mMobileStitchAPI) {
            mMobileStitchAPI.unRegisterListener(mMobileStitchAPIListener);
            mMobileStitchAPI.destroy();
            mMobileStitchAPI = null;
            LogEx.d("SingleInstanceMobileStitchAPI", "onDestroy", "MobileStitchAPI.destroy");
        }
    }

    /**
     * 准备任务
     *
     * @param taskId
     * @see TaskPresenter
     */
    public void prepareTask(long taskId) {
        // Setting processing here blocks shots until the preview-prepared message clears it.
        processing = true;
        mTaskPresenter.findByIdOrCreateTask(taskId, 2);
    }

    public void releaseCamera() {
        if (mCameraControl != null) {
            mCameraControl.release();
            mCameraControl = null;
            logger.info("releaseCamera");
        }
    }

    /**
     * Posts msgId to the handler with obj and arg1; the sensor-status message uses this to carry
     * both the tip and the status.
     */
    private void sendMessageToHandler(Handler handler, int msgId, Object obj, int arg1) {
        Message message = handler.obtainMessage(msgId);
        message.obj = obj;
        message.arg1 = arg1;
        handler.sendMessage(message);
    }

    private void sendMessageToHandler(Handler handler, int msgId, Object obj) {

        Message message = handler.obtainMessage(msgId);
        message.obj = obj;
        handler.sendMessage(message);
    }

    /**
     * Status 1 hides the tip; every other status shows it with the given text, which may be null.
     */
    private void showOrHideTip(int lightStatus, String tipString) {
        if (lightStatus != 1) {
            mView.showTip(lightStatus, tipString);
        } else {
            mView.hideTip();
        }
    }

    /**
     * Enabled only when the sensor is not status 3, the last compare allows stitching, and nothing
     * is processing.
     */
    private void switchTakePhotoBtn() {
        boolean ableToTakePhoto = !(mLatestSensorStatus == 3)
                && mLatestAbleToStitch
                && !processing;
        mView.enableTakePhotoBtn(ableToTakePhoto);
    }

    /**
     * The current torch state is read from the button's tag, and the view flips only when the
     * camera confirms the switch.
     */
    public void switchTorch(View torchBtn) {
        if (mCameraControl != null) {
            boolean currentState = (boolean) torchBtn.getTag();
            boolean targetState = !currentState;
            boolean switchSuccess = mCameraControl.turnTorchAndStart(targetState);
            if (switchSuccess) {
                mView.updateTorchBtnStatus(targetState);
            }
        }
    }

    /***
     * Deal with take photo btn click
     */
    public void takePhoto() {
        // The flag prevents double shots; it is cleared by the failure message, a missing compare
        // result, or onStitchCompleted.
        if (processing) {
            return;
        } else {
            processing = true;
            mView.showLoading("正在拼接，请稍后...");
            mView.enableTakePhotoBtn(false);
            if (mCameraControl != null) {
                mCameraControl.takePhoto();
            }
            logger.info("takePhoto");
        }
    }

    /**
     * Undo works only if the latest photo's bitmap, named by its index, exists in the task
     * directory (index 3 gives 3.bmp); otherwise the UI is reset at once, and if it exists the API
     * reply comes through onDeletionConfirmed.
     */
    public void undoLastTakenPhoto() {
        mView.enableUndoBtn(false);
        processing = true;
        mView.showLoading("撤销中...");
        //generate latest photo path
        String photoPath = mTaskPresenter.getTaskWorkDirPath() + "/" + mLatestPhotoIndex + ".bmp";
        //check if there is a photo file
        if (new File(photoPath).exists()) {
            //if photo exists, ask the stitch API to delete it
            if (null != mMobileStitchAPI) {
                mMobileStitchAPI.notifyLatestPhotoDeletion();
            }
        } else {
            //else hide loading
            logger.severe("File delete failed: not found " + photoPath);
            processing = false;
            mView.enableUndoBtn(true);
            mView.hideLoading();
        }
    }

    /**
     * Portrait size of the display copy saved as now.jpg for each shot.
     */
    private static final int SAVED_IMAGE_SCALED_WIDTH = 648;
    private static final int SAVED_IMAGE_SCALED_HEIGHT = 864;

    /**
     * put file:/xxx.jpg into ImageView
     *
     * @param thumbnailPath image file path
     * @param photoIndex    current photo index
     */
    private void updateStitchPreviewAndUndoButton(String thumbnailPath, int photoIndex) {
        // Null or empty becomes "", so the view always receives a non-null path; undo is visible
        // only when photoIndex is above 0.
        if (TextUtils.isEmpty(thumbnailPath)) {
            thumbnailPath = "";
        }
        //if photo index is larger than 0, show undo button
        int undoBtnVisibility = photoIndex > 0 ? View.VISIBLE : View.GONE;
        mView.updateStitchPreviewAndUndoButton(thumbnailPath, undoBtnVisibility);
    }
}
