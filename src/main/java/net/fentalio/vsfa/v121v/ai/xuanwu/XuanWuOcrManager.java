/*
 * Runs an AI OCR request for a visit's photos. It filters the photo list, records the upload in
 * the local database, uploads the images, fetches an access token and then starts batch
 * recognition. Each stage starts from the previous stage's success callback, so recognition never
 * begins before the images are uploaded and a token has come back. When filtering yields no list,
 * the visit's OCR state is removed and the listener gets an empty result of the requested OCR type
 * at once.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;

import java.util.List;

import net.fentalio.framework.RunnableOkOrError;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class XuanWuOcrManager {
    private static final String TAG = "XuanWuOcrManager";

    /**
     * 启动请求相关的操作（保存上传记录/上传图片/申请AccessToken/请求AI识别）
     * @param activityContext 用于上传图片
     * @param onCompletedListener 完成监听器
     * @param args 请求的参数
     */
    public static void startRequestResult(final Context activityContext,
                                          @NonNull OnAiOcrFinishedListener onCompletedListener,
                                          @NonNull final AI_OCR_Args args){
        // The raw photo list is filtered first. A null result is the only case treated as having
        // nothing to recognize.
        List<PhotoPanelEntity> photoList = PhotoPanelEntity.getCleanPhotoPanelEntityList(args.getPhotoList());
        if(photoList == null){
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            LogEx.d(TAG,"startRequestResult", "没有照片可以识别");
            // Before returning, the visit id is dropped from the shared OCR state manager and the
            // listener is still called, so a caller waiting for completion is released with an
            // empty result.
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(args.getVisitId(), args.getAiOcrType());
            onCompletedListener.onAiOcrFinished(new AI_OCR_Result(args.getAiOcrType()));
            return;
        }
        //保存上传记录
        AI_OCR_DAO.save2db4XuanWuBatchMode_UploadRecord(activityContext, args, photoList);

        // Upload runs asynchronously. Callbacks marked WorkerThread run off the main thread, while
        // the success and cancel callbacks come back on the UI thread.
        SyncImageUploader.startUpload(activityContext, TAG, photoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(activityContext){
            @Override
            @WorkerThread
            public String getRelativeImagePath(PhotoPanelEntity photoPanelEntity) {return photoPanelEntity.getOriginalPath4save();}

            // Always returns true, so every filtered photo is sent whatever its path.
            @Override
            @WorkerThread
            protected boolean isNeed2Upload(@Nullable String imagePath) throws SyncTaskException {return true;}

            @Override
            @WorkerThread
            protected String getUploadImageChannel() {return CM01_LesseeCM.getImageUploadChannel();}

            @Override
            @UiThread
            protected void onUploadCancel() {
                LogEx.d(TAG,"startRequestResult", "onUploadCancel");
            }

            @Override
            @UiThread
            protected void onUploadSuccess() {
                // The token is requested only after the upload succeeds. The batch OCR task then
                // receives the token together with the original args and listener.
                XuanWuAccessTokenApi.getAccessTokenByApiKeyOnline(activityContext, null, true, new RunnableOkOrError<String, Exception>() {
                    @Override
                    public void onError(@NonNull Exception e) {
                        LogEx.w(TAG,"startRequestResult", "getAccessTokenOnlineByApiKeyWithUI.onError", e);
                    }

                    @Override
                    public void onOK(@Nullable String accessToken) {
                        new XuanWuOcrWithBatchMode(activityContext, args, accessToken, onCompletedListener).execute();
                    }
                });
            }

            @Override
            @WorkerThread
            public String getModuleCode() {return "WorkRecord_Image";}
        });
    }
}
