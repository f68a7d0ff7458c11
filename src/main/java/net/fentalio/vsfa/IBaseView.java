/*
 * View side of the model contract: it holds a TModel, supplies a layout and an argument Bundle,
 * and gets UI-thread calls to show or hide a waiting view, when the model is ready, or when model
 * setup throws. setDataModel is marked for worker threads.
 */
package net.fentalio.vsfa;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

public interface IBaseView<TModel extends IBaseModel>
{
    @Nullable
    TModel getDataModel();
    @WorkerThread
    void setDataModel(@NonNull TModel dataModel);
    @LayoutRes
    int getLayoutResId();
    @UiThread
    void initDefaultView();
    @UiThread
    void hideWaitingView();
    @UiThread
    void showWaitingView(final int resId);
    @UiThread
    void showWaitingView(@NonNull final CharSequence message);
    @UiThread
    void onModelReady();
    @UiThread
    void onInitModelAsyncException(Exception ex);
    @NonNull
    Bundle getArgs();

    boolean isInvalid();
}
