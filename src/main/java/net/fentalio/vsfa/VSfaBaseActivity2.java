/*
 * Activity base that shows a non-cancelable waiting dialog and runs the subclass's initData on a
 * pool thread. It then runs initView on the main thread and hides the dialog. The work runs in a
 * static AsyncTask that holds the activity only weakly, and onDestroy cancels it so initView is
 * not run for a destroyed page.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import java.lang.ref.WeakReference;

import net.fentalio.framework.utils.MessageUtils;

public abstract class VSfaBaseActivity2 extends VSfaBaseActivity {
    private InnerAsyncTask mInnerAsyncTask;
    private ProgressDialog mWaitingDialog;

    /**
     * 后台执行,initView之前执行
     */
    @WorkerThread
    protected abstract void initData();

    /**
     * 主线程执行,initData之后执行
     */
    @MainThread
    protected abstract void initView();

    /**
     * Does nothing if no dialog was ever created; an exception from dismiss is printed and
     * swallowed.
     */
    protected void hideWaitingDialog() {
        if (mWaitingDialog == null) return;
        try {
            mWaitingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 不可重写此方法,请重写initData和initView
     * @see #initData()
     * @see #initView()
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        showWaitingDialog(R.string.info_opening);
        mInnerAsyncTask = new InnerAsyncTask(this);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the serial default executor.
        mInnerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        if(mInnerAsyncTask!=null) {
            // cancel(false) does not interrupt an initData already running, but AsyncTask then
            // skips onPostExecute, so initView is not called.
            mInnerAsyncTask.cancel(false);
        }
        hideWaitingDialog();
        super.onDestroy();
    }

    /**
     * A single dialog is created lazily and reused; later calls only replace its message.
     */
    protected void showWaitingDialog(CharSequence text) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setTitle(null);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setOnCancelListener(null);
        }
        mWaitingDialog.setMessage(text);
        MessageUtils.showDialogSafely(mWaitingDialog);
    }


    protected void showWaitingDialog(int resId) {
        showWaitingDialog(getString(resId));
    }

    /**
     * Holding the activity through a WeakReference keeps a pending task from retaining a closed
     * page. Each step rechecks cancellation and isFinishing before touching it.
     */
    private static class InnerAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<VSfaBaseActivity2> mActivity;

        public InnerAsyncTask(VSfaBaseActivity2 activity) {
            mActivity = new WeakReference<VSfaBaseActivity2>(activity);
        }

        @Override
        protected Void doInBackground(Void[] nothing) {
            if(isCancelled()) return null;
            VSfaBaseActivity2 activity = mActivity.get();
            if(activity ==null || activity.isFinishing()){
                return null;
            }
            activity.initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if(isCancelled()) return;
            VSfaBaseActivity2 activity = mActivity.get();
            if(activity ==null || activity.isFinishing()){
                return;
            }
            activity.initView();
            // Rechecked because initView may itself finish the page.
            if(isCancelled()) return;
            activity = mActivity.get();
            if(activity ==null || activity.isFinishing()){
                return;
            }
            activity.hideWaitingDialog();
        }
    }
}
