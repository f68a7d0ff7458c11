/*
 * A camera screen that runs each captured photo through resizing, quality checks and an optional
 * early upload, then hands the photos to a recognition provider when the user leaves. The
 * inherited capture flow calls onImageSaveCompleted(String), which runs these steps on a
 * background task. Only photos that pass are appended to two parallel lists: file paths and
 * elapsed-realtime stamps. Back and the back button both go to onSave. onSave rebuilds the photo
 * list from those lists and dispatches on AI_OCR_Manager.getAiOcrProvider(). The chosen provider's
 * callback may add watermarks, then returns the args and result to the caller.
 */
package net.fentalio.vsfa.v121v.ai;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.ai.TakePhotoCheckerUtils;
import net.fentalio.framework.AvoidOnActivityResult;
import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.opencamera.MainExActivity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v004v.camera.TakePhotoCheckerDetectedResultActivity;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrWithPreOcrMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithBatchMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPhotomosaicMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadMode;
import net.fentalio.vsfa.v121v.ai.lanz.LanzOcrWithPreUploadModeV2;
import net.fentalio.vsfa.v121v.ai.waiqin.WaiQinOcrManager;
import net.fentalio.vsfa.v121v.ai.xuanwu.XuanWuOcrManager;

/**
 * 一个吊吊的定制相机界面
 */
public class AI_OCR_CameraActivity extends MainExActivity implements AvoidOnActivityResultStarter
{
    public static boolean DEBUG_NOW = false;
    private static final String TAG = "AI_OCR_CameraActivity";

    /**
     * Shows the camera-permission reasoning and requests it. Only once that runnable runs does it
     * check OpenCamera support, throwing a RuntimeException if unsupported, and launch this
     * screen. callBackListener is registered through the starter's own result mechanism, not
     * through a request code.
     */
    public static void startForResult(AvoidOnActivityResultStarter activity, AI_OCR_Args aiOcrArgs, @NonNull PhotoPanelArgs photoPanelArgs, OnAiOcrFinishedListener callBackListener)
    {
        PermissionUtils.showResonTipsThenRequestPermissions(activity.getContext(), () -> {
            //region [方案1].启动Open Camera相机拍照，可以用来识别
            if (!BuiltInCameraStartHelper.isCanUseOpenCamera())
                throw new RuntimeException("当前系统版本过低,不支持使用OpenCamera相机");

            Intent cameraIntent = new Intent(activity.getContext(), AI_OCR_CameraActivity.class);
            cameraIntent.putExtra("AI_OCR_Args", aiOcrArgs);
            // A marker extra with value 1, carried alongside the real arguments.
            cameraIntent.putExtra("不支持外界随便调用,只能从Helper类启动", 1);

            //通过Intent传送参数
            cameraIntent.putExtra("最大可拍照张数", photoPanelArgs.MaxPhotoTakeCount);
            // The save directory is resolved here from the user's configured photo path, so the
            // camera writes each capture there.
            cameraIntent.putExtra("文件保存路径", VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getAbsolutePath());
            cameraIntent.putExtra("通过Intent传送参数的KEY", photoPanelArgs);
            activity.startActivityForResult(cameraIntent, callBackListener);
            //endregion
        }, Manifest.permission.CAMERA);
    }

    private AI_OCR_Args mAiOcrArgs;
    @NonNull
    protected AI_OCR_Args getAiOcrArgs()
    {
        if(mAiOcrArgs == null) {
            mAiOcrArgs = this.getIntent().getParcelableExtra("AI_OCR_Args");
        }
        return mAiOcrArgs;
    }

    /**
     * Non-cancelable dialog shown when a new capture resembles an earlier one. It shows both
     * images side by side, and tapping either opens it full size. The retry button is the only way
     * to close it.
     */
    private static class SimilarityPhotoDialog extends BaseDialog
    {
        private final String mOldImagePath;
        private final String mNewImagePath;

        public SimilarityPhotoDialog(Context context, String oldImagePath, String newImagePath)
        {
            super(context);
            mOldImagePath = oldImagePath;
            mNewImagePath = newImagePath;
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.similarity_photo_dialog);
            // The new capture goes into the imgCustomerPhone view and the earlier, similar one
            // into imageView.
            ImageUtils.setImageViewBitmap(getImageView(R.id.imgCustomerPhone),mNewImagePath);
            getImageView(R.id.imgCustomerPhone).setVisibility(View.VISIBLE);
            getImageView(R.id.imgCustomerPhone).setOnClickListener(new OnNoRepeatClickListener(v -> ShowBigPicActivity.showImage(mContext, mNewImagePath)));

