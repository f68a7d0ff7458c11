/*
 * Validates and then saves every WorkStep of a daily work inside one database transaction on a
 * background thread, while a horizontal progress dialog on the UI thread shows which step is being
 * handled. onPreExecute must create the dialog before any progress arrives. doInBackground hands
 * this object to DBHelper.runInTransaction, which calls back into runInTransaction, and the
 * progress Messages that method sends are unpacked by onProgressUpdate. A non-empty result list
 * means validation found problems or an exception was thrown, and the user sees them in a dialog.
 * Otherwise onPostExecute reports the outcome, clears the draft and shown-step state, starts the
 * upload services and finishes the Activity.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.Cleaner;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * 异步保存数据，并显示进度
 */
class WorkManagerSaveAsyncTask extends AsyncTask<Void, Message, List<String>> implements DBHelper.TransactionRunnable<Void, List<String>>
{
    private static final String TAG = WorkManagerSaveAsyncTask.class.getName();
    private final Activity mContext;
    private final List<WorkStep> mSteps;
    private final String mTaskImageUploadId;
    private final String mTaskDailyWorkId;
    /**
     * Records per step ID whether the step was ever shown. Steps never shown are not checked and
     * count as unfinished when Required. It is cleared only after a save passes validation.
     */
    private final LastDailyWorkState mState;
    /**
     * Stays null until some step's save() returns TRUE; onPostExecute uses null to choose its
     * fallback message.
     */
    private Boolean saveResult = null;

    public WorkManagerSaveAsyncTask(Activity context, List<WorkStep> steps, String taskImageUploadId, String taskDailyWorkId)
    {
        mContext = context;
        mSteps = steps;
        mTaskImageUploadId = taskImageUploadId;
        mTaskDailyWorkId = taskDailyWorkId;
        mState = new LastDailyWorkState();
    }

    @Override
    protected List<String> doInBackground(Void... params)
    {
        try
        {
            // Any exception from checking or saving ends up here and is logged. Its message
            // becomes the only entry of the returned list, so it is shown in the unfinished-work
            // dialog like a validation problem.
            return DBHelper.runInTransaction(this);
        } catch (Exception e)
        {
            LogEx.e(TAG, "doInBackground", e);
            List<String> result = new ArrayList<String>();
            result.add(e.getMessage());
            return result;
        }
    }

