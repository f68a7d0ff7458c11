package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.LayoutRes;

import net.fentalio.framework.BaseExpandableListAdapterEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分组数据为 Map(分组 → 子项列表)的可展开列表适配器,按 Map 的顺序显示分组.
 * 子项行里有输入框,为避免复用的行带着旧的监听器,子项每次都新建View.
 */
public abstract class BaseExpandableListAdapterEx4Delivery<G, C> extends BaseExpandableListAdapterEx<G, C> {
    @LayoutRes private final int mChildLayoutId;

    public BaseExpandableListAdapterEx4Delivery(Context context, @LayoutRes int groupLayoutId, @LayoutRes int childLayoutId, Map<G, List<C>> items) {
        super(context, groupLayoutId, childLayoutId, items);
        mChildLayoutId = childLayoutId;
    }

    public Map<G, List<C>> getOriginaItems() {
        return getOriginalItems();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return super.getChildView(groupPosition, childPosition, isLastChild, mInflater.inflate(mChildLayoutId, parent, false), parent);
    }

    /**
     * 展开子项所在的分组,并把该子项平滑滚动到列表顶部;找不到该子项时不滚动.
     */
    public void smoothScrollToPositionFromTop(ExpandableListView listView, G group, C child) {
        int groupPosition = new ArrayList<>(getOriginalItems().keySet()).indexOf(group);
        if (groupPosition < 0) return;
        int childPosition = getChildrenCount(groupPosition) == 0 ? -1 : getOriginalItems().get(group).indexOf(child);
        if (childPosition < 0) return;
        listView.expandGroup(groupPosition);
        int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        listView.smoothScrollToPositionFromTop(flatPosition, 0);
    }
}
