/*
 * Adapts AdapterView item clicks into a typed callback that also receives the clicked item, so
 * subclasses need not fetch and cast it.
 */
package net.fentalio.framework;

import android.view.View;
import android.widget.AdapterView;

/**
 * OnItemClickListener的扩展版本，减少了对AdapterView.getItemAtPosition的调用
 */
public abstract class OnItemClickListenerEx<T> implements AdapterView.OnItemClickListener {
    /**
     * Looks up the item at position, casts it unchecked to T and forwards all five values; a
     * mismatched item type is not caught here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //noinspection unchecked
        onItemClick(adapterView, view, position, id, (T)(adapterView.getItemAtPosition(position)));
    }

    /**
     * @param t 等价于 adapterView.getItemAtPosition(position)
     * @see OnItemClickListenerEx#onItemClick(AdapterView, View, int, long)
     * @see AdapterView#getItemAtPosition(int)
     */
    public abstract void onItemClick(AdapterView<?> adapterView, View view, int position, long id, T t);
}
