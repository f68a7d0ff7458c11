/*
 * Runs a two-phase background job, where doInBackground_1_requestData fetches data and
 * doInBackground_2_processResponseData turns it into a Boolean, behind a non-cancelable progress
 * dialog whose text switches from requesting to processing between phases. Progress values are
 * Runnables that onProgressUpdate runs on the UI thread, carrying dialog updates and message boxes
 * from the worker. Any exception from either phase is logged, reported and yields false.
 */
package net.fentalio.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.util.concurrent.Executor;

import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 为简化执行对IO的操作<br/>
 * 可以直接重写 onPreExecute() 方法以便手动创建 mWaitingDialog 对象<br/>，
 */
public abstract class ParallelAsyncTask4IoWithDialog<RequestedDataType> extends ParallelAsyncTask<Void, Runnable, Boolean> {
    protected final Context mContext;
    protected final String mActionName;
    /**
     * Taken at construction, so a task built at 1000 ms whose request returns at 1800 ms logs 800,
     * including any wait before execute.
     */
    protected final long mStartTime;
    protected final DebugInfoBuilder mDebugInfo = new DebugInfoBuilder();
    protected ProgressDialog mWaitingDialog = null;
    @MainThread
    @UiThread
    public ParallelAsyncTask4IoWithDialog(Context context, String actionName) {
        mContext = context;
        mActionName = actionName;
        mStartTime = SystemClock.elapsedRealtime();
    }

    @WorkerThread
    protected abstract RequestedDataType doInBackground_1_requestData()throws Exception;

    @WorkerThread
    protected abstract Boolean doInBackground_2_processResponseData(RequestedDataType responseData)throws Exception;

    @Override
    protected Boolean doInBackground(Void[] voidList) {
        // Declared outside the try so the catch can log it; it stays null if the request phase
        // threw.
        RequestedDataType requestedData = null;
        try {
            requestedData = doInBackground_1_requestData();
            LogEx.i(mActionName, "requestData", "总耗时=", SystemClock.elapsedRealtime() - mStartTime);
            // Goes through publishProgress, so the text changes on the UI thread and nothing is
            // posted after cancellation.
            updateWaitingDialogMessage("处理结果中……");
            return doInBackground_2_processResponseData(requestedData);
        }catch (Exception e){
            LogEx.w(mActionName, "出现了异常", "返回Data=", requestedData, "", e);

            // Exceptions NetUtils recognises get a log line and a long toast of their title;
            // anything else posts the generic error box with the exception message.
            if (!NetUtils.handleAllKnownException((exception, title, message) -> {
                    LogEx.d(mActionName, "已知的异常", "title=", title, "msg=",message);
                    ToastEx.makeTextAndShowLong(title);
            }, e)) {
                LogEx.w(mActionName, "出现的是未知异常", "DebugInfo=", mDebugInfo);
                showExceptionMessageBox("出现未知异常", e.getMessage());
            }
            return false;
        }
    }

    @Override
    protected Executor getExecutor() {
        return super.getExecutor();
    }

    /**
     * Not called after cancellation; exceptions from logging or dismissal are swallowed.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            LogEx.i(mActionName, "执行结束", result, "总耗时=", SystemClock.elapsedRealtime() - mStartTime);
            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
            }
        }catch(Exception ignored){

        }
    }

    /**
     * Cancellation path; result may be null and is only logged before the dialog is closed.
     */
    @Override
    protected void onCancelled(Boolean result) {
        try {
            LogEx.i(mActionName, "已取消", result, "总耗时=", SystemClock.elapsedRealtime() - mStartTime);
            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
            }
        }catch(Exception ignored){

        }
    }

    /**
     * The dialog is not cancelable, so only onPostExecute or onCancelled closes it. An override
     * that leaves mWaitingDialog null disables message updates and dismissal.
     */
    @Override
    protected void onPreExecute() {
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(mActionName);
        mWaitingDialog.setMessage("请求中……");
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        MessageUtils.showDialogSafely(mWaitingDialog);
    }

    @Override
    protected void onProgressUpdate(Runnable[] values) {
        // Only values[0] runs, one Runnable per publishProgress call as used here; null or empty
        // input is ignored.
        if (values == null || values.length == 0)
            return;
        values[0].run();//相当于回调到UI线程了
    }

    /**
     * Titled with the action name and message1; message2 gets a fixed support hint appended, and a
     * null message2 prints as null.
     */
    protected void showExceptionMessageBox(final CharSequence message1, final CharSequence message2) {
        publishProgress(() -> MessageUtils.showErrorMessageBox(mContext,
                mActionName + "异常·" + message1,
                message2 + "\n\n解决方案：\n截图并上传诊断日志后再联系客服",
                false));
    }

    protected void showOkMessageBox(final CharSequence message1, final CharSequence message2) {
        publishProgress(() -> MessageUtils.showOkMessageBox(mContext,
                message1,
                message2));
    }

    protected String mLastWaitingDialogMessage;
    /**
     * Deduplicates against the last requested text, recorded even with no dialog; a null msg
     * throws at equals. The posted lambda rechecks the dialog because it runs later, and logs any
     * setMessage failure.
     */
    public void updateWaitingDialogMessage(@NonNull String msg) {
        if (msg.equals(mLastWaitingDialogMessage))
            return;
        mLastWaitingDialogMessage = msg;
        if (mWaitingDialog != null) {
            publishProgress(() -> {
                try {
                    if (mWaitingDialog != null)
                        mWaitingDialog.setMessage(msg);
                }catch (Exception e1){
                    LogEx.e("updateWaitingDialogMessage", "msg=", msg, e1);
                }
            });
        }
    }
}
