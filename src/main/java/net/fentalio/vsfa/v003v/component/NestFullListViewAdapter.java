package net.fentalio.vsfa.v003v.component;

import androidx.annotation.LayoutRes;

import java.util.List;

/**
 * {@link NestFullListView} 的适配器:每一项用同一个布局,在 onBind 里绑定
 */
public abstract class NestFullListViewAdapter<T> {
    @LayoutRes
    private final int mItemLayoutId;
    private List<T> mDatas;

    public NestFullListViewAdapter(@LayoutRes int itemLayoutId, List<T> datas) {
        mItemLayoutId = itemLayoutId;
        mDatas = datas;
    }

    @LayoutRes
    public int getItemLayoutId() {
        return mItemLayoutId;
    }

    public List<T> getDatas() {
        return mDatas;
    }

    /** 换掉数据;列表要调用 NestFullListView.updateUI 才会重绘 */
    public void setDatas(List<T> datas) {
        mDatas = datas;
    }

    void onBindAt(int position, NestFullViewHolder holder) {
        onBind(position, mDatas.get(position), holder);
    }

    public abstract void onBind(int position, T item, NestFullViewHolder holder);
}
