/*
 * Lets a ListAdapter drive a RecyclerView that behaves like a ListView. setAdapter wraps the
 * ListAdapter in a RecyclerView.Adapter and registers a DataSetObserver on it. That observer
 * refreshes the wrapper and the empty-view state whenever the ListAdapter reports a change. Row
 * clicks and scroll events are turned into the ListView listener forms. A divider decoration is
 * added at construction time, and the layout manager must stay a LinearLayoutManager.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 本类的作用是模拟ListView,支持滚动到指定位置,设置空View,设置点击事件等等ListView特有功能;<br>
 * 此类内部为了模拟ListView,强制使用LinearLayoutManager;<br>
 * 优点:可以使用同一个Adapter适配 RecyclerView 和 ListView 两种情况
 */
public class RecyclerListView extends RecyclerViewEx {
    /**
     * This is the caller's adapter. getAdapter() returns the wrapper built around it instead.
     */
    @Nullable
    protected ListAdapter mListAdapter;
    protected View mEmptyView;
    protected AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Kept so it can be unregistered from the old adapter when setAdapter is called again.
     */
    private DataSetObserver mListObserver;

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The constructors chain through this(...), so only one default divider is added per
        // instance.
        addItemDecoration(getDefaultItemDecoration(context, attrs, defStyle));
    }

    // 默认的分隔线,子类可重写
    protected RecyclerView.ItemDecoration getDefaultItemDecoration(Context context, @Nullable AttributeSet attrs, int defStyle){
        return new ListViewDivider(context, attrs, defStyle);
    }

    /**
     * 仿ListView的分隔线
     */
    public static class ListViewDivider extends RecyclerView.ItemDecoration{
        @Nullable
        protected Drawable mDivider;
        protected int mDividerHeight;

        /**
         * Leaves the divider null and the height 0, so nothing is drawn and no space is reserved
         * until the setters are called.
         */
        public ListViewDivider() {
        }

        public ListViewDivider(Context context, @Nullable AttributeSet attrs, int defStyle) {
            // Index 0 of the result is android:divider and index 1 is android:dividerHeight.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.divider,android.R.attr.dividerHeight}, defStyle, 0);
            Drawable divider = array.getDrawable(0);
            mDivider = divider != null ?  divider : new ColorDrawable(Color.TRANSPARENT);
            int dividerHeight = array.getDimensionPixelSize(1, -1);
            // A missing height falls back to the drawable's intrinsic height, then to 1 px.
            // Example: with no attributes the drawable is a transparent ColorDrawable whose
            // intrinsic height is -1, so the height becomes 1.
            if(dividerHeight == -1){
                dividerHeight = mDivider.getIntrinsicHeight();
                if(dividerHeight == -1 || dividerHeight == 0){
                    dividerHeight = 1;
                }
            }

            mDividerHeight = dividerHeight;
            array.recycle();
        }

        /**
         * @return Drawable
         *
         * @attr android:divider
         */
        @Nullable
        public Drawable getDivider() {
            return mDivider;
        }

        public void setDivider(@Nullable Drawable divider) {
            this.mDivider = divider;
        }

        /**
         * @return Pixel value
         *
         * @attr android:dividerHeight
         */
        public int getDividerHeight() {
            return mDividerHeight;
        }

        public void setDividerHeight(int dividerHeight) {
            this.mDividerHeight = dividerHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if(this.getDividerHeight()==0){
                outRect.set(0,0,0,0);
                return;
            }
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The last item gets no bottom offset, so no space is left after the list.
            boolean isLast = lp.getViewLayoutPosition() == state.getItemCount() - 1;
            if(isLast) {
                outRect.set(0, 0, 0, 0);
            }else {
                outRect.set(0, 0, 0, this.getDividerHeight());
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Needs both a height and a drawable. A divider built with the no-argument constructor
            // and not yet set up exits here.
            if(this.getDividerHeight()==0||this.getDivider()==null){
                return;
            }
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = parent.getChildAt(index);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The child's translationY is added so the divider follows the row during
                // animations.
                final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
                final int bottom = top + this.getDividerHeight();
                this.getDivider().setBounds(left, top, right, bottom);
                this.getDivider().draw(c);
            }
        }
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * 模拟ListView.setEmptyView(View emptyView)
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyStatus();
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * 模拟ListView.getOnItemClickListener()
     */
    @Nullable
    public final AdapterView.OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * 模拟ListView.setOnItemClickListener(AdapterView.OnItemClickListener l)
     */
    public void setOnItemClickListener(@Nullable AdapterView.OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * 模拟ListView.performItemClick(View view, int position, long id)
     */
    public boolean performItemClick(View view, int position, long id) {
        // The listener always gets a null parent and an id of -1, whatever id is passed in. The
        // method returns true even when there is no listener.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, view, position, -1);
        }
        return true;
    }

    /**
     * 模拟ListView.setAdapter(ListAdapter adapter)
     */
    public void setAdapter(final ListAdapter adapter) {
        if (mListAdapter != null && mListObserver != null) {
            mListAdapter.unregisterDataSetObserver(mListObserver);
        }
        mListAdapter = adapter;
        // Both callbacks do the same thing: they recompute empty state and refresh the whole
        // wrapper.
        mListObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateEmptyStatus();
                if(getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onInvalidated() {
                updateEmptyStatus();
                if(getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }
        };
        // The adapter must not be null, because it is used here without a check.
        mListAdapter.registerDataSetObserver(mListObserver);
        // The wrapper is set before updateEmptyStatus runs, so the empty check reads the new item
        // count.
        super.setAdapter(wrapListAdapterInternal(adapter));
        updateEmptyStatus();
    }

    /**
     * 模拟ListView.addFooterView(View view)
     * 暂时不支持
     */
    public void addFooterView(View view){
    }

    @Override
    public void setLayoutManager(@Nullable RecyclerView.LayoutManager layout) {
        // 模拟ListView效果必须使用LinearLayoutManager
        if (!(layout instanceof LinearLayoutManager)) throw new
                UnsupportedOperationException("此类为了模拟ListView,需要强制使用 LinearLayoutManager 所以禁止修改为其它类型!");
        super.setLayoutManager(layout);
    }

    /**
     * 将ListAdapter包装为RecyclerView.Adapter
     */
    protected RecyclerView.Adapter wrapListAdapterInternal(final ListAdapter adapter) {
        return new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return adapter.getCount();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The view returned by getView is ignored. The ListAdapter must fill in the
                // convertView it is given rather than return a different view.
                adapter.getView(position, holder.itemView, ((InnerViewHolder) holder).mParentViewGroup);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new InnerViewHolder(parent, viewType);
            }

            class InnerViewHolder extends RecyclerView.ViewHolder {
                public final ViewGroup mParentViewGroup;

                public InnerViewHolder(ViewGroup parent, int viewType) {
                    // Each row view is created by asking the ListAdapter for position 0 with no
                    // convertView. Every row starts from that shape and is then filled in by
                    // onBindViewHolder.
                    super(adapter.getView(0, null, parent));
                    mParentViewGroup = parent;
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id passed on is always -1.
                            performItemClick(v, getAdapterPosition(), -1);
                        }
                    });
                }
            }
        };
    }

    public void setSelection(int position) {
        scrollToPosition(position);
    }

    /**
     * 根据适配器的数据切换空View与列表的显示
     */
    private void updateEmptyStatus() {
        // The list counts as empty when there is no wrapper adapter or when it has zero items.
        boolean isEmpty = getAdapter()==null || 0==getAdapter().getItemCount();
        if(isEmpty){
            if(mEmptyView!=null) {
                mEmptyView.setVisibility(VISIBLE);
                // The list is hidden only when an empty view exists to show instead.
                setVisibility(GONE);
            }else{
                //如果没找到空界面,则需要显示列表控件,否则会导致空白页面
                setVisibility(VISIBLE);
            }
        }else{
            if(mEmptyView!=null) {
                mEmptyView.setVisibility(GONE);
            }
            setVisibility(VISIBLE);
        }
    }

    /**
     * 模拟AbsListView.setOnScrollListener(OnScrollListener l)
     */
    public void setOnScrollListener(final AbsListView.OnScrollListener l) {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                l.onScrollStateChanged(null, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Called on every scroll step. The view is null, the first visible item and
                // visible count are always 0, and only the total item count is real.
                l.onScroll(null,0,0,(getAdapter()==null?0:getAdapter().getItemCount()));
            }
        });
    }
}
