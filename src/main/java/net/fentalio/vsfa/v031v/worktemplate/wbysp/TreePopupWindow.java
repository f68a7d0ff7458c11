/*
 * Shows tree nodes in a popup as side-by-side ListView columns inside a horizontal scroll view,
 * with one column per tree level. showAsDropDown builds the popup once and adds the root column. A
 * click either ends the selection or, for a node with children in LeafNodeOnly mode or through its
 * arrow button, fills the column one level deeper via the adapter. After each change,
 * resizeListView sets the widths and shading of the columns, hides those deeper than the current
 * level and scrolls right. A column is looked up by the level of its first item and appended when
 * none exists there, so the column index matches the level only when levels run 0, 1, 2 without
 * gaps.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class TreePopupWindow<T extends ITreeNode> {
    /**
     * Either the size given to the constructor or the default display's pixel size; resizeListView
     * derives column widths from the width.
     */
    private final int mDisplayHeight;
    private final int mDisplayWidth;
    private final List<T> mItems;
    /**
     * Normal ends the selection on any row click; LeafNodeOnly makes a row click on a node with
     * children expand it instead.
     */
    private ClickMode mClickMode = ClickMode.Normal;
    private final Context mContext;
    private PopupWindow.OnDismissListener mOnDismissListener;
    /**
     * The layout, scroll view and popup stay null until the first showAsDropDown, and addListView
     * and resizeListView depend on them.
     */
    private LinearLayout mLinearLayout;
    private PopupWindow mPopupWindow;
    private View mPopupWindowAnchorView;
    private HorizontalScrollView mScrollView;
    private OnTreeNodeClickListener<T> mOnItemClickListener;

    /**
     * @param items         要显示的树形数据,数据层级从数组1,数组2,数组3......
     */
    public TreePopupWindow(Context context, List<T> items) {
        this(context, items, -1, -1);
    }

    /**
     * @param items         要显示的树形数据,数据层级从数组1,数组2,数组3......
     * @param displayWidth  popupWindow显示的宽度
     * @param displayHeight popupWindow显示的高度
     */
    public TreePopupWindow(Context context, List<T> items, int displayWidth, int displayHeight) {
        mContext = context;
        this.mItems = items;
        // If either dimension is not positive, both come from the display, so (300, 0) gives the
        // full screen size rather than a width of 300.
        if (displayWidth <= 0 || displayHeight <= 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            mDisplayWidth = displayMetrics.widthPixels;
            mDisplayHeight = displayMetrics.heightPixels;
        } else {
            mDisplayWidth = displayWidth;
            mDisplayHeight = displayHeight;
        }
    }

    /**
     * 给LinearLayout中添加一个listView
     */
    private void addListView(List<T> items) {
        // A null or empty list adds no column and skips the resize, so the visible columns stay as
        // they were.
        if (items == null || items.size() == 0) {
            return;
        }
        //当前要添加的列表项的层级
        int currentLevel = items.get(0).getLevel();
        // getChildAt returns null for an index past the last child, which is the case that appends
        // a new column.
        ListView listView = (ListView) mLinearLayout.getChildAt(currentLevel);
        if (listView == null) {
            listView = new ListView(mContext);
            InnerAdapter adapter = new InnerAdapter(mContext, R.layout.tree_popup_window_list_item, items);
            listView.setAdapter(adapter);
            //给ListView添加Item点击监听
            listView.setOnItemClickListener(new OnItemClickListenerEx<T>() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id, T item) {
                    // A leaf, or any node in Normal mode, clears this column's highlight and hides
                    // the deeper columns. The popup is dismissed before the listener is told, and
                    // a missing listener is skipped.
                    if (item.getChilds() == null || item.getChilds().size() == 0 || mClickMode == ClickMode.Normal) {
                        InnerAdapter adapter = (InnerAdapter) parent.getAdapter();
                        adapter.resetCurrentExpandedState();
                        resizeListView(item.getLevel());
                        mPopupWindow.dismiss();
                        if (mOnItemClickListener == null) {
                            return;
                        }
                        mOnItemClickListener.onTreeNodeClick(item);
                    } else if (mClickMode == ClickMode.LeafNodeOnly) {
                        InnerAdapter adapter = (InnerAdapter) parent.getAdapter();
                        adapter.changeCurrentExpandedState(item);
                    }

                }
            });
            mLinearLayout.addView(listView);
        } else {
            @SuppressWarnings({"unchecked"})
            BaseAdapterEx<T> adapter = (BaseAdapterEx<T>) listView.getAdapter();
            //复用已有的列表,只替换其数据
            adapter.setOriginalItems(items);
            adapter.refresh();
        }
        // The current level and every shallower column stay visible, and any deeper column left
        // over from an earlier branch is hidden.
        resizeListView(currentLevel);
    }

    @SuppressLint("NewApi")
    private void addListener() {
        // The listener removes itself on the first layout change, then scrolls fully right so the
        // newest column is in view. Each resize registers a fresh one.
        mLinearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                mLinearLayout.removeOnLayoutChangeListener(this);
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * 返回popupWindow显示的锚点view
     */
    public View getPopupWindowAnchorView() {
        return mPopupWindowAnchorView;
    }

    /**
     * 调整列表的宽度
     *
     * @param level 当前选中的层级
     */
    private void resizeListView(int level) {
        // All visible columns share one width. A 1080px display and 48dp converting to 144px give
        // 1080 at level 0, 540 at level 1, and (1080−144)/2 = 468 from level 2 on. Three or more
        // columns then exceed the screen and must be scrolled to.
        int width;
        switch (level) {
            case 0:
                width = mDisplayWidth;
                break;
            case 1:
                width = mDisplayWidth / 2;
                break;
            default:
                width = (mDisplayWidth - Utils.dip2px(mContext, 48.0F)) / 2;
                break;
        }
        for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
            View listView = mLinearLayout.getChildAt(i);
            if (i <= level) {
                android.widget.LinearLayout.LayoutParams listViewLayoutParams = new android.widget.LinearLayout.LayoutParams(width, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
                listView.setLayoutParams(listViewLayoutParams);
                // Odd-index columns are opaque white and even-index ones black at alpha 10 of 255,
                // a faint grey.
                if (i % 2 != 0) {
                    listView.setBackgroundResource(android.R.color.white);
                    listView.getBackground().setAlpha(255);
                } else {
                    listView.setBackgroundResource(android.R.color.black);
                    listView.getBackground().setAlpha(10);
                }
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
        }
        // addOnLayoutChangeListener only exists from Honeycomb on, so older versions scroll after
        // a fixed 100ms delay instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        } else {
            addListener();
        }
    }

    /**
     * 设置弹出窗口的点击模式
     */
    public void setClickMode(ClickMode clickMode) {
        this.mClickMode = clickMode;
    }

    /**
     * 设置弹出窗口消失的回调函数
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.mOnDismissListener = listener;
        // Applied at once if the popup exists; otherwise it is stored and set when showAsDropDown
        // creates the popup.
        if (mPopupWindow != null) {
            mPopupWindow.setOnDismissListener(listener);
        }
    }

    /**
     * 设置列表单击事件
     *
     * @param listener 列表单击事件
     */
    public void setOnTreeNodeClickListener(OnTreeNodeClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public void showAsDropDown(final View anchor) {
        // With nothing to show, a toast appears, no popup opens and the anchor is not recorded.
        if (mItems == null || mItems.size() == 0) {
            Toast.makeText(mContext, "待显示内容为空", Toast.LENGTH_LONG).show();
            return;
        }
        mPopupWindowAnchorView = anchor;
        // The popup and its root column are built only once; later calls reopen it with the
        // columns as they were last left.
        if (mPopupWindow == null) {
            // 初始化菜单布局
            View popupWindowRoot = LayoutInflater.from(mContext).inflate(R.layout.tree_popup_window, null);
            mLinearLayout = (LinearLayout) popupWindowRoot.findViewById(R.id.container);
            mScrollView = (HorizontalScrollView) popupWindowRoot.findViewById(R.id.horizontalScrollView1);
            // 初始化弹出式窗口
            mPopupWindow = new PopupWindow(popupWindowRoot);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setOnDismissListener(mOnDismissListener);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.windows_bg_color, null));
            } else {
                mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.windows_bg_color));
            }
            addListView(mItems);
        }
        // The height is the space the anchor leaves available, measured before showing.
        mPopupWindow.setHeight(mPopupWindow.getMaxAvailableHeight(anchor));
        mPopupWindow.showAsDropDown(anchor);
        //延迟后若可用高度有变化则重新调整窗口高度
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int maxAvailableHeight = mPopupWindow.getMaxAvailableHeight(anchor);
                if (mPopupWindow.getHeight() != maxAvailableHeight) {
                    mPopupWindow.update(android.view.ViewGroup.LayoutParams.MATCH_PARENT, maxAvailableHeight);
                }
            }
        }, 500);
    }

    /**
     * 树形内容适配器
     *
     */
    class InnerAdapter extends BaseAdapterEx3<T> implements android.view.View.OnClickListener {
        /**
         * The node whose children are shown in the next column, compared by reference; it is
         * highlighted in convertView.
         */
        private T mSelectedItem;

        public InnerAdapter(Context context, int itemLayoutId, List<T> listData) {
            super(context, itemLayoutId, listData);
        }
        /**
         * 改变弹出列表的状态和屏幕显示
         */
        @SuppressWarnings({"unchecked"})
        public void changeCurrentExpandedState(T item) {
            if (mSelectedItem == item) {//如果选中点再次点击,收缩列表，去除背景色
                resizeListView(item.getLevel());
                mSelectedItem = null;
            } else {//在下方添加新的列表
                // A different node refills the existing child column, so only one branch per level
                // is open at a time.
                addListView(item.getChilds());
                mSelectedItem = item;
            }
            // Redraws the rows so the highlight follows mSelectedItem.
            refresh();
        }

        @SuppressLint("NewApi")
        @Override
        public void convertView(BaseAdapterEx3.ViewHolder vh, T item) {
            vh.getTextView(R.id.txvName).setText(item.getName());
            ImageView btnShowChilds = (ImageView) vh.getView(R.id.btnShowChilds);
            // The tag carries the node to onClick. The arrow button expands its node in either
            // ClickMode.
            btnShowChilds.setTag(item);
            boolean hasChilds = item.getChilds() != null && item.getChilds().size() != 0;
            if (hasChilds) {
                vh.getView(R.id.diliver).setVisibility(View.VISIBLE);
                btnShowChilds.setVisibility(View.VISIBLE);
                btnShowChilds.setOnClickListener(this);
                if (item == mSelectedItem) {//选中,加背景选中的颜色
                    // The highlight uses the node's level parity so that it matches its child
                    // column. A node at level 0 shows white, like the white odd-index column 1
                    // that holds its children.
                    if ((item.getLevel() % 2) == 0) {
                        btnShowChilds.setBackgroundResource(android.R.color.white);
                        btnShowChilds.getBackground().setAlpha(255);
                    } else {
                        btnShowChilds.setBackgroundResource(android.R.color.black);
                        btnShowChilds.getBackground().setAlpha(10);
                    }
                } else {//没有选中，去掉背景色
                    // setBackground only exists from Jelly Bean on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        btnShowChilds.setBackgroundDrawable(null);
                    } else {
                        btnShowChilds.setBackground(null);
                    }
                }
            } else {
                vh.getView(R.id.diliver).setVisibility(View.GONE);
                btnShowChilds.setVisibility(View.GONE);
            }
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public void onClick(View v) {
            changeCurrentExpandedState((T) v.getTag());
        }

        /**
         * This is called before dismissing, so the column shows no highlight when the popup opens
         * again.
         */
        public void resetCurrentExpandedState() {
            mSelectedItem = null;
            refresh();
        }

        @Override
        public void setOriginalItems(List<T> originalItems) {
            // A reused column gets new data, so the old selection would point at a node that is no
            // longer listed.
            mSelectedItem = null;
            super.setOriginalItems(originalItems);
        }

    }

    /**
     * 树形内容ListView的单击事件
     */
    public interface OnTreeNodeClickListener<T> {
        void onTreeNodeClick(T item);
    }

    public enum ClickMode {
        Normal,
        LeafNodeOnly,
    }
}
