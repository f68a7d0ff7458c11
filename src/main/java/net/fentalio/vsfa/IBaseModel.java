/*
 * Contract for a screen's data model used by IBaseView: initModelAsync loads data from the view's
 * argument Bundle on a worker thread, state is saved on the main thread, and restoring runs on a
 * worker thread.
 */
package net.fentalio.vsfa;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

public interface IBaseModel
{
    /**
     * 该初始化方法可能比较耗时，所以初始化的工作都写在这里
     * 如果返回后的initModelAsyncException不为{@code null}时，声明周期将自动调用
     * {@link IBaseView#onInitModelAsyncException(Exception)}
     * @throws Exception 如果数据不满足时，抛出一个异常，例如数据已经被删除
     */
    @WorkerThread
    void initModelAsync(@NonNull Bundle args) throws Exception;

    @MainThread
    void onSaveInstanceState(@Nullable Bundle outState);

    @WorkerThread
    void onRestoreInstanceStateAsync(@Nullable Bundle outState);
}