            ImageUtils.setImageViewBitmap(getImageView(R.id.imageView),mOldImagePath);
            getImageView(R.id.imageView).setVisibility(View.VISIBLE);
            getImageView(R.id.imageView).setOnClickListener(new OnNoRepeatClickListener(v -> ShowBigPicActivity.showImage(mContext, mOldImagePath)));

            getView(R.id.btnRetry).setOnClickListener(v -> dismiss());
        }
    }

    @NonNull
    protected PhotoPanelArgs getArgs(){
        if(mPhotoPanelArgs == null)
            mPhotoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(getIntent());
        if(mPhotoPanelArgs==null)
            mPhotoPanelArgs = new PhotoPanelArgs();
        return mPhotoPanelArgs;
    }
    /**
     * Maps pending launches to their listeners. Its state is saved and restored with the activity
     * so results can be routed after recreation.
     */
    private final AvoidOnActivityResult mAvoidOnActivityResult = new AvoidOnActivityResult(this);
    /**
     * Image UUIDs of the photos present when the screen opened. addWatermarkWhenNeed uses them to
     * skip photos that were not newly taken.
     */
    private final List<String> mOldTakedImageUUIDList = new ArrayList<>();
    private PhotoPanelArgs mPhotoPanelArgs;
    private ImageView btnShow;
    @NonNull
    protected List<PhotoPanelEntity> getPhotoList(){
        if(getArgs().PhotoList == null)
            getArgs().PhotoList = new ArrayList<>();
        return getArgs().PhotoList;
    }

    /**
     * Runs only when the args ask for a watermark. It loads each new photo, stamps it using the
     * photo's own date, and saves it at the configured quality. A missing file is logged and
     * skipped. A failed save or any exception only logs and toasts, so the result is still
     * returned.
     */
    private void addWatermarkWhenNeed()
    {
        if(!getArgs().mIsNeedAddWaterMark)
            return;
        try {
            for (PhotoPanelEntity photo : getPhotoList()) {
                // Photos that came in with the screen were already processed earlier, so stamping
                // them again would double the watermark.
                if(mOldTakedImageUUIDList.contains(AI_OCR_StateManager.getImageUUID(photo)))//没有变化则不更新
                    continue;
                final String originalPath = photo.getOriginalPath();
                final Bitmap bitmap = ImageUtils.getBitmap(originalPath);
                if(bitmap == null){
                    LogEx.w(TAG, "读取本地失败,可能是本地文件不存在", photo.getOriginalFileNameWithoutExtension(), photo.getPhotoDate());
                    continue;
                }
                // Uses the stored date string, e.g. one formatted by onSave_getTakedPhotoEntities,
                // so the watermark shows capture time rather than the current time.
                final Calendar photoDateTime = VSfaInnerClock.parseDBDateTimeAsCalendar(photo.getPhotoDate());
                Bitmap bitmapWithWatermark = WatermarkUtils.addWatermarkWhenNeed(bitmap, getArgs(), photoDateTime);
                String newPath = ImageUtils.saveBitmapToSd(bitmapWithWatermark, getArgs().PhotoQuantity, originalPath);
                ImageUtils.recycleQuietly(bitmapWithWatermark);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(newPath)) {
                    LogEx.e(getClass().getName(), "addWatermarkWhenNeed！返回的新路径为空！", "photoDateTime=", photoDateTime, "newPath=",newPath,"OriginalPath=", originalPath);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1082));
                }
            }
        }catch (Exception ex){
            LogEx.e(getClass().getName(), "addWatermarkWhenNeed出现未知异常", ex);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1082));
        }
    }
    /**
     * Both back paths save instead of simply closing, so leaving always returns the photos,
     * running recognition first when there are any.
     */
    @Override
    public void clickedBack(View view) {
        onSaveClick();
    }

    @Override
    public void onBackPressed() {
        onSaveClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass inflates the layout through setContentView, which this class redirects to
        // activity_ai_ocr_camera. That is why the views looked up below exist.
        super.onCreate(savedInstanceState);
        btnSwitchCamera = this.findViewById(R.id.switch_camera);
        btnShow = (ImageView) this.findViewById(R.id.btnShow);
        btnShow.setOnClickListener(view -> onShowClick());
        if(getPhotoList().size() > 0)
        {
            for (PhotoPanelEntity photo : getPhotoList()) {
                // Incoming photos are remembered by UUID and then appended to the parallel path
                // and stamp lists. This lets them show in the preview and be returned again by
                // onSave.
                mOldTakedImageUUIDList.add(AI_OCR_StateManager.getImageUUID(photo));//记录一下进来时原始的图片
                try {
                    String newPhotoDate = photo.getPhotoDate();
                    // Converts the stored wall-clock date back to an elapsed-realtime stamp,
                    // because the list holds stamps in that form. A date that fails to parse skips
                    // the photo entirely, so both lists stay index-aligned.
                    String photoElapsedRealtime = BuiltInCameraStartHelper.convertDateTimeInMilliseconds2ElapsedRealtime(VSfaInnerClock.parseDBDateTimeAsCalendar(newPhotoDate));
                    photo.setPhotoDate(newPhotoDate);
                    mTakedPhotoFilePathList.add(photo.getOriginalPath());
                    mTakedPhotoSystemClockElapsedRealtimeList.add(photoElapsedRealtime);
                } catch (ParseException e) {
                    LogEx.e(TAG, e, photo);
                }
            }
            refreshPhotoReView();
            refreshPhotoCountTextView();
        }
    }
    /**
     * Records a photo that passed all checks. The path and stamp are appended together, and this
     * pairing by position is what onSave_getTakedPhotoEntities relies on.
     */
    public void onImageSaveCompleted(String savedPath, long lastTakedPhotoSystemClockElapsedRealtime){
        mTakedPhotoFilePathList.add(savedPath);
        mTakedPhotoSystemClockElapsedRealtimeList.add(String.valueOf(lastTakedPhotoSystemClockElapsedRealtime));
        // This check returns false in this class, so saving never auto-finishes here and the else
        // branch runs.
        if (checkIsTakedCountOutOfLimitThenAutoFinish()) {
            onBackPressed();
        } else {
            // The preview and counter are refreshed after every saved photo, including the last allowed one.
            refreshPhotoReView();
            refreshPhotoCountTextView();
        }
    }
    @Override
    public void onImageSaveCompleted(final String filePath)
    {
        final long mLastTakedPhotoSystemClockElapsedRealtime = SystemClock.elapsedRealtime();
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1304)){
            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                final long startTime_minifyIt = SystemClock.elapsedRealtime();
                // Resizing and rotating must come first, because the sharpness, exposure and
                // similarity checks read the file this step rewrites.
                if(!onImageSaveCompleted_minifyIt(filePath)){
                    LogEx.w(TAG,FileUtils.getFileNameWithoutExtension(filePath),"压缩旋转","失败","耗时=",SystemClock.elapsedRealtime()-startTime_minifyIt);
                    ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1595));
                    return false;
                }
                final long elapsedTime_minifyIt = SystemClock.elapsedRealtime() - startTime_minifyIt;

                final long startTime_CheckIt = SystemClock.elapsedRealtime();
                // A false here means the photo was rejected, and a dialog or result screen has
                // already been opened for the user. The photo is not recorded.
                if(!onImageSaveCompleted_checkIsOk(this, filePath)) {
                    LogEx.w(TAG,FileUtils.getFileNameWithoutExtension(filePath),"拍照质量检测","失败","elapsedTime_minifyIt=", elapsedTime_minifyIt,"elapsedTime_CheckIt=",SystemClock.elapsedRealtime() - startTime_CheckIt);
                    return false;
                }
                final long elapsedTime_CheckIt = SystemClock.elapsedRealtime() - startTime_CheckIt;

                final long startTime_UploadIt = SystemClock.elapsedRealtime();
                updateWaitingDialogMessage("在线识别中");
                // Early upload runs only after the checks, so rejected photos are never sent.
                if(!onImageSaveCompleted_UploadIt(filePath, mLastTakedPhotoSystemClockElapsedRealtime))
                {
                    LogEx.w(TAG,FileUtils.getFileNameWithoutExtension(filePath),"UploadIt","失败","elapsedTime_minifyIt=", elapsedTime_minifyIt,"elapsedTime_CheckIt=",elapsedTime_CheckIt,"elapsedTime_UploadIt=",SystemClock.elapsedRealtime() - startTime_UploadIt);
                    return false;
                }
                final long elapsedTime_UploadIt = SystemClock.elapsedRealtime() - startTime_UploadIt;

                LogEx.i(TAG,FileUtils.getFileNameWithoutExtension(filePath),"elapsedTime_minifyIt=", elapsedTime_minifyIt,"elapsedTime_CheckIt=",elapsedTime_CheckIt,"elapsedTime_UploadIt=",elapsedTime_UploadIt);

                return true;
            }
            @Override
            protected void onPostExecute(Boolean isOk) {
                super.onPostExecute(isOk);

                // isOk can be null or false. Either way the capture is left out of both lists and
                // the preview.
                if(isOk!=null && isOk)
                    AI_OCR_CameraActivity.this.onImageSaveCompleted(filePath, mLastTakedPhotoSystemClockElapsedRealtime);
            }
        }.execute();
    }

    /**
     * Does nothing unless the mode is PRE_UPLOAD. In that mode it rebuilds a PhotoPanelEntity from
     * the elapsed-realtime stamp and passes it to the provider's early-upload helper. Providers
     * without early upload are only logged. A missing file returns false, and every other path
     * returns true.
     */
    private boolean onImageSaveCompleted_UploadIt(String filePath, long photoDate) throws SyncTaskException
    {
        String mode = AI_OCR_Manager.getAiOcrMode();
        if(!mode.equals("PRE_UPLOAD"))
            return true;

        LogEx.i(TAG,"已启用 边拍边上传 功能");
        if(!FileUtils.exists(filePath))
        {
            LogEx.w(TAG,"onImageSaveCompleted_UploadIt 图片已经不存在了", filePath);
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1149));
            return false;
        }

        // photoDate is an elapsed-realtime value, not a date. It is converted to wall-clock time
        // and formatted the same way onSave does, so both code paths give a photo the same date
        // text.
        String photoDateTime = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMilliseconds(String.valueOf(photoDate)));

        PhotoPanelEntity photoEntity = new PhotoPanelEntity();
        photoEntity.setOriginalPath(filePath);
        photoEntity.setPhotoDate(photoDateTime);

        // An unmatched provider value falls through and the method still returns true.
        switch (AI_OCR_Manager.getAiOcrProvider())
        {
            case 1:
                // The already-accepted photos are passed along with the new one. The lists do not
                // hold the new photo yet, because it is only appended in onPostExecute.
                getBaiduOcrWithPreOcrModeInstance()
                        .startPreOcrInBackground(onSave_getTakedPhotoEntities(), photoEntity);
                break;
            case 2:
                getLanzOcrWithPreUploadModeInstance()
                        .startPreUploadInBackground(photoEntity);
                break;
            case 4:
                getLanzOcrWithPreUploadModeInstanceV2()
                        .startPreUploadInBackground(photoEntity);
                break;
            case 3:
                LogEx.w(TAG,"华为AI暂不支持边拍边上传模式");
                break;
            case 5:
                LogEx.w(TAG,"玄武AI暂不支持边拍边上传模式");
                break;
            case 6:
                LogEx.w(TAG,"外勤AI暂不支持边拍边上传模式");
                break;
        }
        return true;
    }

    private BaiduOcrWithPreOcrMode mBaiduOcrWithPreOcrMode;
    /**
     * Created lazily once per screen. The same instance that did the early work is later used by
     * onSave to request the final result.
     */
    public BaiduOcrWithPreOcrMode getBaiduOcrWithPreOcrModeInstance(){
        if(mBaiduOcrWithPreOcrMode == null)
            mBaiduOcrWithPreOcrMode = new BaiduOcrWithPreOcrMode(this, getAiOcrArgs());
        return mBaiduOcrWithPreOcrMode;
    }

    private LanzOcrWithPreUploadMode mLanzOcrWithPreUploadMode;
    public LanzOcrWithPreUploadMode getLanzOcrWithPreUploadModeInstance(){
        if(mLanzOcrWithPreUploadMode == null)
            mLanzOcrWithPreUploadMode = new LanzOcrWithPreUploadMode(this,
                    getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getVisitId(), getAiOcrArgs().getCPRItemID()
                    ,getAiOcrArgs().getFkId(),getAiOcrArgs().getFkTableKey());
        return mLanzOcrWithPreUploadMode;
    }

    private LanzOcrWithPreUploadModeV2 mLanzOcrWithPreUploadModeV2;
    /**
     * Same lazy single instance as above. Construction may throw SyncTaskException, which
     * propagates to the upload step or is caught in onSave.
     */
    public LanzOcrWithPreUploadModeV2 getLanzOcrWithPreUploadModeInstanceV2() throws SyncTaskException {
        if(mLanzOcrWithPreUploadModeV2 == null)
            mLanzOcrWithPreUploadModeV2 = new LanzOcrWithPreUploadModeV2(this,getAiOcrArgs());
        return mLanzOcrWithPreUploadModeV2;
    }

    /**
     * Checks sharpness, then exposure, then similarity when the lessee setting enables it. The
     * first failure stops the rest and updates the waiting text before each check.
     */
    private boolean onImageSaveCompleted_checkIsOk(ParallelAsyncTask4CpuWithDialog asyncTask, String filePath) throws Exception {
        asyncTask.updateWaitingDialogMessage("检测清晰度中");
        if(!onImageSaveCompleted_checkIsOk_CheckSharpness(filePath))
            return false;

        asyncTask.updateWaitingDialogMessage("检测曝光度中");
        if(!onImageSaveCompleted_checkIsOk_CheckExposure(filePath))
            return false;
        if (CM01_LesseeCM.isEnableTakePhotoCheckSimilarity()) {
            asyncTask.updateWaitingDialogMessage("检测是否重复中");
            if (!onImageSaveCompleted_checkIsOk_CheckSimilarity(filePath))
                return false;
        }
        return true;
    }

    private boolean onImageSaveCompleted_checkIsOk_CheckExposure(String filePath) throws Exception {
        return onImageSaveCompleted_checkIsOk_DoIt(filePath, "照片曝光度检测", "图片过亮或过暗,可能影响自动识别结果"
                , CM01_LesseeCM.getTakePhotoCheckerThresholdOfExposure(), "结果要<阈值", () -> TakePhotoCheckerUtils.getExposure(filePath));
    }

    private boolean onImageSaveCompleted_checkIsOk_CheckSharpness(String filePath) throws Exception {
        return onImageSaveCompleted_checkIsOk_DoIt(filePath, "照片清晰度检测", "图片不够清晰,可能影响自动识别结果"
                , CM01_LesseeCM.getTakePhotoCheckerThresholdOfSharpness(), "结果要>阈值", () -> TakePhotoCheckerUtils.getSharpness(filePath));
    }

    /**
     * Compares the new file against the accepted ones using average hashing. An empty list passes
     * at once, since there is nothing to match.
     */
    private boolean onImageSaveCompleted_checkIsOk_CheckSimilarity(String filePath) {
        if(mTakedPhotoFilePathList.isEmpty())
            return true;

        // A non-blank return is the path of an accepted photo judged similar under the configured
        // threshold.
        String similarityImageFilePath = TakePhotoCheckerUtils.getSimilarityWithAverageHash(filePath, mTakedPhotoFilePathList, CM01_LesseeCM.getTakePhotoCheckerThresholdOfSimilarityAHash());
        if(TextUtils.isEmptyOrOnlyWhiteSpace(similarityImageFilePath))
            return true;

        //已经有一张相似的图了,提示用户处理
        runOnUiThread(() -> new SimilarityPhotoDialog(getContext(), similarityImageFilePath, filePath).show());
        return false;
    }

    /**
     * @return false表示失败,然后需要提示用户重拍,返回true表示成功或无所谓
     */
    private boolean onImageSaveCompleted_checkIsOk_DoIt(String filePath, String SharpnessInfo, String message, double threshold, String standardDesc, Callable<Double> lastResultCaller) throws Exception {
        // A threshold of zero or less turns the check off. With ">" a result must exceed the
        // threshold and with "<" it must stay below it, so a result equal to the threshold fails
        // either way. For example, with a sharpness threshold of 100, a result of 150 passes and
        // 80 fails.
        if(threshold <= 0)
            return true;

        Double lastResult = lastResultCaller.call();
        if(lastResult==null)
            return true;

        // A negative score from the checker is treated as an error, not a failure. It is logged
        // and toasted, and the photo is kept.
        if(lastResult < 0)//即使-1等异常的结果也让照片通过
        {
            LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(filePath), SharpnessInfo, "异常的结果", "阈值=",threshold,"结果=",lastResult);
            ToastEx.show(SharpnessInfo+getString(R.string.info_exception) + lastResult);
            return true;
        }
        else if(standardDesc.contains(">") ? lastResult > threshold : lastResult < threshold)
        {
            LogEx.d(TAG, FileUtils.getFileNameWithoutExtension(filePath), SharpnessInfo, "符合标准", standardDesc,"阈值=",threshold,"结果=",lastResult);
            return true;
        }
        else
        {
            LogEx.w(TAG, FileUtils.getFileNameWithoutExtension(filePath), SharpnessInfo, "不符合标准", standardDesc,"阈值=",threshold,"结果=",lastResult);
            onImageSaveCompleted_checkIsOk_showTakePhotoCheckerDetectedResult(filePath, SharpnessInfo, message);
            return false;
        }
    }

    /**
     * Opens the result screen, where the user either keeps the flagged photo or retakes it.
     * Cancelling only shows a toast, so nothing is recorded.
     */
    private void onImageSaveCompleted_checkIsOk_showTakePhotoCheckerDetectedResult(String filePath, String SharpnessInfo, String message)
    {
        TakePhotoCheckerDetectedResultActivity.start(this, SharpnessInfo, filePath, message, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, @Nullable Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    LogEx.w(TAG, TakePhotoCheckerDetectedResultActivity.getTag(data), "用户选择了 就用这张!");
                    // Calling the superclass method directly skips this class's override, so a
                    // kept photo is not minified, checked or uploaded again.
                    AI_OCR_CameraActivity.super.onImageSaveCompleted(TakePhotoCheckerDetectedResultActivity.getImageFilePath(data));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogEx.i(TAG, TakePhotoCheckerDetectedResultActivity.getTag(data),"用户选择了重拍");
                    ToastEx.show(TextUtils.getString(R.string.p1192));
                }
            }
        });
    }

    protected boolean onImageSaveCompleted_minifyIt(String filePath)
    {
        //此处执行耗时操作，不能在UI线程
        Bitmap bitmapResized = ImageUtils.getResizedImage(filePath, getArgs().MaxPhotoSize);
        if (bitmapResized == null) {
            LogEx.e("拍照getResizedImage处理失败", filePath);
            ToastEx.makeTextAndShowLong("拍照getResizedImage处理失败!");
            return false;
        }

        // The degree is read from the file itself, so the rotation is baked into the pixels before
        // the file is rewritten.
        int degree = ImageUtils.readPictureDegree(filePath);
        Bitmap bitmapRotateResized = ImageUtils.rotaingImageView(degree, bitmapResized);
        if (bitmapRotateResized == null) {
            LogEx.e("自动旋转照片失败", filePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1465));
            return false;
        }

        String newPath = ImageUtils.saveBitmapToSd(bitmapRotateResized, getArgs().PhotoQuantity, filePath);
        ImageUtils.recycleQuietly(bitmapRotateResized);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newPath))
        {
            LogEx.e(getClass().getName(), "saveBitmapToSd失败！返回的新路径为空！", filePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return false;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.size() >0)
            mAvoidOnActivityResult.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Replaces the photo list with what is currently recorded, so photos deleted in the viewer
     * drop out and entry photos remain. With no photos it returns the args as RESULT_OK without
     * calling any provider. Otherwise it dispatches to the configured provider and waits for the
     * callback.
     */
    private void onSave()
    {
        getPhotoList().clear();
        getPhotoList().addAll(onSave_getTakedPhotoEntities());
        if (getPhotoList().isEmpty())
        {
            Intent intent = new Intent();
            intent.putExtra("通过Intent传送参数的KEY",getArgs());
            setResult(Activity.RESULT_OK,intent);
            finish();
            return;
        }

        OnAiOcrFinishedListener callBackListener = new OnAiOcrFinishedListener() {
            @Override
            public void onAiOcrFinished(@NonNull AI_OCR_Result resultOrNull)
            {
                // Skips the result if the screen is already finishing, so the watermark step,
                // setResult and finish run at most once.
                if (isFinishing())
                    return;
                // Watermarking runs after recognition, so the provider receives the photos without
                // the watermark.
                addWatermarkWhenNeed();
                final Intent intent = new Intent();
                intent.putExtra("AI_OCR_RESULT", resultOrNull);
                intent.putExtra("通过Intent传送参数的KEY", getArgs());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };
        // For provider 3, or for provider 2 with a mode other than the three listed, no request
        // starts and the screen stays open.
        switch (AI_OCR_Manager.getAiOcrProvider())
        {
            case 1:
                getBaiduOcrWithPreOcrModeInstance()
                        .startRequestResult(getPhotoList(), callBackListener);
                break;
            case 2:
                final String mode = AI_OCR_Manager.getAiOcrMode();
                // Provider 2 chooses its request style by mode. Only PRE_UPLOAD reuses the lazily
                // built instance that received the early uploads.
                switch (mode)
                {
                    case "MODE_PHOTOMOSAIC":
                        LanzOcrWithPhotomosaicMode.startRequestResult(this,
                                getAiOcrArgs().getVisitId(),getAiOcrArgs().getWorkTemplateID(), getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getCPRItemID(),
                                getAiOcrArgs().getFkId(),getAiOcrArgs().getFkTableKey(),
                                getPhotoList(),
                                callBackListener);
                        break;
                    case "BATCH":
                        LanzOcrWithBatchMode.startRequestResult(this, getAiOcrArgs().getVisitId(), getAiOcrArgs().getAiOcrType(), getAiOcrArgs().getCPRItemID(),
                                getAiOcrArgs().getFkId(),getAiOcrArgs().getFkTableKey(),
                                getPhotoList(),
                                callBackListener);
                        break;
                    case "PRE_UPLOAD":
                        getLanzOcrWithPreUploadModeInstance().startRequestResult(getPhotoList(), callBackListener);
                        break;
                }
                break;
            case 4:
                // A failure here is logged and shown to the user, and the screen stays open.
                try {
                    getLanzOcrWithPreUploadModeInstanceV2().startRequestResult(getPhotoList(), callBackListener);
                } catch (Exception e) {
                    LogEx.e(TAG,e);
                    ToastEx.makeTextAndShowLong("AI识别启动失败: " + e.getMessage());
                }
                break;
            case 3:
                ToastEx.makeTextAndShowLong("华为AI暂不支持边拍边上传模式");
                LogEx.w(TAG,"华为AI暂不支持边拍边上传模式");
                break;
            case 5:
                // setPhotoList is called on the args and its return value passed on, so this
                // provider receives the current photos through the args object.
                XuanWuOcrManager.startRequestResult(this, callBackListener, getAiOcrArgs().setPhotoList(getPhotoList()));
                break;
            case 6:
                WaiQinOcrManager.startRequestResult(this, callBackListener, getAiOcrArgs().setPhotoList(getPhotoList()));
                break;
        }
    }

    private void onSaveClick()
    {
        if(isFinishing())
            return;
        if(checkIsHadError())
            return;
        onSave();
    }

    /**
     * Returns false, so onSaveClick never stops before onSave.
     */
    private boolean checkIsHadError() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mAvoidOnActivityResult.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pairs each path with the stamp at the same index. Each stamp is converted to wall-clock
     * milliseconds and formatted as "yyyy-MM-dd HH:mm:ss SSS".
     */
    private List<PhotoPanelEntity> onSave_getTakedPhotoEntities() {
        List<PhotoPanelEntity> takedPhotoEntities = new ArrayList<>();
        ArrayList<String> photoDateTimeList = BuiltInCameraStartHelper.convertElapsedRealtime2DateTimeInMillisecondsList(mTakedPhotoSystemClockElapsedRealtimeList);
        for (int i = 0, len = mTakedPhotoFilePathList.size(); i < len; i++) {
            String photoFilePath = mTakedPhotoFilePathList.get(i);
            String photoDateTimeEx = photoDateTimeList.get(i);
            // 0L is given as the fallback value for a stamp that does not convert to a long.
            long photoDateTime = Utils.obj2long(photoDateTimeEx,0L);
            // The calendar comes from the app's inner clock and its time is then overwritten, so
            // only its zone and settings carry over.
            Calendar photoDate = VSfaInnerClock.getCurrentCalendar();
            photoDate.setTimeInMillis(photoDateTime);

            PhotoPanelEntity photoEntity = new PhotoPanelEntity();
            photoEntity.setPhotoDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", photoDate));
            photoEntity.setOriginalPath(photoFilePath);

            takedPhotoEntities.add(photoEntity);
        }
        return takedPhotoEntities;
    }

    /**
     * Opens the recorded photos starting at the newest one, with deletion allowed. The button is
     * hidden when there are no photos, so the start index is not negative in practice.
     */
    private void onShowClick() {
        ShowBigPicActivity.showImageWithResult(this, mTakedPhotoFilePathList, mTakedPhotoFilePathList.size() - 1,true, new ShowBigPicActivity.OnDeletedListener() {
            @Override
            protected void onDeleted(@NonNull List<String> deletedList) {
                for (String file : deletedList) {
                    // The stamp's index must be looked up before the path is removed. Removing the
                    // path first would make indexOf miss and break the alignment of the two lists.
                    mTakedPhotoSystemClockElapsedRealtimeList.remove(mTakedPhotoFilePathList.indexOf(file));
                    mTakedPhotoFilePathList.remove(file);
                }
                refreshPhotoReView();
                refreshPhotoCountTextView();
            }
        });
    }

    /**
     * May be called from a background thread, in which case it reposts itself to the UI thread. It
     * shows the newest photo as the thumbnail, or hides the button when no photo has been taken.
     */
    private void refreshPhotoReView(){
        if(Looper.getMainLooper() != Looper.myLooper()){
            runOnUiThread(this::refreshPhotoReView);
            return;
        }
        btnShow.setVisibility(getPhotoCountHadTaked() > 0 ? View.VISIBLE : View.GONE);
        if(getPhotoCountHadTaked() > 0) {
            ImageUtils.setImageViewBitmap(btnShow, mTakedPhotoFilePathList.get(mTakedPhotoFilePathList.size()-1));
        }else
        {
            btnShow.setImageResource(R.drawable.ic_default_photo_selector);
        }
    }
    private View btnSwitchCamera;

    /**
     * Ignores the requested layout and always inflates activity_ai_ocr_camera. This redirects the
     * superclass's own setContentView call to this screen's layout.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.activity_ai_ocr_camera);
    }

    /**
     * When the manager requires the network to stay on, each shot is gated by a network check.
     * Otherwise it goes straight to the inherited capture.
     */
    @Override
    public void clickedTakePhoto(View view) {
        if(AI_OCR_Manager.isNeedForceOpenNetwork())//需要保证始终开启网络后才能拍照
            clickedTakePhoto_checkNetworkIsAvailable(view);
        else
            super.clickedTakePhoto(view);
    }

    /**
     * If the network is off, no photo is taken. The dialog either opens the system settings
     * screen, with a toast if none exists, or cancels with a toast. Either way the user must press
     * the shutter again.
     */
    private void clickedTakePhoto_checkNetworkIsAvailable(View view)
    {
        if(NetUtils.checkNetworkIsTurnOn(this))
            super.clickedTakePhoto(view);
        else
        {
            MessageUtils.showQuestionMessageBox(this,R.string.info_need_always_open_network2ai_ocr,R.string.label_open_system_settings,new OnNoRepeatDialogClickListener(){
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    try {
                        AI_OCR_CameraActivity.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        ToastEx.makeTextAndShowShort(R.string.info_need_always_open_network_error);
                    }
                }
            },R.string.label_cancel_take_photo,new OnNoRepeatDialogClickListener(){
                @Override
                public void onClickEx(DialogInterface dialog, int which) {
                    ToastEx.show(TextUtils.getString(R.string.p1200));
                }
            });
        }
    }

    /**
     * Returning false means onImageSaveCompleted(String, long) always takes its refresh branch.
     */
    @Override
    public boolean checkIsTakedCountOutOfLimitThenAutoFinish() {
        return false;
    }

    @Override
    public Bundle getArguments() {
        return BundleHelper.getArgs(this);
    }

    /**
     * The helper hands back a request code for the listener. onActivityResult later passes results
     * back to it using that code.
     */
    @Override
    public void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener) {
        this.startActivityForResult(intent, mAvoidOnActivityResult.startActivityForResult(listener));
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mAvoidOnActivityResult.onActivityResult(requestCode, resultCode, data);
    }
}
