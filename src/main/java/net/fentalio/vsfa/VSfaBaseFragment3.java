/*
 * Fragment counterpart of VSfaBaseActivity3. It inflates getLayoutResId, shows the waiting and
 * default views, and runs the shared VSfaBaseActivity3.InnerAsyncTask to build the model. The task
 * then calls back onModelReady or onInitModelAsyncException. On failure the Gloading holder
 * switches to its failed state instead of showing a dialog.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.BundleHelper;

public abstract class VSfaBaseFragment3<ModelType extends IBaseModel> extends VSfaBaseFragment implements IBaseView<ModelType>{
    @Nullable
    protected ModelType mModel;
    protected VSfaBaseActivity3.InnerAsyncTask mInnerAsyncTask;

    @Override
    public boolean isInvalid() {
        // A detached or removing fragment counts as invalid, so the task stops and skips its
        // callbacks.
        return !isAdded() || isRemoving();
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery.
        View view = inflater.inflate(getLayoutResId(),container,false);
        showWaitingView(R.string.info_opening);
        initDefaultView();
        initModelAsync(savedInstanceState);
        return view;
    }

    protected void initModelAsync(Bundle savedInstanceState) {
        // Passes this fragment as the IBaseView, so validity checks and callbacks use the
        // fragment's own methods.
        mInnerAsyncTask = new VSfaBaseActivity3.InnerAsyncTask(this,savedInstanceState);
        mInnerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running step finish but keeps onModelReady from running after
        // destruction.
        if(mInnerAsyncTask!=null) {
            mInnerAsyncTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onInitModelAsyncException(Exception e) {
        getGloadingHolder().showLoadFailed();
    }

    public abstract int getLayoutResId();
    public abstract void initDefaultView();
    public abstract void onModelReady();

    @Nullable
    @Override
    public ModelType getDataModel(){
        return mModel;
    }
    @Override
    public void setDataModel(@NonNull ModelType model) {
        mModel = model;
    }
    @NonNull
    @Override
    public Bundle getArgs() {
        return BundleHelper.getArgs(this);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // As in the activity, the model writes into outState first, and the next creation hands
        // that bundle to the task.
        if(getDataModel() != null) {
            getDataModel().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    @NonNull
    public ModelType requireDataModel(){
        ModelType mModel = getDataModel();
        if(mModel == null){
            throw new IllegalStateException(getClass().getSimpleName() + "必须配置Model类型并且在onModelReady函数回调后才能拿到Model实例");
        }else{
            return mModel;
        }
    }
}
