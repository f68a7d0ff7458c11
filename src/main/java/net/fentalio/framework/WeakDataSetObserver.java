/*
 * Adapts a Runnable to DataSetObserver while holding it only weakly. onChanged runs it while it is
 * reachable and does nothing once it is collected, so callers must keep their own strong reference
 * to it.
 */
package net.fentalio.framework;

import android.database.DataSetObserver;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class WeakDataSetObserver extends DataSetObserver {

    private WeakReference<Runnable> mWeakReference;

    public WeakDataSetObserver(@NonNull Runnable onChangeInvokeMethod) {
        mWeakReference = new WeakReference<>(onChangeInvokeMethod);
    }

    @Override
    public final void onChanged() {
        Runnable runnable = mWeakReference != null ? mWeakReference.get() : null;
        if (runnable != null)
            runnable.run();
    }
}
