/*
 * Shows a tree of items as a horizontal row of list columns inside a popup, one ListView per tree
 * level, so expanding a node fills the column to its right. The caller gives the root list plus an
 * OnGetNodeInfoListener that supplies each node's label, level and children; the level picks the
 * column, and resizeListView hides every column deeper than the one in focus. onCreateView must
 * run before onResume, because the column container and scroll view come from the inflated layout.
 * Picking a leaf, or any row in Normal mode, dismisses the popup and passes the node to the
 * OnTreeNodeClickListener; in LeafNodeOnly mode a row with children toggles its child column
 * instead.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.R;

/**
 * 弹出窗口,无限级树,亦是下拉框
 */
public class BasePopupWindow4Tree<T> extends BasePopupWindow4List<T> {
    /**
     * Holds the column ListViews; a column is looked up by child index equal to a node level, and
     * new columns are appended at the end.
     */
    private LinearLayout mLinearLayout;
    /**
     * Wraps the columns; after each resize it is scrolled to its right edge so the deepest visible
     * column is in view.
     */
    private HorizontalScrollView mScrollView;

    /**
     * Normal lets a tap on any row select it; LeafNodeOnly turns a tap on a row with children into
     * expand or collapse.
     */
    private ClickMode mClickMode = ClickMode.Normal;
    private OnTreeNodeClickListener<T> mOnItemClickListener;
    private final OnGetNodeInfoListener<T> mGetNodeInfoListener;
    /**
     * Read by convertView on every bind, so a change shows once rows are rebound.
     */
    private boolean mListItemSingleLine = true;

    @SuppressWarnings("unused")
    public enum ClickMode{
        Normal,
        LeafNodeOnly
    }

    @SuppressWarnings("unused")
    public boolean isListItemSingleLine() {
        return mListItemSingleLine;
    }

    @SuppressWarnings("unused")
    public void setListItemSingleLine(boolean listItemSingleLine) {
        mListItemSingleLine = listItemSingleLine;
    }

    /**
     * The items go into the base class field mItems.
     */
    public BasePopupWindow4Tree(@NonNull Context context, @NonNull List<T> items, @NonNull OnGetNodeInfoListener<T> getNodeInfoListener) {
        super(context);
        this.mItems = items;
        mGetNodeInfoListener = getNodeInfoListener;
    }

