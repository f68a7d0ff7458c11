/*
 * Runs OCR for a visit in two phases that share one cached thread pool and one VisitState.
 * startPreUploadInBackground queues an upload runnable for each photo as soon as it is taken.
 * startRequestResult later starts a RequestResultAsyncTask, which creates one result callable per
 * photo, merges their results, stamps start and end times per image UUID, saves to the database
 * and hands the merged result to the listener on the main thread. Starting a new request cancels
 * any earlier task that has not finished. The poll interval and timeout are static values, loaded
 * lazily through synchronized getters.
 */
package net.fentalio.vsfa.v121v.ai.lanz;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrFinishedListener;
import net.fentalio.vsfa.v121v.ai.entity.AI_OCR_DAO;

public class LanzOcrWithPreUploadMode
{
    private static final String TAG = LanzOcrWithPreUploadMode.class.getSimpleName();
    private final Context mContext;
    private final String mVisitId;
    private final String mCPRItemID;
    private final String mFKID;
    private final String mFKTableKey;
    private final int mAiOcrType;
    /**
     * Every runnable, callable and task this instance creates gets this state, and each request
     * also writes its photos, start and end times and merged result into it.
     */
    private final AI_OCR_StateManager.VisitState mState;
    /**
     * Kept so that a newer request can cancel a task that is still in flight.
     */
    private RequestResultAsyncTask mLastRequestResultAsyncTask;
    /**
     * A cached pool creates threads on demand, so the uploads and all the callables of one request
     * can run at the same time.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();



    public LanzOcrWithPreUploadMode(Context context, int aiOcrType, String visitId, String cprItemID, String fkId, String fkTableKey)
    {
        mContext = context;
        mState = AI_OCR_StateManager.newVisitStateInstance(context, visitId, aiOcrType);
        mAiOcrType = aiOcrType;
        mVisitId = visitId;
        mCPRItemID = cprItemID;
        mFKID = fkId;
        mFKTableKey = fkTableKey;
    }

    /**
     * The task is queued and not waited on. The returned Future is dropped, so anything the
     * runnable throws is not reported here, and the upload may still be running when
     * startRequestResult is called.
     */
    public void startPreUploadInBackground(PhotoPanelEntity photoPanelEntity)
    {
        mThreadPool.submit(new LanzOcrWithPreUploadUploadRunnable(photoPanelEntity, mState, mAiOcrType, mVisitId));
    }

    /**
     * A null cleaned list ends the flow at once: a toast, removal of the visit from the index
     * state and an empty AI_OCR_Result. The listener is therefore called on every path, either
     * synchronously here or later from the task.
     */
    public void startRequestResult(@Nullable List<PhotoPanelEntity> photoList, @NonNull OnAiOcrFinishedListener listener)
    {
        photoList = PhotoPanelEntity.getCleanPhotoPanelEntityList(photoList);
        if(photoList == null)
        {
            ToastEx.showLong(TextUtils.getString(R.string.p1402));
            AI_OCR_StateManager.getIndexStateSingleInstance().deleteVisitId(mVisitId, mAiOcrType);
            listener.onAiOcrFinished(new AI_OCR_Result(mAiOcrType));
        }
        else
        {
            // Cancelling with interruption stops the older task's invokeAll wait. That task then
            // reports to its own listener through onCancelled.
            if(mLastRequestResultAsyncTask != null && mLastRequestResultAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                mLastRequestResultAsyncTask.cancel(true);
            }
            mLastRequestResultAsyncTask = new RequestResultAsyncTask(mContext, mState, mAiOcrType, mThreadPool, mVisitId, mCPRItemID, mFKID, mFKTableKey, listener);
            mLastRequestResultAsyncTask.execute(photoList.toArray(new PhotoPanelEntity[0]));
        }
    }

