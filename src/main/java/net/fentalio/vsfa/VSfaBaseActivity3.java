/*
 * Activity base that builds its data model in the background before the page is used. onCreate
 * sets the layout, shows a waiting dialog and the default view, then starts InnerAsyncTask. That
 * task creates the model, lets it load from the arguments and restore from saved state, and hands
 * it to setDataModel. Back on the main thread the task hides the waiting view and calls either
 * onModelReady or onInitModelAsyncException.
 */
package net.fentalio.vsfa;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ReflectUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

public abstract class VSfaBaseActivity3<ModelType extends IBaseModel> extends VSfaBaseActivity implements IBaseView<ModelType>{
    protected static final String TAG = VSfaBaseActivity3.class.getSimpleName();

    /**
     * Null until the background task calls setDataModel; use requireDataModel where a model must
     * exist.
     */
    @Nullable
    protected ModelType mModel;
    protected InnerAsyncTask mInnerAsyncTask;
    protected ProgressDialog mWaitingDialog;
    @Nullable
    @Override
    public ModelType getDataModel(){
        return mModel;
    }
    @NonNull
    @Override
    public Bundle getArgs() {
        return BundleHelper.getArgs(this);
    }
    @Override
    public void setDataModel(@NonNull ModelType model) {
        mModel = model;
    }
    /**
     * Lets the shared task stop once the activity is finishing.
     */
    @Override
    public boolean isInvalid() {
        return isFinishing();
    }
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        showWaitingView(R.string.label_text_IsGettingInfo);
        initDefaultView();
        mInnerAsyncTask = new InnerAsyncTask(this,savedInstanceState);
        mInnerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        if(mInnerAsyncTask!=null) {
            mInnerAsyncTask.cancel(false);
        }
        hideWaitingView();
        super.onDestroy();
    }

    @Override
    public void onInitModelAsyncException(Exception e){
        // Shows the exception's message in an error box with an empty title.
        MessageUtils.showErrorMessageBox(mContext, "", e.getMessage(), true);
    }

    @Override
    public void hideWaitingView(){
        if(mWaitingDialog==null) return;
        try{
            mWaitingDialog.dismiss();
        }catch(Exception ignored){ }
    }

    /**
     * Reuses one non-cancelable ProgressDialog, created on first use, and replaces its message on
     * each call.
     */
    @Override
    public void showWaitingView(@NonNull CharSequence text) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setTitle(null);
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setOnCancelListener(null);
        }
        mWaitingDialog.setMessage(text);
        mWaitingDialog.show();
    }

    @Override
    public void showWaitingView(int resId) {
        showWaitingView(getString(resId));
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
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The model writes its state into outState before super saves the views, and the task
        // later passes that bundle to onRestoreInstanceStateAsync.
        if(getDataModel() != null) {
            getDataModel().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Model state is not restored here; the task reads it from the bundle given to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @LayoutRes
    public abstract int getLayoutResId();
    public abstract void initDefaultView();
    public abstract void onModelReady();

    /**
     * Public and static so fragments can reuse it; it sees the page only through IBaseView and a
     * WeakReference. It returns the failure, or null on success, to onPostExecute.
     */
    public static class InnerAsyncTask extends AsyncTask<Void, Void, Exception> {
        private final WeakReference<IBaseView> mWindowViewWeakReference;
        private final Bundle mSavedInstanceState;

        public InnerAsyncTask(IBaseView windowView,@Nullable Bundle savedInstanceState) {
            mWindowViewWeakReference = new WeakReference<IBaseView>(windowView);
            mSavedInstanceState = savedInstanceState;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Exception doInBackground(Void[] nothing) {
            if(isCancelled()) return null;
            IBaseView windowView = mWindowViewWeakReference.get();
            if(windowView ==null || windowView.isInvalid()){
                return null;
            }
            try{
                Class modelClass;
                // A page implementing IBaseModel4GrandchildrenOverride names the model class
                // itself. Otherwise the class comes from the page's actual type argument for
                // IBaseModel, for example SomeModel for a page declared with that type.
                if(windowView instanceof IBaseModel4GrandchildrenOverride) {
                    modelClass = ((IBaseModel4GrandchildrenOverride)windowView).getOverrideDataModelClass();
                    if(modelClass == null) {
                        throw new AsyncGetInterface4.KnownException("孙子类重载了,但是没有返回正常值");
                    }
                }else {
                    modelClass = ReflectUtils.getActualParameterizedType(windowView, IBaseModel.class);
                    if (modelClass == null) {
                        throw new AsyncGetInterface4.KnownException("No ModelClass");
                    }
                }
                // The model needs a no-argument constructor, which setAccessible allows to be
                // private; cancellation is checked between the slow steps.
                Constructor constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                IBaseModel model = (IBaseModel) constructor.newInstance();
                if(isCancelled()) return null;
                model.initModelAsync(windowView.getArgs());
                if(isCancelled()) return null;
                // On first creation mSavedInstanceState is null and is passed as it is.
                model.onRestoreInstanceStateAsync(mSavedInstanceState);
                if(isCancelled()) return null;
                // The model is published from this worker thread, before onModelReady runs on the
                // main thread.
                windowView.setDataModel(model);
                return null;
            }catch(AsyncGetInterface4.KnownException ex) {
                // Logs the exception object when its message is blank, otherwise only the message.
                LogEx.w(TAG,"doInBackground.KnownException",TextUtils.isEmptyOrOnlyWhiteSpace(ex.getMessage())?ex: ex.getMessage(),this);
                return ex;
            }catch (Exception ex){
                LogEx.w(TAG,"doInBackground",ex);
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception ex) {
            if(isCancelled()) return;
            IBaseView windowView = mWindowViewWeakReference.get();
            if(windowView ==null || windowView.isInvalid()){
                return;
            }
            // The waiting view is hidden for both outcomes, and the page is rechecked before each
            // callback.
            windowView.hideWaitingView();
            if(ex!=null){
                if(isCancelled()) return;
                windowView = mWindowViewWeakReference.get();
                if(windowView ==null || windowView.isInvalid()){
                    return;
                }
                windowView.onInitModelAsyncException(ex);
            }else{
                if(isCancelled()) return;
                windowView = mWindowViewWeakReference.get();
                if(windowView ==null || windowView.isInvalid()){
                    return;
                }
                windowView.onModelReady();
            }
        }
    }
}