    @Override
    @NonNull
    protected View onCreateView(@NonNull LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.popup_window_tree, null);
        mLinearLayout = contentView.findViewById(R.id.container);
        mScrollView = contentView.findViewById(R.id.horizontalScrollView1);
        return contentView;
    }

    @Override
    protected void onResume(PopupWindow popupWindow, View anchorView) {
        showAsDropDown_preInit_initListView(getListItems());
    }

    /**
     * Shows columns 0 to level and hides the rest. Widths: level 0 fills the screen, level 1 gives
     * each column half, deeper levels give each column (screen minus 48dp) / 2. For example, if
     * 48dp is 144px on a 1080px screen, each column is 468px, so three columns span 1404px and
     * need the horizontal scroll.
     */
    private void resizeListView(int level){
        int width;
        switch (level){
            case 0:
                width = ScreenUtils.getWidthPixels();
                break;
            case 1:
                width = ScreenUtils.getWidthPixels()/2;
                break;
            default:
                width = (ScreenUtils.getWidthPixels() - Utils.dip2px(mContext,48))/2;
                break;
        }
        for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
            View viewGroup = mLinearLayout.getChildAt(i);
            if(i<=level) {
                // A height of -1 is MATCH_PARENT.
                viewGroup.setLayoutParams(new LinearLayout.LayoutParams(width, -1));
                // Even columns are opaque white and odd columns are black at alpha 10 of 255, a
                // faint gray, so adjacent levels stand apart.
                if(i%2==0){
                    viewGroup.setBackgroundResource(android.R.color.white);
                    viewGroup.getBackground().setAlpha(255);
                    }else{
                    viewGroup.setBackgroundResource(android.R.color.black);
                    viewGroup.getBackground().setAlpha(10);
                }
                viewGroup.setVisibility(View.VISIBLE);
            }else{
                // GONE rather than removeView keeps deeper ListViews and their adapters for reuse
                // by later expansions.
                viewGroup.setVisibility(View.GONE);
            }
        }
        // The scroll waits until the scroll view has its size, because fullScroll before layout
        // would use the old content width.
        ViewUtils.runOnSizeReady(mScrollView, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                return true;
            }
        });
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setClickMode(ClickMode clickMode) {
        mClickMode = clickMode;
    }

    @SuppressWarnings("unused")
    public void setOnTreeNodeClickListener(OnTreeNodeClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnTreeNodeClickListener<T> {
        void onTreeNodeClick(final T item);
    }

    public interface OnGetNodeInfoListener<T> {
        CharSequence getNodeDisplayName(@NonNull final T item);
        int getNodeLevel(@NonNull final T item);
        @Nullable
        List<T> getNodeChilds(@NonNull final T item);
    }

    private void showAsDropDown_preInit_initListView(@Nullable List<T> itemList) {
        // Null or empty lists leave all columns and widths untouched.
        if(itemList == null || itemList.size() == 0)
            return;
        // The first item's level decides the column for the whole list, so every item in one list
        // is treated as one level.
        final int level = mGetNodeInfoListener.getNodeLevel(itemList.get(0));
        // getChildAt returns null when no column exists yet at this index, which triggers
        // creation.
        ListView lvTree = (ListView) mLinearLayout.getChildAt(level);
        if(lvTree == null) {
            lvTree = new ListView(mContext);
            lvTree.setAdapter(new InnerAdapter(mContext, itemList));
            lvTree.setOnItemClickListener(new OnItemClickListenerEx<T>() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, T item) {
                    List<T> childs = mGetNodeInfoListener.getNodeChilds(item);
                    // Leaf nodes always end the pick in either mode.
                    if(childs == null || childs.size() == 0){
                        ((InnerAdapter) parent.getAdapter()).resetCurrentExpandedState();
                        resizeListView(mGetNodeInfoListener.getNodeLevel(item));
                        mPopupWindow.dismiss();
                        if(mOnItemClickListener == null){
                            return;
                        }
                        mOnItemClickListener.onTreeNodeClick(item);
                        return;
                    }

                    // Only LeafNodeOnly has a case; other modes do nothing on a tap of a row with
                    // children.
                    if(mClickMode!=ClickMode.Normal) {
                        switch (mClickMode){
                            case LeafNodeOnly:
                                InnerAdapter adapter = (InnerAdapter) parent.getAdapter();
                                adapter.changeCurrentExpandedState(item);
                            break;
                        }
                    }else{
                        ((InnerAdapter) parent.getAdapter()).resetCurrentExpandedState();
                        resizeListView(mGetNodeInfoListener.getNodeLevel(item));
                        mPopupWindow.dismiss();
                        if(mOnItemClickListener == null){
                            return;
                        }
                        mOnItemClickListener.onTreeNodeClick(item);
                    }
                }
            });
            mLinearLayout.addView(lvTree);
        } else {
            // A reused column gets the new items; InnerAdapter's setOriginalItems also clears its
            // expanded row.
            BaseAdapterEx adapter = (BaseAdapterEx) lvTree.getAdapter();
            adapter.setOriginalItems(itemList);
            adapter.refresh();
        }

        resizeListView(level);
    }

    /**
     * Binds one row per node with a name and an expand button, and remembers which row in this
     * column is expanded.
     */
    class InnerAdapter extends BaseAdapterEx3<T> implements View.OnClickListener
    {
        public InnerAdapter(Context ctx, List<T> items) {
            super(ctx, R.layout.popup_window_tree_item, items);
        }

        /**
         * Compared by reference, so only the same object counts as the expanded row.
         */
        private T mSelectedItem;
        public void changeCurrentExpandedState(T item ){
            // A second tap on the expanded node collapses it by shrinking to the node's own level,
            // hiding its child column.
            if(mSelectedItem == item) {
                resizeListView(mGetNodeInfoListener.getNodeLevel(item));
                mSelectedItem = null;
            }else {
                // Fills the column matching the first child's level and makes that column the
                // deepest one shown.
                showAsDropDown_preInit_initListView(mGetNodeInfoListener.getNodeChilds(item));
                mSelectedItem = item;
            }
            refresh();
        }

        public void resetCurrentExpandedState(){
            mSelectedItem = null;
            refresh();
        }

        @Override
        public void setOriginalItems(List<T> originalItems) {
            mSelectedItem = null;
            super.setOriginalItems(originalItems);
        }

        @Override
        public void convertView(ViewHolder vh, @NonNull T item) {
            vh.getTextView(R.id.txvName).setSingleLine(isListItemSingleLine());
            vh.getTextView(R.id.txvName).setText(mGetNodeInfoListener.getNodeDisplayName(item));
            final ImageView btnShowChilds = (ImageView) vh.getView(R.id.btnShowChilds);
            btnShowChilds.setTag(item);
            List<T> childs = mGetNodeInfoListener.getNodeChilds(item);
            // Rows without children hide the divider and expand button, so only parents can be
            // expanded from the button.
            if(childs == null || childs.size()==0){
                vh.getView(R.id.diliver).setVisibility(View.GONE);
                btnShowChilds.setVisibility(View.GONE);
                return;
            }
            vh.getView(R.id.diliver).setVisibility(View.VISIBLE);
            btnShowChilds.setVisibility(View.VISIBLE);
            // Rebound on every bind because list rows are recycled; the wrapper calls back into
            // this adapter's onClick.
            btnShowChilds.setOnClickListener(new OnNoRepeatClickListener(this));
            if(item == mSelectedItem) {
                // The expanded button takes the stripe color of the child column at level + 1: an
                // odd-level node's children sit in an even, white column.
                if(mGetNodeInfoListener.getNodeLevel(item)%2!=0){
                    btnShowChilds.setBackgroundResource(android.R.color.white);
                    btnShowChilds.getBackground().setAlpha(255);
                }else{
                    btnShowChilds.setBackgroundResource(android.R.color.black);
                    btnShowChilds.getBackground().setAlpha(10);
                }
            }else{
                // Cleared because a recycled row may still carry the highlight from an earlier
                // item.
                btnShowChilds.setBackground(null);
            }
        }

        @Override
        public void onClick(View v) {
            //noinspection unchecked
            changeCurrentExpandedState((T) v.getTag());
        }
    }
}
