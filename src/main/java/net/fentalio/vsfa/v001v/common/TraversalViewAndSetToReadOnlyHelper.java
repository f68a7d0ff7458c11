/*
 * Puts a view tree into a read-only state by walking it recursively through invoke. Plain views
 * lose click handling, leaf text fields and buttons are disabled or hidden, and whitelisted ids
 * are skipped along with their subtrees. List-style containers are handled differently: their
 * current adapter is replaced by one of four wrapper adapters that forward calls to the original.
 * Whenever that adapter produces or binds an item view, the wrapper calls back into invoke on the
 * item, so rows created later are also made read-only. The callback lambdas carry the same
 * whitelist and custom action, and invoke checks for each wrapper type before wrapping, so running
 * it twice on one tree does not nest wrappers.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.HeterogeneousExpandableList;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.Runnable1;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.RecyclerListView;

public class TraversalViewAndSetToReadOnlyHelper {

    public static class ReadonlyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * The adapter being wrapped; it supplies all data, ids and views.
         */
        private final ExpandableListAdapter mAdapter;
        /**
         * Run on every group or child view that is a ViewGroup; invoke passes a lambda that runs
         * invoke again on that view.
         */
        private final Runnable1<ViewGroup> mViewGroupRunnable;

        public ReadonlyExpandableListAdapter(ExpandableListAdapter adapter, Runnable1<ViewGroup> viewGroupRunnable) {
            mAdapter = adapter;
            mViewGroupRunnable = viewGroupRunnable;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mAdapter.getChild(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return mAdapter.getChildId(groupPosition, childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The read-only pass runs after every call, not only when a new view is inflated, so a
            // recycled convertView is processed again after the wrapped adapter has bound new data
            // to it. A row that is not a ViewGroup is returned untouched.
            View childView = mAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (childView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) childView);
            }
            return childView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mAdapter.getChildrenCount(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mAdapter.getGroup(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mAdapter.getGroupCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mAdapter.getGroupId(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupView = mAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
            if (groupView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) groupView);
            }
            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return mAdapter.isChildSelectable(groupPosition, childPosition);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // HeterogeneousExpandableList is optional, so the view types are forwarded only when
            // the wrapped adapter provides them; otherwise the base class defaults apply (type 0
            // and a type count of 1). Matching the wrapped adapter's types keeps recycling from
            // handing a convertView of one layout to a row of another.
            if (mAdapter instanceof HeterogeneousExpandableList) {
                return ((HeterogeneousExpandableList) mAdapter).getChildType(groupPosition, childPosition);
            }
            return super.getChildType(groupPosition, childPosition);
        }

        @Override
        public int getChildTypeCount() {
            if (mAdapter instanceof HeterogeneousExpandableList) {
                return ((HeterogeneousExpandableList) mAdapter).getChildTypeCount();
            }
            return super.getChildTypeCount();
        }

        @Override
        public int getGroupType(int groupPosition) {
            if (mAdapter instanceof HeterogeneousExpandableList) {
                return ((HeterogeneousExpandableList) mAdapter).getGroupType(groupPosition);
            }
            return super.getGroupType(groupPosition);
        }

        @Override
        public int getGroupTypeCount() {
            if (mAdapter instanceof HeterogeneousExpandableList) {
                return ((HeterogeneousExpandableList) mAdapter).getGroupTypeCount();
            }
            return super.getGroupTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the wrapped adapter, so its change notifications reach
            // the view directly; the wrapper's own observable never gets observers.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Implements ListAdapter directly, so it serves both a ListView and a RecyclerListView, whose
     * list adapter is also a ListAdapter.
     */
    public static class ReadonlyListAdapter implements ListAdapter {

        private final ListAdapter mAdapter;
        private final Runnable1<ViewGroup> mViewGroupRunnable;

        public ReadonlyListAdapter(ListAdapter ListAdapter, Runnable1<ViewGroup> viewGroupRunnable) {
            mAdapter = ListAdapter;
            mViewGroupRunnable = viewGroupRunnable;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Nullable
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public CharSequence[] getAutofillOptions(){
            // Declared for API 26 and up, matching the platform method it forwards to.
            return mAdapter.getAutofillOptions();
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same pattern as the expandable wrapper: the wrapped adapter builds or rebinds the
            // row first, then the read-only pass runs on the row's children.
            View itemView = mAdapter.getView(position, convertView, parent);
            if (itemView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) itemView);
            }
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Extends the tree adapter type so NLevelRecyclerTreeView.setAdapter accepts it;
     * super(context) only builds base state, while data, filtering, expansion and sorting calls go
     * to mAdapter.
     */
    private static class ReadonlyNLevelTreeNodeAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter{

        private final NLevelRecyclerTreeView.NLevelTreeNodeAdapter mAdapter;
        private final Runnable1<ViewGroup> mViewGroupRunnable;

        public ReadonlyNLevelTreeNodeAdapter(Context context, NLevelRecyclerTreeView.NLevelTreeNodeAdapter nLevelTreeNodeAdapter, Runnable1<ViewGroup> viewGroupRunnable) {
            super(context);
            mAdapter = nLevelTreeNodeAdapter;
            mViewGroupRunnable = viewGroupRunnable;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public void collapseGroup(NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode, boolean i, boolean b) {
            mAdapter.collapseGroup(nLevelTreeNode, i, b);
        }

        @Override
        public void collapseGroup(NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
            mAdapter.collapseGroup(nLevelTreeNode);
        }

        @Override
        public CharSequence convertResultToStringEx(NLevelRecyclerTreeView.NLevelTreeNode resultValue) {
            return mAdapter.convertResultToStringEx(resultValue);
        }

        @Override
        public void convertView(@NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode filteredItem) {
            mAdapter.convertView(holder,filteredItem);
        }

        @Override
        public void convertView(BaseAdapterEx3.ViewHolder holder, NLevelRecyclerTreeView.NLevelTreeNode item, int position) {
            // The holder's view is processed after the wrapped adapter has bound the node, so
            // anything the bind enables is switched off again.
            mAdapter.convertView(holder, item, position);
            if(holder.convertView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) holder.convertView);
            }
        }

        @Override
        public void expandGroup(NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
            mAdapter.expandGroup(nLevelTreeNode);
        }

        @Override
        public void expandGroup(NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode, boolean i, boolean b) {
            mAdapter.expandGroup(nLevelTreeNode,i ,b);
        }

        @Override
        public void filter(Object... filterParameters) {
            mAdapter.filter(filterParameters);
        }

        @Override
        public void filter(CharSequence constraint, Filter.FilterListener listener) {
            mAdapter.filter(constraint, listener);
        }

        @Override
        public void filter(CharSequence constraint) {
            mAdapter.filter(constraint);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            // Drop-down rows get the same read-only pass as regular rows.
            View itemView = mAdapter.getDropDownView(i, view, viewGroup);
            if (itemView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) itemView);
            }
            return itemView;
        }

        @NonNull
        @Override
        public List<NLevelRecyclerTreeView.NLevelTreeNode> getExpandedNodeList() {
            return mAdapter.getExpandedNodeList();
        }

        @Nullable
        @Override
        public Object getExtraData() {
            return mAdapter.getExtraData();
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return mAdapter.getFilter();
        }

        @Nullable
        @Override
        public NLevelRecyclerTreeView.NLevelTreeNode getItem(int i) {
            return mAdapter.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return mAdapter.getItemId(i);
        }

        @Override
        public int getItemViewType(int i) {
            return mAdapter.getItemViewType(i);
        }

        @Nullable
        @Override
        public List<NLevelRecyclerTreeView.NLevelTreeNode> getItems() {
            return mAdapter.getItems();
        }

        @Override
        public void setItems(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> items) {
            mAdapter.setItems(items);
        }

        @Nullable
        @Override
        public List<NLevelRecyclerTreeView.NLevelTreeNode> getOriginaItems() {
            return mAdapter.getOriginaItems();
        }

        @Override
        public View getView(int position, @NonNull View convertView, ViewGroup parent, @NonNull NLevelRecyclerTreeView.NLevelTreeNode node){
            return mAdapter.getView(position, convertView, parent, node);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows built through this three-argument getView are processed like the rows bound
            // through convertView.
            View itemView = mAdapter.getView(i, view, viewGroup);
            if (itemView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) itemView);
            }
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode node) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void onFilterComplete(int count) {
            mAdapter.onFilterComplete(count);
        }

        @Override
        protected List<NLevelRecyclerTreeView.NLevelTreeNode> performFiltering(@NonNull List<NLevelRecyclerTreeView.NLevelTreeNode> list, CharSequence filterText, Object... filterParameters) {
            return super.performFiltering(list, filterText, filterParameters);
        }

        @Override
        public void refilter() {
            mAdapter.refilter();
        }

        @Override
        public void refresh() {
            mAdapter.refresh();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void setFilterListener(@Nullable Filter.FilterListener filterListener) {
            mAdapter.setFilterListener(filterListener);
        }

        @Override
        public void setOnTreeNodeCollapseListener(NLevelRecyclerTreeView.OnTreeNodeCollapseListener onTreeNodeCollapseListener) {
            mAdapter.setOnTreeNodeCollapseListener(onTreeNodeCollapseListener);
        }

        @Override
        public void setOnTreeNodeExpandListener(NLevelRecyclerTreeView.OnTreeNodeExpandListener onTreeNodeExpandListener) {
            mAdapter.setOnTreeNodeExpandListener(onTreeNodeExpandListener);
        }

        @Override
        public void setOriginalItems(@Nullable List<NLevelRecyclerTreeView.NLevelTreeNode> originalItems) {
            mAdapter.setOriginalItems(originalItems);
        }

        @Override
        public void sortByName() {
            mAdapter.sortByName();
        }

        @Override
        public void sortByTimestamp() {
            mAdapter.sortByTimestamp();
        }

        @Override
        public void unregisterDataSetObserver(@NonNull DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Uses raw RecyclerView types, so it can wrap an adapter with any ViewHolder subclass.
     */
    public static class ReadonlyRecyclerViewAdapter extends RecyclerView.Adapter {

        private final RecyclerView.Adapter mAdapter;
        private final Runnable1<ViewGroup> mViewGroupRunnable;

        public ReadonlyRecyclerViewAdapter(RecyclerView.Adapter recyclerAdapter, Runnable1<ViewGroup> viewGroupRunnable) {
            mAdapter = recyclerAdapter;
            mViewGroupRunnable = viewGroupRunnable;
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            mAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
            // RecyclerView binds rows through this payload version, so the read-only pass is
            // placed here; it runs on holder.itemView after the wrapped adapter has bound the row.
            mAdapter.onBindViewHolder(holder, position, payloads);
            if (holder.itemView instanceof ViewGroup) {
                mViewGroupRunnable.run((ViewGroup) holder.itemView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            mAdapter.onBindViewHolder(holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Creation is delegated unchanged; the read-only pass happens at bind time, when the
            // row holds its data and listeners.
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            mAdapter.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
            return mAdapter.onFailedToRecycleView(holder);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            mAdapter.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            mAdapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            mAdapter.onViewRecycled(holder);
        }

        @Override
        public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
            // Observers go to the wrapped adapter, so its notify calls reach the RecyclerView
            // without passing through the wrapper.
            mAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void setHasStableIds(boolean hasStableIds) {
            mAdapter.setHasStableIds(hasStableIds);
        }

        @Override
        public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }
    }


    /**
     * Walks the direct children of parent and recurses into nested ViewGroups. A null parent is a
     * no-op. A child whose id is in ViewIdWhiteList is skipped along with its whole subtree; the
     * int id is boxed, so list equality works on the value. customerViewActionRunable may be null;
     * when set, it runs for each processed child that is not a list container.
     */
    public static void invoke(@Nullable ViewGroup parent, @Nullable List<Integer> ViewIdWhiteList,@Nullable Runnable1<View> customerViewActionRunable) {
        if(parent == null){
            return;
        }
        // The child count is read again on each pass; the loop does not add or remove children.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (child == null
                    || (ViewIdWhiteList != null && ViewIdWhiteList.contains(child.getId()))) {
                continue;
            }
            // ExpandableListView is a ListView subclass, so it must be tested first.
            // ExpandableListView rejects setAdapter(ListAdapter), so the list branch would fail on
            // it.
            if (child instanceof ExpandableListView) {
                ExpandableListView expandableListView = (ExpandableListView) child;
                ExpandableListAdapter adapter = expandableListView.getExpandableListAdapter();
                // A view with no adapter yet is left alone, and invoke must be run again once an
                // adapter is set. An adapter that is already a wrapper is not wrapped again, which
                // would run the pass twice per row. The list container itself is never made
                // unclickable, and the custom action is not run on it.
                if ((adapter == null) || (adapter instanceof ReadonlyExpandableListAdapter)) {
                    continue;
                }
                // The lambda captures the same whitelist and action, so rows created later follow
                // the same rules as the rest of the tree.
                expandableListView.setAdapter(new ReadonlyExpandableListAdapter(adapter, viewGroup -> invoke(viewGroup, ViewIdWhiteList, customerViewActionRunable)));
            }else if (child instanceof ListView) {
                ListView listView = (ListView) child;
                ListAdapter adapter = listView.getAdapter();
                if ((adapter == null) || (adapter instanceof ReadonlyListAdapter)) {
                    continue;
                }
                listView.setAdapter(new ReadonlyListAdapter(adapter, viewGroup -> invoke(viewGroup, ViewIdWhiteList, customerViewActionRunable)));
            }else if (child instanceof RecyclerView) {
                if(child instanceof NLevelRecyclerTreeView){
                    NLevelRecyclerTreeView mNewRecyclerTreeView = (NLevelRecyclerTreeView) child;
                    // The cast assumes the tree view's list adapter is a NLevelTreeNodeAdapter;
                    // any other type throws ClassCastException.
                    NLevelRecyclerTreeView.NLevelTreeNodeAdapter nLevelTreeNodeAdapter = (NLevelRecyclerTreeView.NLevelTreeNodeAdapter) mNewRecyclerTreeView.getListAdapter();
                    if ((nLevelTreeNodeAdapter == null) || (nLevelTreeNodeAdapter instanceof ReadonlyNLevelTreeNodeAdapter)) {
                        continue;
                    }
                    // The child's own context is used to build the base part of the wrapper.
                    mNewRecyclerTreeView.setAdapter(new ReadonlyNLevelTreeNodeAdapter(child.getContext(), nLevelTreeNodeAdapter, viewGroup -> invoke(viewGroup, ViewIdWhiteList, customerViewActionRunable)));
                }else if(child instanceof RecyclerListView) {
                    RecyclerListView mClientListView = (RecyclerListView) child;
                    ListAdapter adapter = mClientListView.getListAdapter();
                    if ((adapter == null) || (adapter instanceof  ReadonlyListAdapter)) {
                        continue;
                    }
                    // RecyclerListView exposes a ListAdapter, so the same ListView wrapper is
                    // reused.
                    mClientListView.setAdapter(new ReadonlyListAdapter(adapter, viewGroup -> invoke(viewGroup, ViewIdWhiteList, customerViewActionRunable)));
                }else {
                    // Any other RecyclerView gets the generic adapter wrapper.
                    RecyclerView recyclerView = (RecyclerView) child;
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if ((recyclerAdapter == null) || (recyclerAdapter instanceof ReadonlyRecyclerViewAdapter)) {
                        continue;
                    }
                    recyclerView.setAdapter(new ReadonlyRecyclerViewAdapter(recyclerAdapter, viewGroup -> invoke(viewGroup, ViewIdWhiteList, customerViewActionRunable)));
                }
            }else {
                // Removing the listener alone is not enough: setOnClickListener makes the view
                // clickable. setClickable(false) therefore has to come after it.
                if (child.hasOnClickListeners()) {
                    child.setOnClickListener(null);
                }
                child.setClickable(false);
                // The view is hidden with INVISIBLE rather than GONE, so it keeps its layout space
                // and its siblings do not shift. This applies to ViewGroups as well as leaves.
                if (child.getId() == R.id.imgDelete) {
                    child.setVisibility(View.INVISIBLE);
                }
                // ViewGroups are only recursed into; the widget-specific changes below apply only
                // to leaf views.
                if (child instanceof ViewGroup) {
                    invoke((ViewGroup) child, ViewIdWhiteList, customerViewActionRunable);
                } else {
                    if (child instanceof TextView) {
                        // TextView also covers EditText and Button, so those lose their hint as
                        // well.
                        TextView textView = (TextView) child;
                        textView.setHint(null);
                        // getCompoundDrawables returns [left, top, right, bottom], so index 2 is
                        // the right drawable. For example, {a, null, b, null} becomes {a, null,
                        // null, null}, and the other drawables keep their bounds.
                        Drawable[] compoundDrawables = textView.getCompoundDrawables();
                        if (compoundDrawables[2] != null) {
                            textView.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3]);
                        }
                    }
                    // Disabling the field and turning off both kinds of focusability stops the
                    // field from taking input. clearFocus drops any focus it already holds.
                    if (child instanceof EditText) {
                        child.setEnabled(false);
                        child.setFocusable(false);
                        child.setFocusableInTouchMode(false);
                        child.clearFocus();
                    }
                    // CompoundButton is a Button subclass, so it is tested first. Check boxes and
                    // switches stay visible but disabled, with no change listener. Plain buttons
                    // are disabled and hidden.
                    if (child instanceof CompoundButton) {
                        ((CompoundButton) child).setEnabled(false);
                        ((CompoundButton) child).setOnCheckedChangeListener(null);
                    } else if (child instanceof Button) {
                        child.setEnabled(false);
                        child.setOnClickListener(null);
                        child.setVisibility(View.INVISIBLE);
                    }
                }
                // The custom action runs last for each child, after the built-in changes and, for
                // a ViewGroup, after its whole subtree. It therefore sees the final state and can
                // override it.
                if(customerViewActionRunable != null) {
                    customerViewActionRunable.run(child);
                }
            }
        }
    }
}
