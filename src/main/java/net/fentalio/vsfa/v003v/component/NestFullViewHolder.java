package net.fentalio.vsfa.v003v.component;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.IdRes;

/**
 * {@link NestFullListView} 中一项的View,缓存按ID查找到的子View
 */
public class NestFullViewHolder {
    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<>();

    public NestFullViewHolder(View convertView) {
        mConvertView = convertView;
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(@IdRes int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }
}
