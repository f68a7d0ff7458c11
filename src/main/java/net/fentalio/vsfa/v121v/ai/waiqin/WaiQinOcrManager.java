/*
 * Starts WaiQin OCR for a visit's photos. The photo list is cleaned and an upload record is
 * stored. The images then go through the shared sync uploader, and only after a successful upload
 * does the batch recognition task run with the same photos. When there are no photos, it shows a
 * toast, clears the visit's OCR state and reports an empty result to the listener at once. A
 * cancelled upload only logs, so the listener gets no call on that path.
 */
package net.fentalio.vsfa.v121v.ai.waiqin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;

import java.util.List;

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

public class WaiQinOcrManager {
    private static final String TAG = "WaiQinOcrManager";

    public static void startRequestResult(Context context, @NonNull OnAiOcrFinishedListener onCompletedListener, @NonNull AI_OCR_Args args) {
        final List<PhotoPanelEntity> photoList = PhotoPanelEntity.getCleanPhotoPanelEntityList(args.getPhotoList());
        // A null cleaned list means there is nothing to recognize. The state entry for this visit
        // and OCR type is removed so it does not stay pending, and the listener receives an empty
        // result of the same type.
        if (photoList == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            LogEx.d(TAG, "startRequestResult", "没有照片可以识别");
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(args.getVisitId(), args.getAiOcrType());
            onCompletedListener.onAiOcrFinished(new AI_OCR_Result(args.getAiOcrType()));
            return;
        }
        // The upload record is saved before the upload starts, and it uses the cleaned list rather
        // than the raw photos from args.
        AI_OCR_DAO.save2db4WaiQinBatchMode_UploadRecord(context, args, photoList);
        SyncImageUploader.startUpload(context, TAG, photoList, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(context) {
            @Override
            @WorkerThread
            protected boolean isNeed2Upload(String imagePath) throws SyncTaskException {
                // Every image is uploaded, with no skip check.
                return true;
            }

            @Override
            @WorkerThread
            public String getRelativeImagePath(PhotoPanelEntity photoPanelEntity) {
                return photoPanelEntity.getOriginalPath4save();
            }

            @Override
            @WorkerThread
            public String getModuleCode() {
                return "WorkRecord_Image";
            }

            @Override
            @WorkerThread
            protected String getUploadImageChannel() {
                return CM01_LesseeCM.getImageUploadChannel();
            }

            @Override
            @UiThread
            protected void onUploadCancel() {
                LogEx.d(TAG, "startRequestResult", "onUploadCancel");
            }

            @Override
            @UiThread
            protected void onUploadSuccess() {
                // This runs on the UI thread after the upload. The batch task gets the same
                // cleaned photos as an array, and the listener is passed on to it.
                new WaiQinOcrWithBatchMode(context, args, onCompletedListener).execute(photoList.toArray(new PhotoPanelEntity[0]));
            }
        });
    }
}
