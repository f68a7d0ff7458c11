/*
 * Routes a tap on the photo grid's take-photo button to one of two cameras and merges the photos
 * each returns into the inherited mTakedPhotoList. Both launchers build a PhotoPanelArgs from the
 * AI type's size and quality settings plus any watermark args, and on an OK result they refresh
 * the grid and notify mOnPhotoTakedListener. setAiOcrArgs must be called before the first tap,
 * because both launchers return at once while the args are null. The visit state is created lazily
 * from those args. A local broadcast receiver, registered on demand and released in onDestroy,
 * lets the photo panel delete the last taken photo.
 */
package net.fentalio.vsfa.v121v.ai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class PhotoTakerGridViewFragment4Ai extends PhotoTakerGridViewFragment
{
    /**
     * Null until the caller sets it. While it is null, neither camera launcher opens anything.
     */
    @Nullable
    private AI_OCR_Args mAiOcrArgs;

    @Nullable
    public AI_OCR_Args getAiOcrArgs() {
        return mAiOcrArgs;
    }

    public void setAiOcrArgs(AI_OCR_Args aiOcrArgs) {
        this.mAiOcrArgs = aiOcrArgs;
    }

    private AI_OCR_StateManager.VisitState mAiOcrState;

    /**
     * Returns null while the args are null. Otherwise it builds the state once, from the visit id
     * and AI type present at the first call, and later calls reuse that instance even if different
     * args are set afterwards.
     */
    @Nullable
    private AI_OCR_StateManager.VisitState getAiOcrState(){
        if(null == getAiOcrArgs()){
            return null;
        }
        if(null == mAiOcrState){
            mAiOcrState = AI_OCR_StateManager.newVisitStateInstance(requireContext(),getAiOcrArgs().getVisitId(),getAiOcrArgs().getAiOcrType());
        }
        return mAiOcrState;
    }

    @Override
    protected int getImageMaxTakeCount() {
        // The take limit comes from the watermark args when they exist, otherwise from the global
        // config.
        return null != getWaterMarkArgs() ? getWaterMarkArgs().MaxPhotoTakeCount : VSfaConfig.getImageMaxTakeCount();
    }


    @Override
    protected void initView_PicList() {
        super.initView_PicList();
    }

    /**
     * The pre-upload camera is used only when every check passes: the flag is on, args and visit
     * id are set, the provider equals 1, the Baidu AI camera is off for this type, the open camera
     * is usable, and the built-in camera setting is on. For example, with everything else true but
     * the built-in camera setting off, disableUseOpenCamera is true and the normal path runs.
     */
    @Override
    protected void initView_PicList_onTakePhotoClick() {
        if(!isEnableStartPreUploadAiOcrCamera() || null == getAiOcrArgs() || null == getAiOcrArgs().getVisitId()
                || 1 != AI_OCR_Manager.getAiOcrProvider()){
            LogEx.i("AiOcr","startNormalOrAiSDKCamera","DisableStartPreUploadAiOcrCamera");
            initView_PicList_onTakePhotoClick_startNormalOrAiSDKCamera();
        }
        else {
            final boolean enableBaiduAiCamera = AI_OCR_Manager.isEnableBaiduAiCamera(getAiOcrArgs().getAiOcrType());
            final boolean canNotUseOpenCamera = !BuiltInCameraStartHelper.isCanUseOpenCamera();
            final boolean disableUseOpenCamera = !VSfaConfig.getTakePhotoIsUseBuiltInCamera();
            if (!enableBaiduAiCamera
                    && !canNotUseOpenCamera
                    && !disableUseOpenCamera) {
                LogEx.i("AiOcr","startPreUploadCamera","启动边拍边上传模式");
                initView_PicList_onTakePhotoClick_startPreUploadCamera();
            }else {
                LogEx.i("AiOcr","startNormalOrAiSDKCamera","enableBaiduAiCamera=",enableBaiduAiCamera,"canNotUseOpenCamera=",canNotUseOpenCamera,"disableUseOpenCamera=",disableUseOpenCamera);
                initView_PicList_onTakePhotoClick_startNormalOrAiSDKCamera();
            }
        }
    }
    private void initView_PicList_onTakePhotoClick_startNormalOrAiSDKCamera() {
        if(null == getAiOcrArgs() || null == getAiOcrState()){
            return;
        }
        final PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize4AI(mAiOcrArgs.getAiOcrType());
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity4AI(mAiOcrArgs.getAiOcrType());
        // The panel gets only the remaining quota and an empty list, so it returns just the new
        // photos. For example, a limit of 9 with 3 already taken lets the panel take 6.
        photoPanelArgs.MaxPhotoTakeCount = getImageMaxTakeCount() - mTakedPhotoList.size();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = null;
        // The storage directory is the parent folder of the file that VSfaConfig names for the
        // user's save path.
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        if (null != getWaterMarkArgs()) {
            photoPanelArgs.mIsNeedAddWaterMark =  getWaterMarkArgs().mIsNeedAddWaterMark;
            if (getWaterMarkArgs().mIsNeedAddWaterMark) {
                photoPanelArgs.getWaterMarkInfo().putAll(getWaterMarkArgs().getWaterMarkInfo());
            }
            photoPanelArgs.GPS = getWaterMarkArgs().GPS;
        }
        // In photomosaic mode the stored task id is passed on. The delete receiver is created and
        // registered once per fragment and then reused by later launches. Otherwise, when the
        // Baidu camera is configured, KeyInfo is the visit id concatenated with the CPR item id.
        if(VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(mAiOcrArgs.getAiOcrType())) {
            photoPanelArgs.getOtherArgs().putLong("taskId", getAiOcrState().getBaiduCameraPhotomosaicTaskId(mAiOcrArgs.getAiOcrType()));
            if(null == mOnDeletePreTakedPhotoBroadcastReceiver){
                mOnDeletePreTakedPhotoBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each broadcast removes the most recent photo. On an empty list lastIndex
                        // is -1, so nothing is removed, but the flag is still set.
                        int size = mTakedPhotoList.size();
                        int lastIndex = size -1;
                        if(lastIndex >= 0 && lastIndex < size) {
                            LogEx.d("BaiDuAiOcr.DeletePreTakedPhoto", "size=", size, "lastIndex=", lastIndex, "删除成功", mTakedPhotoList.remove(lastIndex));
                        }
                        else {
                            LogEx.d("BaiDuAiOcr.DeletePreTakedPhoto", "size=", size, "lastIndex=", lastIndex, "删除失败");

                        }
                        isHadDeletePreTakedPhoto = true;
                    }
                };
                LocalBroadcastUtils.registerReceiver(mOnDeletePreTakedPhotoBroadcastReceiver,new IntentFilter("ACTION_ON_DELETE_PRE_TAKED_PHOTO"));
            }
        } else {
            if(VSfaConfig.getTakePhotoIsUseBaiduCamera()) {
                photoPanelArgs.getOtherArgs().putString("KeyInfo", getAiOcrArgs().getVisitId() + getAiOcrArgs().getCPRItemID());
            }
        }
        PhotoPanelActivity.openPhotoPanel4Ai(this, mAiOcrArgs.getAiOcrType(), photoPanelArgs,
                new AvoidOnActivityResultListener() {
                    // A result counts as new photos only when it is OK, has data, the adapter
                    // exists and the returned list is non-empty. The task id the panel hands back
                    // is then saved under the type echoed in the AI_OCR_TYPE extra, so the next
                    // launch continues the same task.
                    private boolean isHadNewTakePhotos(int resultCode, @Nullable Intent data) {
                        if (resultCode == Activity.RESULT_OK
                                && null != data
                                && null != mAdapterPicList) {
                            PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                            if(null != photoPanelArgs.PhotoList && !photoPanelArgs.PhotoList.isEmpty()) {

                                { //更新状态
                                    final int aiOcrType = data.getIntExtra("AI_OCR_TYPE", -1);
                                    if(VSfaConfig.getTakePhotoIsUseBaiduCameraPhotomosaic(aiOcrType)) {
                                        getAiOcrState().setBaiduCameraPhotomosaicTaskId(aiOcrType, photoPanelArgs.getOtherArgs().getLong("taskId"));
                                    }
                                }

                                mTakedPhotoList.addAll(photoPanelArgs.PhotoList);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onActivityResult(int resultCode, @Nullable Intent data) {
                        // A deletion reported by broadcast also refreshes the grid and notifies
                        // the listener, even when the result brings no new photos.
                        if (isHadNewTakePhotos(resultCode, data) || /*被删除也算做一次拍摄处理*/isHadDeletePreTakedPhoto){
                            refreshPhotoList();
                            if (null != mOnPhotoTakedListener) {
                                mOnPhotoTakedListener.onPhotoTaked(mTakedPhotoList);
                            }
                        }
                    }
                });
    }

    /**
     * Created only in photomosaic mode, and unregistered in onDestroy.
     */
    private BroadcastReceiver mOnDeletePreTakedPhotoBroadcastReceiver;
    /**
     * Set only by the receiver above when the panel deletes a pre-taken photo.
     */
    private boolean isHadDeletePreTakedPhoto;

    private void initView_PicList_onTakePhotoClick_startPreUploadCamera() {
        if(null == getAiOcrArgs() || null == getAiOcrState()){
            return;
        }
        final PhotoPanelArgs photoPanelArgs = new PhotoPanelArgs();
        photoPanelArgs.MaxPhotoSize = VSfaConfig.getImageMaxSize4AI(mAiOcrArgs.getAiOcrType());
        photoPanelArgs.PhotoQuantity = VSfaConfig.getImageQuantity4AI(mAiOcrArgs.getAiOcrType());
        // Unlike the normal path, the camera gets the full limit and the live list itself, so
        // photos it removes or adds are reflected in the list it returns.
        photoPanelArgs.MaxPhotoTakeCount = getImageMaxTakeCount();
        photoPanelArgs.StartMode = 1;
        photoPanelArgs.PhotoList = mTakedPhotoList;
        photoPanelArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();

        photoPanelArgs.mIsNeedAddWaterMark = null != getWaterMarkArgs() && getWaterMarkArgs().mIsNeedAddWaterMark;
        if (photoPanelArgs.mIsNeedAddWaterMark) {
            photoPanelArgs.getWaterMarkInfo().putAll(getWaterMarkArgs().getWaterMarkInfo());
        }

            AI_OCR_CameraActivity.startForResult(mFragment, getAiOcrArgs(), photoPanelArgs, new OnAiOcrFinishedListener() {
                @Override
                public void onActivityResult(int resultCode, @Nullable Intent data) {
                    if (resultCode != Activity.RESULT_OK) {
                        return;
                    }
                    final PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
                    // On OK the list is replaced rather than appended to, so removals made inside
                    // the camera carry over. A cancelled result leaves the list untouched.
                    mTakedPhotoList.clear();
                    if(null != photoPanelArgs.PhotoList && photoPanelArgs.PhotoList.size() > 0) {
                        mTakedPhotoList.addAll(photoPanelArgs.PhotoList);
                    }
                    refreshPhotoList();
                    if (null != mOnPhotoTakedListener) {
                        mOnPhotoTakedListener.onPhotoTaked(mTakedPhotoList);
                    }
                    super.onActivityResult(resultCode, data);
                }

                @Override
                public void onAiOcrFinished(@NonNull AI_OCR_Result aiOcrResult) {
                    //结果不做处理
                }
            });
    }

    /**
     * Defaults to false, which sends every tap down the normal path until a caller enables it.
     */
    private boolean isEnableStartPreUploadAiOcrCamera;

    public boolean isEnableStartPreUploadAiOcrCamera() {
        return isEnableStartPreUploadAiOcrCamera;
    }

    public void setEnableStartPreUploadAiOcrCamera(boolean enableStartPreUploadAiOcrCamera) {
        this.isEnableStartPreUploadAiOcrCamera = enableStartPreUploadAiOcrCamera;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastUtils.unregisterReceiver(mOnDeletePreTakedPhotoBroadcastReceiver);
        super.onDestroy();
    }
}
