// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): a RecyclerView adapter over a list, bound
// item by item through convert(), with an empty view, a footer and expand/collapse of AbstractExpandableItem
// trees flattened into the list.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public static final int EMPTY_VIEW = 0x00000555;
    public static final int FOOTER_VIEW = 0x00000333;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected int mLayoutResId;
    protected List<T> mData;

    private FrameLayout mEmptyLayout;
    private LinearLayout mFooterLayout;

    public BaseQuickAdapter(@LayoutRes int layoutResId, List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLayoutResId = layoutResId;
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    protected abstract void convert(K helper, T item);

    /** The list the adapter shows; changes made to it show after a notify. */
    @NonNull
    public List<T> getData() {
        return mData;
    }

    /** The item at a data position, or null outside the data. */
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    /** Shows this list, kept as the adapter's own list. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /** Replaces the items of the adapter's own list (the list instance is kept). */
    public void replaceData(@NonNull java.util.Collection<? extends T> data) {
        if (data != mData) {
            mData.clear();
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(@NonNull T data) {
        mData.add(data);
        notifyItemInserted(mData.size() - 1);
        compatibilityDataSizeChanged(1);
    }

    public void remove(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        compatibilityDataSizeChanged(0);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    /** When the list turns empty or stops being empty the empty view comes or goes: redraw all. */
    private void compatibilityDataSizeChanged(int size) {
        if (mData.size() == size && mEmptyLayout != null) {
            notifyDataSetChanged();
        }
    }

    /** Shown as the only row while the list is empty. */
    public void setEmptyView(View emptyView) {
        if (mEmptyLayout == null) {
            mEmptyLayout = new FrameLayout(emptyView.getContext());
            mEmptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mEmptyLayout.removeAllViews();
        ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
        if (lp != null) {
            mEmptyLayout.getLayoutParams().width = lp.width;
            mEmptyLayout.getLayoutParams().height = lp.height;
        }
        mEmptyLayout.addView(emptyView);
        if (mData.isEmpty()) {
            notifyDataSetChanged();
        }
    }

    /** Adds a view at the end of the footer row, which follows the data rows. */
    public int addFooterView(View footer) {
        if (mFooterLayout == null) {
            mFooterLayout = new LinearLayout(footer.getContext());
            mFooterLayout.setOrientation(LinearLayout.VERTICAL);
            mFooterLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mFooterLayout.addView(footer);
        if (mFooterLayout.getChildCount() == 1) {
            notifyItemInserted(mData.size());
        }
        return mFooterLayout.getChildCount() - 1;
    }

    public void removeFooterView(View footer) {
        if (getFooterLayoutCount() == 0) {
            return;
        }
        mFooterLayout.removeView(footer);
        if (mFooterLayout.getChildCount() == 0) {
            notifyItemRemoved(mData.size());
        }
    }

    public void removeAllFooterView() {
        if (getFooterLayoutCount() == 0) {
            return;
        }
        mFooterLayout.removeAllViews();
        notifyItemRemoved(mData.size());
    }

    public LinearLayout getFooterLayout() {
        return mFooterLayout;
    }

    /** 1 while the footer row holds a view, else 0. */
    public int getFooterLayoutCount() {
        return mFooterLayout == null || mFooterLayout.getChildCount() == 0 ? 0 : 1;
    }

    private boolean isEmptyViewShowing() {
        return mEmptyLayout != null && mEmptyLayout.getChildCount() > 0 && mData.isEmpty();
    }

    /** Whether an adapter position holds a data item (not the empty view or the footer). */
    public boolean isDataPosition(int position) {
        return !isEmptyViewShowing() && position >= 0 && position < mData.size();
    }

    @Override
    public int getItemCount() {
        if (isEmptyViewShowing()) {
            return 1;
        }
        return mData.size() + getFooterLayoutCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmptyViewShowing()) {
            return EMPTY_VIEW;
        }
        if (position < mData.size()) {
            return getDefItemViewType(position);
        }
        return FOOTER_VIEW;
    }

    protected int getDefItemViewType(int position) {
        return 0;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case EMPTY_VIEW:
                return (K) new BaseViewHolder(detach(mEmptyLayout));
            case FOOTER_VIEW:
                return (K) new BaseViewHolder(detach(mFooterLayout));
            default:
                return onCreateDefViewHolder(parent, viewType);
        }
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return (K) new BaseViewHolder(mLayoutInflater.inflate(mLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == EMPTY_VIEW || viewType == FOOTER_VIEW) {
            return;
        }
        convert(holder, getItem(position));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    // ---- expandable trees ----

    @SuppressWarnings("rawtypes")
    private AbstractExpandableItem getExpandableItem(int position) {
        T item = getItem(position);
        return item instanceof AbstractExpandableItem ? (AbstractExpandableItem) item : null;
    }

    /**
     * Position of the item's parent: the nearest expandable item above it with a lower level. A
     * level-0 item is its own parent. -1 when the item is not in the list or has no parent there.
     */
    @SuppressWarnings("rawtypes")
    public int getParentPosition(@NonNull T item) {
        int position = mData.indexOf(item);
        if (position == -1) {
            return -1;
        }
        int level = item instanceof AbstractExpandableItem ? ((AbstractExpandableItem) item).getLevel() : Integer.MAX_VALUE;
        if (level == 0) {
            return position;
        }
        for (int i = position - 1; i >= 0; i--) {
            T temp = mData.get(i);
            if (temp instanceof AbstractExpandableItem) {
                int tempLevel = ((AbstractExpandableItem) temp).getLevel();
                if (tempLevel >= 0 && tempLevel < level) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Expands the item at position if collapsed, inserting its sub items after it, and then every
     * expandable item below it. Items already expanded are left as they are. Returns the number
     * of rows inserted.
     */
    @SuppressWarnings("rawtypes")
    public int expandAll(int position, boolean animate, boolean notify) {
        AbstractExpandableItem expandable = getExpandableItem(position);
        if (expandable == null) {
            return 0;
        }
        if (!expandable.hasSubItem()) {
            expandable.setExpanded(true);
            if (notify) {
                notifyItemChanged(position);
            }
            return 0;
        }
        int count = expandOne(position);
        for (int i = position + 1; i <= position + count; i++) {
            count += expandOne(i);
        }
        notifyTreeChange(position, count, true, animate, notify);
        return count;
    }

    /** Removes every row below the item at position that descends from it, and marks it collapsed. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int collapse(int position, boolean animate, boolean notify) {
        AbstractExpandableItem expandable = getExpandableItem(position);
        if (expandable == null) {
            return 0;
        }
        Map<Object, Boolean> descendants = new IdentityHashMap<>();
        collectDescendants(expandable, descendants);
        int count = 0;
        while (position + 1 < mData.size() && descendants.containsKey(mData.get(position + 1))) {
            Object removed = mData.remove(position + 1);
            if (removed instanceof AbstractExpandableItem) {
                ((AbstractExpandableItem) removed).setExpanded(false);
            }
            count++;
        }
        expandable.setExpanded(false);
        notifyTreeChange(position, count, false, animate, notify);
        return count;
    }

    @SuppressWarnings("rawtypes")
    private static void collectDescendants(AbstractExpandableItem parent, Map<Object, Boolean> into) {
        List subItems = parent.getSubItems();
        if (subItems == null) {
            return;
        }
        for (Object sub : subItems) {
            if (into.put(sub, Boolean.TRUE) == null && sub instanceof AbstractExpandableItem) {
                collectDescendants((AbstractExpandableItem) sub, into);
            }
        }
    }

    /** Inserts the sub items of a collapsed item after it; returns how many. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private int expandOne(int position) {
        AbstractExpandableItem expandable = getExpandableItem(position);
        if (expandable == null || expandable.isExpanded()) {
            return 0;
        }
        expandable.setExpanded(true);
        if (!expandable.hasSubItem()) {
            return 0;
        }
        List<T> subItems = new ArrayList<T>(expandable.getSubItems());
        for (T sub : subItems) {
            // Just inserted, so none of its own sub items are in the list yet.
            if (sub instanceof AbstractExpandableItem) {
                ((AbstractExpandableItem) sub).setExpanded(false);
            }
        }
        mData.addAll(position + 1, subItems);
        return subItems.size();
    }

    private void notifyTreeChange(int position, int count, boolean inserted, boolean animate, boolean notify) {
        if (!notify) {
            return;
        }
        if (animate) {
            notifyItemChanged(position);
            if (inserted) {
                notifyItemRangeInserted(position + 1, count);
            } else {
                notifyItemRangeRemoved(position + 1, count);
            }
        } else {
            notifyDataSetChanged();
        }
    }

    // used by BaseItemDraggableAdapter
    void moveData(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }
}
