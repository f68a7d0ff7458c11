/*
 * Runs OCR for a visit in two phases that share one cached thread pool, one VisitState, one set of
 * AI_OCR_Args and one file transferor chosen at construction. startPreUploadInBackground submits a
 * per-photo callable as soon as a photo is taken. startRequestResult later runs a
 * RequestResultAsyncTask, which submits the same kind of callable for every photo, merges the
 * results, records start and end times per image UUID, saves to the database and returns the
 * merged result to the listener on the main thread. Starting a new request cancels any earlier
 * task that has not finished.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncImageUploader;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Args;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class LanzOcrWithPreUploadModeV2
{
    private static final String TAG = LanzOcrWithPreUploadModeV2.class.getSimpleName();
    private final Context mContext;
    @NonNull
    private final AI_OCR_Args mAiOcrArgs;
    /**
     * Chosen once from the configured image upload channel and passed to every callable this
     * instance creates.
     */
    private final BaseOSSFileTransferor mFileTransferor;
    private final AI_OCR_StateManager.VisitState mState;
    private RequestResultAsyncTask mLastRequestResultAsyncTask;
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

    /**
     * Throws SyncTaskException when no transferor can be obtained, so nothing is created in that
     * case.
     */
    public LanzOcrWithPreUploadModeV2(Context context, @NonNull AI_OCR_Args aiOcrArgs) throws SyncTaskException {
        mContext = context;
        mAiOcrArgs = aiOcrArgs;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, aiOcrArgs.getVisitId(), aiOcrArgs.getAiOcrType());
        // The transferor is looked up with the context from ActivityTracker.requireContext, not
        // with the context passed in.
        mFileTransferor = SyncImageUploader.getFileTransferor(ActivityTracker.requireContext(), CM01_LesseeCM.getImageUploadChannel());
    }

    public void startPreUploadInBackground(PhotoPanelEntity photoPanelEntity)
    {
        // Uses the same callable type as the result phase. The Future is dropped, so its result
        // and any exception are not seen here.
        mThreadPool.submit(new LanzOcrWithPreUploadRequestResultCallableV2(mFileTransferor, photoPanelEntity,
                mState, mAiOcrArgs));
    }

    /**
     * A null cleaned list ends at once with a toast, removal of the visit from the index state and
     * an empty result. Either way the listener is always called.
     */
    public void startRequestResult(@Nullable List<PhotoPanelEntity> photoList, @NonNull OnAiOcrFinishedListener listener)
    {
        photoList = PhotoPanelEntity.getCleanPhotoPanelEntityList(photoList);
        if(photoList == null)
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType());
            listener.onAiOcrFinished(new AI_OCR_Result(mAiOcrArgs.getAiOcrType()));
        }
        else
        {
            // Cancels with interruption, so the older task's invokeAll wait is broken. That task
            // then reports to its own listener through onCancelled.
            if(mLastRequestResultAsyncTask != null && mLastRequestResultAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mLastRequestResultAsyncTask.cancel(true);
            }
            mLastRequestResultAsyncTask = new RequestResultAsyncTask(mContext, mState, mAiOcrArgs, mThreadPool, mFileTransferor, listener);
            mLastRequestResultAsyncTask.execute(photoList.toArray(new PhotoPanelEntity[0]));
        }
    }

    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity,
                String,
                AI_OCR_Result>
    {
        /**
         * A weak reference, so the screen can be collected during the network work. A cleared
         * reference makes doInBackground and onPreExecute stop early.
         */
        private final WeakReference<Context> mContextRef;
        private ProgressDialog mProgressDialog;
        private final long mStartTime;
        private final AI_OCR_StateManager.VisitState mState;
        @NonNull
        private final AI_OCR_Args mAiOcrArgs;
        private final OnAiOcrFinishedListener mListener;
        private final ExecutorService mThreadPool;
        private final BaseOSSFileTransferor mFileTransferor;

        public RequestResultAsyncTask(Context context, AI_OCR_StateManager.VisitState state, @NonNull AI_OCR_Args aiOcrArgs,
                                      ExecutorService threadPool,
                                      BaseOSSFileTransferor fileTransferor,
                                      OnAiOcrFinishedListener listener)
        {
            mContextRef = new WeakReference<>(context);
            mState = state;
            mAiOcrArgs = aiOcrArgs;
            mListener = listener;
            mThreadPool = threadPool;
            mFileTransferor = fileTransferor;
            // Measured from construction, so the logged total includes any queueing before
            // doInBackground runs.
            mStartTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected AI_OCR_Result doInBackground(PhotoPanelEntity... params)
        {
            try
            {
                Context context = mContextRef.get();
                if(context == null) return null;

                List<PhotoPanelEntity> photoList = Arrays.asList(params);
                // Marks the visit as active in the index state before any request is made.
                AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType());
                String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(photoList, null);

                mState.setLastOcrPhotos(photoList);
                mState.setPhotosByImageUUID(imageUUID, photoList);
                // The start time is stamped only on the first run for this image UUID, so repeated
                // requests keep it.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(imageUUID)))
                {
                    mState.setOcrStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                }

                List<Callable<AI_OCR_Result>> tasks = new ArrayList<>(photoList.size());
                for(PhotoPanelEntity photoPanelEntity : photoList)
                {
                    tasks.add(new LanzOcrWithPreUploadRequestResultCallableV2(mFileTransferor, photoPanelEntity, mState, mAiOcrArgs));
                }

                AI_OCR_Result totalAiResult = new AI_OCR_Result(mAiOcrArgs.getAiOcrType());

                StringBuilder responseIdBuilder = new StringBuilder();
                // Blocks until every callable has finished. The futures come back in task order,
                // which fixes the merge order to photo order.
                List<Future<AI_OCR_Result>> results = mThreadPool.invokeAll(tasks);
                for (Future<AI_OCR_Result> item : results)
                {
                    // A failed callable rethrows here as an ExecutionException. That skips the
                    // save and returns null through the catch.
                    AI_OCR_Result curr = item.get();
                    // Ids are joined with a leading comma that is removed below. Two ids x and y
                    // give ",x,y" and then "x,y"; zero photos leave an empty string.
                    responseIdBuilder.append(',').append(curr.getResponseId());
                    totalAiResult.getErrors().putAll(curr.getErrors());
                    AI_OCR_Result.mergeResult2total(mAiOcrArgs.getAiOcrType(), totalAiResult, curr);
                }
                if(responseIdBuilder.length() > 0)
                {
                    responseIdBuilder.deleteCharAt(0);
                }
                totalAiResult.setResponseId(responseIdBuilder.toString());

                LogEx.d(TAG, "总的网络请求耗时监测", "总耗时(毫秒)=", SystemClock.elapsedRealtime() - mStartTime);

                if(totalAiResult.getErrors().size() > 0)
                {
                    LogEx.w(TAG, "总的识别结果", "错误详情=", totalAiResult.getErrorsLogInfo());
                }

                // The first completion for this image UUID stamps the end time and always saves.
                // Later runs go to the cached-info check instead.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(imageUUID)))
                {
                    mState.setOcrEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                    AI_OCR_DAO.save2db4LanzPreUploadMode(context, mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType(), mState, photoList, totalAiResult, mAiOcrArgs.getCPRItemID(), mAiOcrArgs.getFkId(), mAiOcrArgs.getFkTableKey());
                }
                else
                {
                    // 已识别过时，只有本地数据库中还没有自动评分缓存信息才再次保存
                    if(AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType()))
                    {
                        AI_OCR_DAO.save2db4LanzPreUploadMode(context, mAiOcrArgs.getVisitId(), mAiOcrArgs.getAiOcrType(), mState, photoList, totalAiResult, mAiOcrArgs.getCPRItemID(), mAiOcrArgs.getFkId(), mAiOcrArgs.getFkTableKey());
                    }
                }

                mState.setLastTotalAiOcrResult(totalAiResult);
                // Sets the photos again after the result is stored, so the last photos and the
                // last result both refer to this run when it returns.
                mState.setLastOcrPhotos(photoList);

                return totalAiResult;
            }
            catch (Exception ex)
            {
                // Covers interruption from cancel(true) as well as any other failure. All of them
                // yield null.
                LogEx.w(TAG, "RequestResultAsyncTask.Exception=", ex);
                return null;
            }
        }

        /**
         * A cancelled task still delivers to its listener by reusing onPostExecute.
         */
        @Override
        protected void onCancelled(AI_OCR_Result aiOcrResult)
        {
            onPostExecute(aiOcrResult);
        }

        /**
         * Replaces a null result with an empty one of the configured type before calling the
         * listener on the main thread.
         */
        @Override
        protected void onPostExecute(AI_OCR_Result aiOcrResult)
        {
            try
            {
                if(mListener != null)
                    mListener.onAiOcrFinished(aiOcrResult != null ? aiOcrResult : new AI_OCR_Result(mAiOcrArgs.getAiOcrType()));
            }
            catch (Exception ex)
            {
                LogEx.e("AsyncGetInterface", ex);
            }
            finally
            {
                // Kept in finally so the dialog closes even when the listener throws. A failure to
                // dismiss is only printed.
                try
                {
                    mProgressDialog.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            Context context = mContextRef.get();
            if(context == null) return ;

            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle(TextUtils.getString(R.string.j1035));
            mProgressDialog.setMessage(TextUtils.getString(R.string.f1013));
            // The user cannot cancel the dialog. Only onPostExecute, reached directly or through
            // onCancelled, closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Ignored when there is no dialog. Only a single-value update changes the message.
            if(mProgressDialog == null) return;
            if(values.length == 1)
            {
                mProgressDialog.setMessage(values[0]);
            }
        }


        /**
         * Publishes one message as an array of one, the only form onProgressUpdate applies.
         */
        protected final void updateProgressDialogMessage(String message)
        {
            super.publishProgress(new String[]{message});
        }
    }
}