    private final static int DEFAULT_POLL_INTERVAL = 1000;
    /**
     * A value of -1 means not loaded yet. The first call reads the configured value and keeps it
     * for the life of the process, with 1000 passed as the default to obj2int. If the configured
     * value itself is -1, it is read again on every call.
     */
    private static int mCurrentPollInterval = -1;
    /**
     * Synchronized, so concurrent first calls load the value only once.
     */
    public synchronized static int getCurrentPollInterval()
    {
        if(mCurrentPollInterval == -1)
        {
            mCurrentPollInterval = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C457"), DEFAULT_POLL_INTERVAL);
        }
        return mCurrentPollInterval;
    }

    private final static int DEFAULT_POLL_TIMEOUT = 10 * 1000;
    private static int mCurrentPollTimeout = -1;
    /**
     * Uses the same lazy, synchronized caching as the interval, with a default of 10 * 1000 =
     * 10000.
     */
    public synchronized static int getCurrentPollTimeout()
    {
        if(mCurrentPollTimeout == -1)
        {
            mCurrentPollTimeout = Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C458"), DEFAULT_POLL_TIMEOUT);
        }
        return mCurrentPollTimeout;
    }

    /**
     * Takes photos as input, sends progress messages as Strings and produces one merged
     * AI_OCR_Result.
     */
    public static class RequestResultAsyncTask extends ParallelAsyncTask<PhotoPanelEntity,
                String,
                AI_OCR_Result>
    {
        /**
         * Held weakly so the screen can be collected while the task runs. onPreExecute and
         * doInBackground both stop early once the reference is cleared.
         */
        private final WeakReference<Context> mContextRef;
        /**
         * Created only in onPreExecute, and only if the context is still alive there.
         */
        private ProgressDialog mProgressDialog;
        private final long mStartTime;
        private final AI_OCR_StateManager.VisitState mState;
        private final int mAiOcrType;
        private final OnAiOcrFinishedListener mListener;
        private final String mCPRItemID;
        private final String mFKID;
        private final String mFKTableKey;
        private final ExecutorService mThreadPool;
        private final String mVisitId;

        public RequestResultAsyncTask(Context context, AI_OCR_StateManager.VisitState state, int aiOcrType, ExecutorService threadPool,
                                      String visitId, String cprItemID, String fkId, String fkTableKey, OnAiOcrFinishedListener listener)
        {
            mContextRef = new WeakReference<>(context);
            mState = state;
            mAiOcrType = aiOcrType;
            mCPRItemID = cprItemID;
            mFKID = fkId;
            mFKTableKey = fkTableKey;
            mListener = listener;
            mThreadPool = threadPool;
            mVisitId = visitId;
            // Taken on the constructing thread, so the total time logged later also includes any
            // wait before doInBackground starts.
            mStartTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected AI_OCR_Result doInBackground(PhotoPanelEntity... params)
        {
            try
            {
                Context context = mContextRef.get();
                // Returning null here leads onPostExecute to give the listener an empty result.
                if(context == null) return null;

                List<PhotoPanelEntity> photoList = Arrays.asList(params);
                // Registers the visit in the index state before any work starts. The empty-list
                // path in startRequestResult removes it instead.
                AI_OCR_StateManager.getIndexStateSingleInstance().addVisitId(mVisitId, mAiOcrType);
                String imageUUID = AI_OCR_StateManager.getImageUUID4BatchMode(photoList, null);

                mState.setLastOcrPhotos(photoList);
                mState.setPhotosByImageUUID(imageUUID, photoList);
                // Only the first request for this image UUID sets the start time, so a retry keeps
                // the original start.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrStartTime(imageUUID)))
                {
                    mState.setOcrStartTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                }

                List<Callable<AI_OCR_Result>> tasks = new ArrayList<>(photoList.size());
                for(PhotoPanelEntity photoPanelEntity : photoList)
                {
                    tasks.add(new LanzOcrWithPreUploadRequestResultCallable(photoPanelEntity,
                        mState, mAiOcrType, mVisitId));
                }

                AI_OCR_Result totalAiResult = new AI_OCR_Result(mAiOcrType);

                StringBuilder responseIdBuilder = new StringBuilder();
                // invokeAll blocks until every callable has finished and returns the futures in
                // task order, so results are merged in photo order.
                List<Future<AI_OCR_Result>> results = mThreadPool.invokeAll(tasks);
                for (Future<AI_OCR_Result> item : results)
                {
                    // get rethrows a callable's failure as an ExecutionException. That ends the
                    // merge, and the catch below returns null.
                    AI_OCR_Result curr = item.get();
                    // Each id is added with a leading comma. For ids a and b the builder holds
                    // ",a,b", and the deleteCharAt(0) below leaves "a,b". With no photos the
                    // builder stays empty and the id is an empty string.
                    responseIdBuilder.append(',').append(curr.getResponseId());
                    totalAiResult.getErrors().putAll(curr.getErrors());
                    AI_OCR_Result.mergeResult2total(mAiOcrType, totalAiResult, curr);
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

                // The end time is written once per image UUID. The first run to complete stamps it
                // and saves unconditionally.
                if(TextUtils.isEmptyOrOnlyWhiteSpace(mState.getOcrEndTime(imageUUID)))
                {
                    mState.setOcrEndTime(imageUUID, VSfaInnerClock.getCurrentDateTime4DB());
                    AI_OCR_DAO.save2db4LanzPreUploadMode(context, mVisitId, mAiOcrType, mState, photoList, totalAiResult, mCPRItemID, mFKID, mFKTableKey);
                }
                else
                {
                    // 已识别过时，只有本地数据库中还没有自动评分缓存信息才再次保存
                    if(AI_OCR_DAO.isHadNoAutoScoreCachedInfoInDB(mVisitId, mAiOcrType))
                    {
                        AI_OCR_DAO.save2db4LanzPreUploadMode(context, mVisitId, mAiOcrType, mState, photoList, totalAiResult, mCPRItemID, mFKID, mFKTableKey);
                    }
                }

                // Stored after the save, so anything that reads the state sees the merged result
                // of the last completed run.
                mState.setLastTotalAiOcrResult(totalAiResult);

                return totalAiResult;
            }
            catch (Exception ex)
            {
                LogEx.w(TAG, "RequestResultAsyncTask.Exception=", ex);
                // Any failure ends here with null, including the interruption caused by
                // cancel(true).
                return null;
            }
        }

        /**
         * Passing cancellation on to onPostExecute means a cancelled task still notifies its
         * listener, with an empty result if it returned null.
         */
        @Override
        protected void onCancelled(AI_OCR_Result aiOcrResult)
        {
            onPostExecute(aiOcrResult);
        }

        @Override
        protected void onPostExecute(AI_OCR_Result aiOcrResult)
        {
            try
            {
                if(mListener != null)
                    mListener.onAiOcrFinished(aiOcrResult != null ? aiOcrResult : new AI_OCR_Result(mAiOcrType));
            }
            catch (Exception ex)
            {
                LogEx.e("AsyncGetInterface", ex);
            }
            finally
            {
                // The dismiss sits in finally, so the dialog closes even if the listener throws. A
                // failure to dismiss is only printed.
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
            // Not cancelable and with no cancel listener, so the user cannot close the dialog. It
            // stays up until onPostExecute runs, directly or through onCancelled.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Progress that arrives when there is no dialog is ignored, and only a single message
            // replaces the text.
            if(mProgressDialog == null) return;
            if(values.length == 1)
            {
                mProgressDialog.setMessage(values[0]);
            }
        }


        /**
         * Wraps one message in an array of one, which is the only shape onProgressUpdate shows.
         */
        protected final void updateProgressDialogMessage(String message)
        {
            super.publishProgress(new String[]{message});
        }
    }
}
