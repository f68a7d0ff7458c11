/*
 * Starts batch OCR for a visit. It cleans the photo list, records the upload in the local
 * database, uploads the photos through SyncImageUploader, and only after the upload reports
 * success launches HuaweiOcrWithBatchMode with the same args and listener. When the cleaned list
 * is null, it clears the visit's OCR state and reports an empty result at once instead.
 */
package net.fentalio.vsfa.v121v.ai.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.OSSTokenManger;
import com.sylatia.datasync2.network.obs.OBSHttpFileTransferor;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class HuaweiOcrManager {
    private static final String TAG = "HuaweiOcrManager";

    /**
     * Shared across callers once created; getOSSTokenManger builds it lazily from the first
     * context passed in.
     */
    private static OSSTokenManger mOSSTokenManger;
    public static OSSTokenManger getOSSTokenManger(Context context) {
        if (mOSSTokenManger == null) mOSSTokenManger = OBSHttpFileTransferor.getTokenManger(context);
        return mOSSTokenManger;
    }

    public static void startRequestResult(Context context, @NonNull OnAiOcrFinishedListener onCompletedListener, @NonNull AI_OCR_Args args) {
        List<PhotoPanelEntity> list = PhotoPanelEntity.getCleanPhotoPanelEntityList(args.getPhotoList());
        // Only a null list is handled as no photos here, and the listener then gets a result
        // holding just the OCR type.
        if (list == null) {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            //没有可识别的照片时，清理该拜访的识别状态
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(args.getVisitId(), args.getAiOcrType());
            onCompletedListener.onAiOcrFinished(new AI_OCR_Result(args.getAiOcrType()));
            return;
        }
        // The upload record is saved before uploading starts, so it exists even if the upload
        // later fails or is cancelled.
        AI_OCR_DAO.save2db4HuaweiBatchMode_UploadRecord(context, args, list);
        SyncImageUploader.startUpload(context, TAG, list, new SyncImageUploader.OnUploadActions<PhotoPanelEntity>(context) {
            @WorkerThread
            @Override
            public String getModuleCode() {
                return "WorkRecord_Image";
            }

            @WorkerThread
            @Override
            protected String getUploadImageChannel() {
                // Fixed channel code for this upload, independent of the lessee channel used by
                // the single-licence task.
                return "2";
            }

            @WorkerThread
            @Override
            protected boolean isNeed2Upload(String s) throws SyncTaskException {
                // Every photo is uploaded, with no check for an earlier upload.
                return true;
            }

            @WorkerThread
            @Override
            public String getRelativeImagePath(PhotoPanelEntity item) {
                // The saved original path serves as the relative upload path, the same key the
                // licence task appends to its URL prefix.
                return item.getOriginalPath4save();
            }

            @UiThread
            @Override
            protected void onUploadCancel() {
            }

            @UiThread
            @Override
            protected void onUploadSuccess() {
                // Recognition starts only here, on the UI thread, once the upload reports success.
                new HuaweiOcrWithBatchMode(context, args, onCompletedListener).execute();
            }
        });
    }
}
