package net.fentalio.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.BaseAdapterEx3;

/**
 * 树形列表：用{@link NLevelTreeNodeAdapter}显示{@link NLevelTreeNode}树，点击有子节点的行时展开或收起该节点。
 * <p>显示的行按深度优先排列，只进入已展开节点的子节点；适配器过滤后的顶层节点同样按展开状态显示。
 */
public class NLevelTreeView extends ListView {

    public interface OnTreeNodeExpandListener {
        /**
         * 当前Node展开之后的通知
         */
        void onTreeNodeAfterExpand(NLevelTreeView treeView, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);

        /**
         * 当前Node展开之前的通知
         */
        void onTreeNodeBeforeExpand(NLevelTreeView treeView, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
    }

    public interface OnTreeNodeCollapseListener {
        /**
         * 当前Node收起之后的通知
         */
        void onTreeNodeAfterCollapse(NLevelTreeView treeView, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);

        /**
         * 当前Node收起之前的通知
         */
        void onTreeNodeBeforeCollapse(NLevelTreeView treeView, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
    }

    @Nullable
    private NLevelTreeNodeAdapter mNLevelTreeNodeAdapter;
    @Nullable
    private OnTreeNodeExpandListener mOnTreeNodeExpandListener;
    @Nullable
    private OnTreeNodeCollapseListener mOnTreeNodeCollapseListener;
    /**
     * 为true时已展开的节点不能再收起
     */
    private boolean mNoCollapsible;

    public NLevelTreeView(Context context) {
        super(context);
    }

