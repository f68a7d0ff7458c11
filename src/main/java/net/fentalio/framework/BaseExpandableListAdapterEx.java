package net.fentalio.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 两级列表的适配器：数据为 分组 -> 子项列表 的Map，分组按Map的遍历顺序显示；
 * 按构造时的布局创建分组与子项的视图，子类只需绑定数据
 */
public abstract class BaseExpandableListAdapterEx<G, C> extends BaseExpandableListAdapter {
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    @LayoutRes
    private final int mGroupItemLayoutId;
    @LayoutRes
    private final int mChildItemLayoutId;
    private Map<G, List<C>> mOriginalItems;
    private final List<G> mGroups = new ArrayList<>();

    public BaseExpandableListAdapterEx(Context context, @LayoutRes int groupItemLayoutId, @LayoutRes int childItemLayoutId) {
        this(context, groupItemLayoutId, childItemLayoutId, null);
    }

    public BaseExpandableListAdapterEx(Context context, @LayoutRes int groupItemLayoutId, @LayoutRes int childItemLayoutId, @Nullable Map<G, List<C>> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroupItemLayoutId = groupItemLayoutId;
        mChildItemLayoutId = childItemLayoutId;
        setOriginalItems(data);
    }

    /**
     * 替换数据(按引用保存)，之后调用refresh显示
     */
    public void setOriginalItems(@Nullable Map<G, List<C>> data) {
        mOriginalItems = data == null ? new LinkedHashMap<G, List<C>>() : data;
        mGroups.clear();
        mGroups.addAll(mOriginalItems.keySet());
    }

    /**
     * 当前数据(按引用保存的Map)
     */
    protected Map<G, List<C>> getOriginalItems() {
        return mOriginalItems;
    }

    /**
     * 按当前数据重新取分组并刷新界面
     */
    public void refresh() {
        mGroups.clear();
        mGroups.addAll(mOriginalItems.keySet());
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChilds(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return getChilds(groupPosition).get(childPosition);
    }

    private List<C> getChilds(int groupPosition) {
        List<C> childs = mOriginalItems.get(getGroup(groupPosition));
        return childs == null ? Collections.<C>emptyList() : childs;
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
            convertView = mInflater.inflate(mGroupItemLayoutId, parent, false);
        }
        getGroupView(groupPosition, isExpanded, convertView, parent, getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mChildItemLayoutId, parent, false);
        }
        getChildView(groupPosition, childPosition, isLastChild, convertView, parent, getChild(groupPosition, childPosition));
        return convertView;
    }

    /**
     * 把分组数据绑定到分组视图
     */
    public abstract void getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, G group);

    /**
     * 把子项数据绑定到子项视图
     */
    public abstract void getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, C child);
}
