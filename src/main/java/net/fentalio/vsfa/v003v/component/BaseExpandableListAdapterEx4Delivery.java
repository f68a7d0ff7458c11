package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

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
    private final Context mInflaterContext;
    @LayoutRes private final int mGroupLayoutId;
    @LayoutRes private final int mChildLayoutId;
    private final Map<G, List<C>> mItems;

    public BaseExpandableListAdapterEx4Delivery(Context context, @LayoutRes int groupLayoutId, @LayoutRes int childLayoutId, Map<G, List<C>> items) {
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

    public abstract void getGroupView(int groupPosition, boolean isExpanded, View itemView, ViewGroup parent, G group);

    public abstract void getChildView(int groupPosition, int childPosition, boolean isLastChild, View itemView, ViewGroup parent, C child);
}