    public NLevelTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NLevelTreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mNLevelTreeNodeAdapter = adapter instanceof NLevelTreeNodeAdapter ? (NLevelTreeNodeAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public void setNoCollapsible(boolean noCollapsible) {
        mNoCollapsible = noCollapsible;
    }

    public void setOnTreeNodeExpandListener(@Nullable OnTreeNodeExpandListener onTreeNodeExpandListener) {
        mOnTreeNodeExpandListener = onTreeNodeExpandListener;
    }

    public void setOnTreeNodeCollapseListener(@Nullable OnTreeNodeCollapseListener onTreeNodeCollapseListener) {
        mOnTreeNodeCollapseListener = onTreeNodeCollapseListener;
    }

    /**
     * 点击有子节点的行：已展开则收起(不可收起时不变)，否则展开；之后照常通知OnItemClickListener
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        int adapterPosition = position - getHeaderViewsCount();
        if (mNLevelTreeNodeAdapter != null && adapterPosition >= 0 && adapterPosition < mNLevelTreeNodeAdapter.getCount()) {
            NLevelTreeNode node = mNLevelTreeNodeAdapter.getItem(adapterPosition);
            if (node != null && !node.getChilds().isEmpty()) {
                if (node.isExpanded()) {
                    if (!mNoCollapsible) {
                        collapseGroup(node);
                    }
                } else {
                    expandGroup(node);
                }
            }
        }
        return super.performItemClick(view, position, id);
    }

    public void expandGroup(@Nullable NLevelTreeNode node) {
        if (node == null || node.isExpanded() || mNLevelTreeNodeAdapter == null) {
            return;
        }
        List<NLevelTreeNode> expandedNodeList = mNLevelTreeNodeAdapter.getExpandedNodeList();
        if (mOnTreeNodeExpandListener != null) {
            mOnTreeNodeExpandListener.onTreeNodeBeforeExpand(this, expandedNodeList, node);
        }
        node.setIsExpanded(true);
        mNLevelTreeNodeAdapter.refreshCurrentItems();
        if (mOnTreeNodeExpandListener != null) {
            mOnTreeNodeExpandListener.onTreeNodeAfterExpand(this, mNLevelTreeNodeAdapter.getExpandedNodeList(), node);
        }
    }

    /**
     * 收起节点，其下已展开的子孙节点也一并收起
     */
    public void collapseGroup(@Nullable NLevelTreeNode node) {
        if (node == null || !node.isExpanded() || mNLevelTreeNodeAdapter == null) {
            return;
        }
        if (mOnTreeNodeCollapseListener != null) {
            mOnTreeNodeCollapseListener.onTreeNodeBeforeCollapse(this, mNLevelTreeNodeAdapter.getExpandedNodeList(), node);
        }
        setIsExpanded(node, false);
        mNLevelTreeNodeAdapter.refreshCurrentItems();
        if (mOnTreeNodeCollapseListener != null) {
            mOnTreeNodeCollapseListener.onTreeNodeAfterCollapse(this, mNLevelTreeNodeAdapter.getExpandedNodeList(), node);
        }
    }

    /**
     * 展开全部节点并重新过滤
     */
    public void expandAllGroup() {
        if (mNLevelTreeNodeAdapter == null) {
            return;
        }
        for (NLevelTreeNode node : mNLevelTreeNodeAdapter.getOriginaItems()) {
            setIsExpanded(node, true);
        }
        mNLevelTreeNodeAdapter.refilter();
    }

    public void collapseAllGroup() {
        if (mNLevelTreeNodeAdapter == null) {
            return;
        }
        for (NLevelTreeNode node : mNLevelTreeNodeAdapter.getOriginaItems()) {
            setIsExpanded(node, false);
        }
        mNLevelTreeNodeAdapter.refreshCurrentItems();
    }

    /**
     * 设置节点及其全部子孙节点(含被过滤掉的)的展开状态；没有子节点的不算展开
     */
    private static void setIsExpanded(@NonNull NLevelTreeNode node, boolean isExpanded) {
        node.setIsExpanded(isExpanded && !node.getOriginalChilds().isEmpty());
        for (NLevelTreeNode child : node.getOriginalChilds()) {
            setIsExpanded(child, isExpanded);
        }
    }

    /**
     * 树的适配器：当前显示的行由顶层节点(原数据或过滤结果)按展开状态展开得到
     */
    public static abstract class NLevelTreeNodeAdapter extends BaseAdapterEx3<NLevelTreeNode> {
        @NonNull
        private List<NLevelTreeNode> mTopLevelNodes;
        private final List<NLevelTreeNode> mExpandedNodeList = new ArrayList<>();

        public NLevelTreeNodeAdapter(Context context, int resource, @Nullable List<NLevelTreeNode> originalItems) {
            this(context, null, resource, originalItems);
        }

        /**
         * @param treeView 显示本适配器的树(展开、收起由它处理)
         */
        public NLevelTreeNodeAdapter(Context context, @Nullable NLevelTreeView treeView, int resource, @Nullable List<NLevelTreeNode> originalItems) {
            super(context, resource, originalItems);
            mTopLevelNodes = getOriginaItems();
            setItems(mTopLevelNodes);
        }

        /**
         * 已展开且当前可见的节点，按显示顺序
         */
        @NonNull
        public List<NLevelTreeNode> getExpandedNodeList() {
            return mExpandedNodeList;
        }

        @Override
        public void setOriginalItems(@Nullable List<NLevelTreeNode> originalItems) {
            super.setOriginalItems(originalItems);
            setItems(getOriginaItems());
        }

        /**
         * @param topLevelNodes 顶层节点(原数据或过滤结果)，按展开状态展开后显示
         */
        @Override
        public void setItems(@Nullable List<NLevelTreeNode> topLevelNodes) {
            mTopLevelNodes = topLevelNodes == null ? new ArrayList<NLevelTreeNode>() : topLevelNodes;
            List<NLevelTreeNode> currentItems = new ArrayList<>();
            mExpandedNodeList.clear();
            flatVisibleNodes(mTopLevelNodes, currentItems, mExpandedNodeList);
            super.setItems(currentItems);
        }

        /**
         * 按当前展开状态重建显示的行并刷新(不重新过滤)
         */
        public void refreshCurrentItems() {
            setItems(mTopLevelNodes);
            notifyDataSetChanged();
        }

        @Override
        public void refresh() {
            setItems(mTopLevelNodes);
            super.refresh();
        }

        private static void flatVisibleNodes(List<NLevelTreeNode> nodes, List<NLevelTreeNode> currentItems, List<NLevelTreeNode> expandedNodeList) {
            for (NLevelTreeNode node : nodes) {
                currentItems.add(node);
                if (node.isExpanded()) {
                    expandedNodeList.add(node);
                    flatVisibleNodes(node.getChilds(), currentItems, expandedNodeList);
                }
            }
        }
    }

    /**
     * 树节点：getChilds为当前显示的子节点(过滤时可被改动)，getOriginalChilds为加入过的全部子节点
     */
    public static class NLevelTreeNode implements Cloneable {
        @Nullable
        private String mId;
        @Nullable
        private CharSequence mName;
        @Nullable
        private NLevelTreeNode mParentNode;
        private int mLevel;
        private boolean mIsExpanded;
        private List<NLevelTreeNode> mChilds = new ArrayList<>();
        private List<NLevelTreeNode> mOriginalChilds = new ArrayList<>();

        /**
         * 以名称作为ID
         */
        public NLevelTreeNode(@NonNull CharSequence name) {
            mId = String.valueOf(name);
            mName = name;
        }

        /**
         * 把节点及其全部子孙节点(含被过滤掉的)按深度优先放入map，key为节点的guid
         */
        public static void flatTreeNodes(@NonNull List<? extends NLevelTreeNode> nodes, @NonNull Map<String, NLevelTreeNode> guidAndNodeMap) {
            for (NLevelTreeNode node : nodes) {
                guidAndNodeMap.put(node.getNodeGuid(), node);
                flatTreeNodes(node.getOriginalChilds(), guidAndNodeMap);
            }
        }

        /**
         * 加入子节点(同时加入全部子节点与当前显示的子节点)，子节点的层级为本节点层级+1
         */
        public NLevelTreeNode addChild(@NonNull NLevelTreeNode child) {
            if (!mOriginalChilds.contains(child)) {
                mOriginalChilds.add(child);
            }
            if (!mChilds.contains(child)) {
                mChilds.add(child);
            }
            child.mParentNode = this;
            child.setLevel(mLevel + 1);
            return this;
        }

        public NLevelTreeNode addChilds(@NonNull List<? extends NLevelTreeNode> childs) {
            for (NLevelTreeNode child : childs) {
                addChild(child);
            }
            return this;
        }

        /**
         * 浅复制：与本节点共用子节点、父节点
         */
        @Override
        public NLevelTreeNode clone() {
            try {
                NLevelTreeNode node = (NLevelTreeNode) super.clone();
                node.mChilds = new ArrayList<>(mChilds);
                node.mOriginalChilds = new ArrayList<>(mOriginalChilds);
                return node;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * ID相同即相等
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            return obj instanceof NLevelTreeNode && (obj == this || Objects.equals(getID(), ((NLevelTreeNode) obj).getID()));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getID());
        }

        @NonNull
        public List<NLevelTreeNode> getChilds() {
            return mChilds;
        }

        @NonNull
        public List<NLevelTreeNode> getOriginalChilds() {
            return mOriginalChilds;
        }

        @Nullable
        public String getID() {
            return mId;
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * 整棵子树的层级随之改变
         */
        private void setLevel(int level) {
            mLevel = level;
            for (NLevelTreeNode child : mOriginalChilds) {
                child.setLevel(level + 1);
            }
        }

        @Nullable
        public CharSequence getName() {
            return mName;
        }

        public NLevelTreeNode setName(CharSequence name) {
            mName = name;
            return this;
        }

        /**
         * 从根到本节点的ID以"."连接，如 a.b.c
         */
        public String getNodeGuid() {
            return mParentNode == null ? String.valueOf(getID()) : mParentNode.getNodeGuid() + "." + getID();
        }

        @Nullable
        public NLevelTreeNode getParentNode() {
            return mParentNode;
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        public NLevelTreeNode setIsExpanded(boolean isExpanded) {
            mIsExpanded = isExpanded;
            return this;
        }

        @Override
        public String toString() {
            return String.valueOf(mName);
        }
    }
}
