/*
 * Base fragment for scan screens that also hold a data model, loaded off the main thread. When the
 * view is created it inflates the subclass layout, shows a waiting view, lets the subclass set up
 * its controls, then starts an InnerAsyncTask to build the model. The model lives in mModel and is
 * reached through getDataModel, or through requireDataModel when it must exist. If model setup
 * fails, the load-failed state is shown. The task is cancelled on destroy, and the model writes
 * its own state into the bundle on save.
 */
package net.fentalio.vsfa.v104v.work;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.IBaseView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.IStateManager;

public abstract class WorkBaseScanFragment3<ModelType extends IBaseModel, T extends IStateManager> extends WorkBaseScanFragment<T> implements IBaseView<ModelType> {
    protected ModelType mModel;
    protected VSfaBaseActivity3.InnerAsyncTask mInnerAsyncTask;

    @NonNull
    @Override
    public Bundle getArgs() {
        return BundleHelper.getArgs(this);
    }

    @Nullable
    @Override
    public ModelType getDataModel() {
        return mModel;
    }

    @Override
    public void setDataModel(@NonNull ModelType model) {
        mModel = model;
    }

    @Override
    public abstract void onModelReady();

    protected void initModelAsync(Bundle savedInstanceState) {
        // The task receives this fragment and the saved bundle; keeping it in mInnerAsyncTask lets
        // onDestroy cancel it.
        mInnerAsyncTask = new VSfaBaseActivity3.InnerAsyncTask(this, savedInstanceState);
        // THREAD_POOL_EXECUTOR runs the task in parallel, so it does not queue behind other
        // AsyncTasks on the default serial executor.
        mInnerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onInitModelAsyncException(Exception ex) {
        getGloadingHolder().showLoadFailed();
    }

    @Override
    public boolean isInvalid() {
        // True once the fragment is detached or being removed.
        return !isAdded() || isRemoving();
    }

    /**
     * 一定不要在onCreateViewEx中使用findViewById等方法去搜索里面的控件出来，否则极易造成NPE异常！<br/>
     * 请在{@link #initDefaultView()}中进行控件的初始化<br/>
     *
     * @return 当前的FragmentView
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View result = inflater.inflate(getLayoutResId(), parent, false);
        showWaitingView(R.string.info_opening);
        // Controls are set up here, before the asynchronous model load is started on the next
        // line.
        initDefaultView();
        initModelAsync(savedInstanceState);
        return result;
    }

    @Override
    public void onDestroy() {
        // The task is null if onCreateViewEx never ran.
        if(mInnerAsyncTask!=null){
            // cancel(false) does not interrupt a running background step, but AsyncTask then calls
            // onCancelled instead of onPostExecute.
            mInnerAsyncTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public abstract void initDefaultView();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The model is still null until loading finishes, so nothing model-specific is saved
        // before then.
        if(getDataModel() != null)
            getDataModel().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public abstract int getLayoutResId();

    @NonNull
    public ModelType requireDataModel() {
        ModelType dataModel = getDataModel();
        if(dataModel == null){
            // Thrown when called before a model has been set.
            throw new IllegalStateException(getClass().getSimpleName()+"必须配置Model类型并且在onModelReady函数回调后才能拿到Model实例");
        }
        return dataModel;
    }
}
