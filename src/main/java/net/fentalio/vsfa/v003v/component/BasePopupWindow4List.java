/*
 * Shows a list of items of type T in the base popup, one text row per item, and reports a click on
 * a row after dismissing the popup. The set and add methods keep the items in an ArrayList copy.
 * onResume passes that list to the adapter on every show, so changes made between shows are picked
 * up. The content view and the adapter are created on the first show, from the adapter given to
 * setListAdapter or a default one.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.vsfa.R;

public class BasePopupWindow4List<T> extends BasePopupWindow {

    public BasePopupWindow4List(@NonNull Context context) {
        super(context);
    }

    @SafeVarargs
    public BasePopupWindow4List(@NonNull Context context, @NonNull T... items) {
        super(context);
        setListItems(items);
    }

    public BasePopupWindow4List(@NonNull Context context, @NonNull List<T> items) {
        super(context);
        setListItems(items);
    }

    // region ListItems

    protected List<T> mItems;
    /**
     * Null or empty input is ignored; otherwise the items are copied into a new list or appended
     * to the current one.
     */
    public BasePopupWindow4List<T> addListItems(List<T> items) {
        if (items != null && !items.isEmpty()) {
            if (mItems == null) {
                mItems = new ArrayList<>(items);
            } else if(mItems instanceof ArrayList){
                mItems.addAll(items);
            }else {
                mItems = new ArrayList<>(items);
            }
        }
        return this;
    }

    @SafeVarargs
    public final BasePopupWindow4List<T> addListItems(T... items) {
        if (items != null && items.length != 0) {
            // Arrays.asList wraps the array; the list overload then copies or appends it.
            addListItems(Arrays.asList(items));
        }
        return this;
    }

    /**
     * Empties the list in place and keeps it, whereas setListItems(null) drops the list.
     */
    public void clearListItems(){
        if (mItems != null){
            mItems.clear();
        }
    }

    @Nullable
    public List<T> getListItems() {
        return mItems;
    }


    /**
     * Copies the given list, so the caller's later changes to it do not reach the popup; null
     * clears the items.
     */
    public BasePopupWindow4List<T> setListItems(@Nullable List<T> items) {
        if(items==null) {
            mItems = null;
        }else{
            mItems = new ArrayList<>(items);
        }
        return this;
    }

    @SafeVarargs
    public final BasePopupWindow4List<T> setListItems(@NonNull T... items) {
        mItems = new ArrayList<T>(Arrays.asList(items));
        return this;
    }

    // endregion

    // region List
    protected ListView mListView;
    protected BaseAdapterEx3<T> mInnerAdapter;

    @Override
    @NonNull
    protected View onCreateView(@NonNull LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.popup_window_list, null);
        mListView = view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // An adapter set through setListAdapter is used; otherwise a default InnerAdapter is
        // created once and stored in mInnerAdapter.
        mListView.setAdapter(mInnerAdapter != null ? mInnerAdapter : (mInnerAdapter = new InnerAdapter(mContext, getListItems())));
        mListView.setOnItemClickListener(new OnItemClickListenerEx<T>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, T t) {
                // The popup is dismissed before either callback runs; when both are set, the
                // listener runs first, then the runnable.
                dismiss();
                if (mOnItemClickListenerEx != null) {
                    mOnItemClickListenerEx.onItemClick(parent, view, position, id, t);
                }
                if (mOnItemClickRunnable != null) {
                    mOnItemClickRunnable.run(t);
                }
            }
        });
        return view;
    }

    @Override
    protected void onResume(PopupWindow popupWindow, View headerView) {
        // Runs on every show after onCreateView, so mInnerAdapter and mListView are already set.
        // Reattaching the adapter also makes one replaced through setListAdapter after the first
        // show take effect.
        mInnerAdapter.setOriginalItems(getListItems());
        mListView.setAdapter(mInnerAdapter);
    }

    protected class InnerAdapter extends BaseAdapterEx3<T> {
        public InnerAdapter(Context context, List<T> items) {
            super(context, R.layout.popup_window_list_item, items);
        }

        @Override
        public void convertView(@NonNull ViewHolder vh, @NonNull T item) {
            // CharSequence items are set as they are, which keeps any styling spans; any other
            // item shows its toString().
            if (item instanceof CharSequence) {
                vh.getTextView(android.R.id.text1).setText((CharSequence) item);
            } else {
                vh.getTextView(android.R.id.text1).setText(item.toString());
            }
        }
    }

    /**
     * Before the first show, onCreateView uses this adapter; after it, the adapter takes effect on
     * the next show through onResume.
     */
    public BasePopupWindow4List<T> setListAdapter(BaseAdapterEx3<T> adapter) {
        mInnerAdapter = adapter;
        return this;
    }
    // endregion


    protected Runnable1<T> mOnItemClickRunnable;
    protected OnItemClickListenerEx<T> mOnItemClickListenerEx;

    public BasePopupWindow4List<T> setOnItemClickListener(@Nullable OnItemClickListenerEx<T> onItemClickListenerEx) {
        mOnItemClickListenerEx = onItemClickListenerEx;
        return this;
    }

    public BasePopupWindow4List<T> setOnItemClickListener(@Nullable Runnable1<T> onItemClickRunnable) {
        mOnItemClickRunnable = onItemClickRunnable;
        return this;
    }
}
