package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 分组数据为 Map(分组 → 子项列表)的可展开列表适配器,按 Map 的顺序显示分组.
 * 子项行里有输入框,为避免复用的行带着旧的监听器,子项每次都新建View.
 */
public abstract class BaseExpandableListAdapterEx4Delivery<G, C> extends BaseExpandableListAdapter {
    protected final Context mContext;
    private final Context mInflaterContext;
    @LayoutRes private final int mGroupLayoutId;
    @LayoutRes private final int mChildLayoutId;
    private final Map<G, List<C>> mItems;

    public BaseExpandableListAdapterEx4Delivery(Context context, @LayoutRes int groupLayoutId, @LayoutRes int childLayoutId, Map<G, List<C>> items) {
        mContext = context;
        mInflaterContext = context;
        mGroupLayoutId = groupLayoutId;
        mChildLayoutId = childLayoutId;
        mItems = items;
    }

    public Map<G, List<C>> getOriginaItems() {
        return mItems;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    private List<G> getGroupList() {
        return mItems == null ? Collections.<G>emptyList() : new ArrayList<>(mItems.keySet());
    }

    private List<C> getChildList(int groupPosition) {
        List<C> list = mItems == null ? null : mItems.get(getGroup(groupPosition));
        return list == null ? Collections.<C>emptyList() : list;
    }

    @Override
    public int getGroupCount() {
        return getGroupList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildList(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return getGroupList().get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return getChildList(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mInflaterContext).inflate(mGroupLayoutId, parent, false);
        }
        getGroupView(groupPosition, isExpanded, convertView, parent, getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mInflaterContext).inflate(mChildLayoutId, parent, false);
        getChildView(groupPosition, childPosition, isLastChild, view, parent, getChild(groupPosition, childPosition));
        return view;
    }

    /**
     * 展开子项所在的分组,并把该子项平滑滚动到列表顶部;找不到该子项时不滚动.
     */
    public void smoothScrollToPositionFromTop(ExpandableListView listView, G group, C child) {
        int groupPosition = getGroupList().indexOf(group);
        if (groupPosition < 0) return;
        int childPosition = getChildList(groupPosition).indexOf(child);
        if (childPosition < 0) return;
        listView.expandGroup(groupPosition);
        int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        listView.smoothScrollToPositionFromTop(flatPosition, 0);
    }

    public abstract void getGroupView(int groupPosition, boolean isExpanded, View itemView, ViewGroup parent, G group);

    public abstract void getChildView(int groupPosition, int childPosition, boolean isLastChild, View itemView, ViewGroup parent, C child);
}