    @Override
    protected void onPostExecute(List<String> result)
    {
        // The dialog was created in onPreExecute, so this relies on the normal AsyncTask call
        // order.
        mProgressDialog.dismiss();
        if (result != null && result.size() > 0)
        {
            StringBuilder builder = new StringBuilder();
            for (String res : result)
            {
                // One problem per line: each step title is followed by its indented check
                // messages, in step order.
                builder.append(res).append("\n");
            }

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.title_work_unfinished);
            alertDialogBuilder.setMessage(builder);
            alertDialogBuilder.setNegativeButton(R.string.label_got_it, null);
            alertDialogBuilder.show();
        } else if (saveResult != null)
        {
            if (saveResult)
            {
                ToastEx.makeTextAndShowShort(R.string.info_save_success);
            } else
            {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.h1014));
            }
            //清除工作首页提交数据的草稿信息
            Cleaner.cleanDailyWorkTempSavedData();
            // The shown-step record is reset only here, so a rejected save keeps it for the next
            // attempt.
            mState.clear();
            // Uploads are started only when the transaction returned no problems, using the ids
            // passed to the constructor.
            SyncService.startUploadDataService(mContext, "DailyWork", mTaskDailyWorkId);
            SyncService.startUploadImageService(mContext, "DailyWork_photo", mTaskImageUploadId);
            mContext.finish();
        } else
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1397));
    }

    @Override
    protected void onPreExecute()
    {
        // Built on the UI thread before doInBackground starts; onProgressUpdate and onPostExecute
        // both use it. Because it is not cancelable, it stays up until onPostExecute dismisses it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(mContext.getString(R.string.info_work_save_checking));
        mProgressDialog.setMessage("");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(null);
        mProgressDialog.show();
    }

    private ProgressDialog mProgressDialog;
    /**
     * Message.what codes built by publishProgress(int, Object). The two bar codes carry an
     * Integer, and the title and message codes carry any object, shown as text.
     */
    private static final int PROGRESS_TYPE_MSG = 0;
    private static final int PROGRESS_TYPE_TITLE = 1;
    private static final int PROGRESS_TYPE_PROGRESS_VALUE = 2;
    private static final int PROGRESS_TYPE_PROGRESS_INCREASE_VALUE = 3;

    @Override
    protected void onProgressUpdate(Message... values)
    {
        Message obj = values[0];
        switch (obj.what)
        {
            case PROGRESS_TYPE_PROGRESS_VALUE:
                int newVal = (Integer) obj.obj;
                // Absolute updates only move the bar forward, so the fixed 40 sent after
                // validation never lowers a bar that is already at or above it.
                if (newVal > mProgressDialog.getProgress())
                    mProgressDialog.setProgress(newVal);
                break;
            case PROGRESS_TYPE_PROGRESS_INCREASE_VALUE:
                int addVal = (Integer) obj.obj;
                // Relative updates add to the current value; each phase sends its share per step.
                mProgressDialog.setProgress(mProgressDialog.getProgress() + addVal);
                break;
            case PROGRESS_TYPE_MSG:
                mProgressDialog.setMessage(TextUtils.valueOfNoNull(obj.obj));
                break;
            case PROGRESS_TYPE_TITLE:
                mProgressDialog.setTitle(TextUtils.valueOfNoNull(obj.obj));
                break;
        }
    }

    /**
     * Wraps a type code and its payload in a Message, so that one AsyncTask progress type can
     * carry titles, messages and bar values.
     */
    private void publishProgress(int progressType, Object value)
    {
        Message obj = new Message();
        obj.what = progressType;
        obj.obj = value;
        publishProgress(obj);
    }

    @Override
    public List<String> runInTransaction(Void... paramVarArgs) throws Exception
    {
        // Runs in two passes. First every step is checked and all problems are collected; only if
        // none were found does the second pass call save() on each step. The bar is split into 40
        // for checking and 60 for saving.
        publishProgress(PROGRESS_TYPE_TITLE, mContext.getString(R.string.info_work_save_checking));
        //在保存之前，需要验证填写完整
        List<String> results = new ArrayList<String>();
        //checkOnly
        for (WorkStep step : mSteps)
        {
            // A step that was never shown is not checked: a Required one is listed by its title as
            // unfinished, and any other is skipped.
            if (mState.getStepHadShowed(step.ID) == 0)
            {
                //没有显示成功过，就不需要验证
                if (!step.Required)//非必填的跳过，必填的直接提示未完成
                    continue;
                if (step.Title == null)
                {
                    // A non-null Title takes precedence over TitleResId for the text that is
                    // shown.
                    results.add(mContext.getString(step.TitleResId));
                } else
                {
                    results.add(step.Title);
                }
            } else
            {
                // An empty result means the step passed and adds nothing to the list.
                List<String> stepResults = step.check();
                if (stepResults == null || stepResults.size() == 0)
                    continue;
                if (step.Title == null)
                {
                    results.add(mContext.getString(step.TitleResId));
                } else
                {
                    results.add(step.Title);
                }
                for (String stepResult : stepResults)
                {
                    // Each problem line is indented under its step title with two full-width
                    // spaces.
                    results.add("　　" + stepResult);
                }
                // Integer division: with 3 steps each increment is 13, and with more than 40 steps
                // it is 0. Only steps that have problems advance the bar here, so the fixed 40
                // below completes this phase.
                publishProgress(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE, 40 / mSteps.size());
                if (step.Title == null)
                {
                    publishProgress(PROGRESS_TYPE_MSG, mContext.getString(step.TitleResId));
                } else
                {
                    publishProgress(PROGRESS_TYPE_MSG, step.Title);
                }
            }
        }
        // Returning before any save() keeps the transaction free of writes while something is
        // unfinished.
        if (results.size() > 0)
        {
            return results;
        }

        publishProgress(PROGRESS_TYPE_PROGRESS_VALUE, 40);
        publishProgress(PROGRESS_TYPE_TITLE, mContext.getString(R.string.info_work_saving));
        for (int i = 0; i < mSteps.size(); i++)
        {
            WorkStep step = mSteps.get(i);
            //保存数据
            Boolean saveResult = step.save();
            if (saveResult != null && saveResult)
            {
                this.saveResult = saveResult;
            }

            // With 4 steps each adds 15, giving 40 + 60 = 100. With 7 steps each adds 8 (56 in
            // all), so the final 100 below fills the gap.
            publishProgress(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE, 60 / mSteps.size());
            if (step.Title == null)
            {
                publishProgress(PROGRESS_TYPE_MSG, mContext.getString(step.TitleResId));
            } else
            {
                publishProgress(PROGRESS_TYPE_MSG, step.Title);
            }
        }
        publishProgress(PROGRESS_TYPE_PROGRESS_VALUE, 100);
        publishProgress(PROGRESS_TYPE_TITLE, mContext.getString(R.string.info_work_save_finished));
        return results;
    }


}
