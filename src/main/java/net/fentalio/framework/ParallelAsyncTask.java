/*
 * Wraps one private AsyncTask so subclasses get AsyncTask-style hooks while work runs on
 * getExecutor(), the thread pool by default, rather than the serial executor. The inner task
 * forwards each lifecycle callback to the matching outer hook, and the outer cancel, status and
 * progress methods delegate back to it. Since all state lives in that one inner task, each
 * instance can be executed only once, as AsyncTask allows.
 */
package net.fentalio.framework;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.MainThread;
import androidx.annotation.UiThread;

import java.util.concurrent.Executor;

/**
 * 简单封装AsyncTask，主要是将默认的SERIAL_EXECUTOR修改为THREAD_POOL_EXECUTOR，以便并发执行多个Task
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> {
    /**
     * Created together with the wrapper, which is why the constructors carry main-thread
     * annotations.
     */
    private final InnerAsyncTask tmp = new InnerAsyncTask();

    @MainThread
    @UiThread
    public ParallelAsyncTask() {
    }

    /**
     * Each override calls super first, then the outer hook; on cancel, AsyncTask's default
     * onCancelled(Result) calls onCancelled(), so both outer cancel hooks run.
     */
    private final class InnerAsyncTask extends AsyncTask<Params, Progress, Result> {
        @MainThread
        @UiThread
        public InnerAsyncTask() {
        }

        @Override
        protected Result doInBackground(Params[] params) {
            return ParallelAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onCancelled(Result result) {
            super.onCancelled(result);
            ParallelAsyncTask.this.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ParallelAsyncTask.this.onCancelled();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            ParallelAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ParallelAsyncTask.this.onPreExecute();
        }

        /**
         * AsyncTask.publishProgress is protected, so the outer class, which is not an AsyncTask
         * subclass, reaches it through this public method.
         */
        @SafeVarargs
        public final void publishProgressNew(Progress... values) {
            super.publishProgress(values);
        }

        @Override
        protected void onProgressUpdate(Progress[] values) {
            super.onProgressUpdate(values);
            ParallelAsyncTask.this.onProgressUpdate(values);
        }
    }

    protected abstract Result doInBackground(Params[] params);

    protected void onCancelled(Result result) {
    }
    protected void onCancelled() {
    }
    protected void onPostExecute(Result result) {
    }
    protected void onPreExecute() {
    }
    protected void onProgressUpdate(Progress[] values) {
    }


    public final boolean cancel(boolean mayInterruptIfRunning) {
        return tmp.cancel(mayInterruptIfRunning);
    }

    /**
     * Example: a raw-typed call execute() passes new Object[0], which is sent as null, so a
     * subclass's doInBackground may receive null params and must allow for it.
     */
    @SafeVarargs
    @SuppressLint("ObsoleteSdkInt")
    @MainThread
    @UiThread
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        //通过原始类型调用时参数是Object[]，子类的doInBackground(Void...)无法接收，此时不传参数
        tmp.executeOnExecutor(getExecutor(), params != null && params.length == 0 && params.getClass() == Object[].class ? null : params);
        return tmp;
    }

    protected Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public final AsyncTask.Status getStatus() {
        return tmp.getStatus();
    }
    public final boolean isCancelled() {
        return tmp.isCancelled();
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        tmp.publishProgressNew(values);
    }
}
