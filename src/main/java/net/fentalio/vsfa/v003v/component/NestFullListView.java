package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 可嵌在 ListView/ScrollView 里的"列表":一个竖向 LinearLayout,把适配器的每一项都直接加为子View,
 * 所以高度就是全部内容的高度.数据变化后调用 {@link #updateUI()} 重新绑定.
 */
public class NestFullListView extends LinearLayout {
    public NestFullListViewAdapter<?> mAdapter;
    /** 已创建的各项,数据变少时保留以便再次使用 */
    private final List<NestFullViewHolder> mViewHolderCache = new ArrayList<>();

    public NestFullListView(Context context) {
        this(context, null);
    }

    public NestFullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(NestFullListViewAdapter<?> adapter) {
        if (mAdapter != adapter) {
            mViewHolderCache.clear();
        }
        mAdapter = adapter;
        updateUI();
    }

    public NestFullListViewAdapter<?> getAdapter() {
        return mAdapter;
    }

    /**
     * 按适配器当前的数据重建子View:每一项都重新绑定,多余的子View移除
     */
    public void updateUI() {
        removeAllViews();
        if (mAdapter == null || mAdapter.getDatas() == null) {
            return;
        }
        int count = mAdapter.getDatas().size();
        for (int i = 0; i < count; i++) {
            NestFullViewHolder holder;
            if (i < mViewHolderCache.size()) {
                holder = mViewHolderCache.get(i);
            } else {
                holder = new NestFullViewHolder(
                        LayoutInflater.from(getContext()).inflate(mAdapter.getItemLayoutId(), this, false));
                mViewHolderCache.add(holder);
            }
            mAdapter.onBindAt(i, holder);
            addView(holder.getConvertView());
        }
    }
}
