/*
 * Adapter base that keeps every item when filtered, whatever the keyword.
 */
package net.fentalio.framework;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class BaseAdapterEx2<T> extends BaseAdapterEx<T> {
    public BaseAdapterEx2(Context context, int resource) {
        super(context, resource);
    }

    public BaseAdapterEx2(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * Returns the source list itself, so keyword and args are ignored.
     */
    @Override
    protected List<T> performFiltering(@NonNull List<T> sourceObjects, CharSequence keyword, Object... args) {
        return sourceObjects;
    }
}
