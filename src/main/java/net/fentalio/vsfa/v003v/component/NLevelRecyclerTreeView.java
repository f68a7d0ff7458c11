/*
 * Shows a tree of NLevelTreeNode items as a flat RecyclerView list, where expanding a node inserts
 * its direct children right after its row and collapsing removes the following deeper rows. The
 * nested adapter keeps the original root list untouched and edits a separate list of current rows,
 * plus a list of expanded nodes that click handling and state saving both read. Row clicks travel
 * from the wrapping RecyclerView.Adapter's view holders to performItemClick, which asks the click
 * listener first and then toggles expansion. Saved state stores each expanded node as a dot-joined
 * id path plus the first visible position, and restore re-expands matching nodes before passing
 * the inner state to the superclass.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Space;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.NameComparator;
import net.fentalio.vsfa.v002v.entity.TimestampComparator;

/**
 * 继承自{@link RecyclerListView}，但只能使用{@link NLevelTreeNodeAdapter}作为适配器。
 *
 * 封装了树型结构的显示。
 *
 * 暂不支持Tree的搜索功能，因为筛选完毕之后的Items会覆盖 带展开状态的当前mObjects 集合。
 */
@SuppressWarnings("unchecked")
public class NLevelRecyclerTreeView extends RecyclerListView {

    /**
     * When true, onMeasure hands the superclass a very large AT_MOST height, so the view can
     * measure to the full height of its rows.
     */
    private boolean mNoScrollable = false;
    /**
     * Set only through setAdapter(NLevelTreeNodeAdapter). performItemClick, the wrapped
     * RecyclerView.Adapter and the save and restore paths all read this field, and
     * performItemClick and the wrapper use it without a null check, so an adapter must be set
     * before rows are shown or clicked.
     */
    NLevelTreeNodeAdapter mNLevelTreeNodeAdapter;
    private OnTreeNodeClickListener mOnTreeNodeClickListener;

    /**
     * Asked first on every row click that falls inside the adapter's range, before the default
     * expand or collapse toggle runs.
     */
    public interface OnTreeNodeClickListener{
        /**
         * @return  true 表示该事件已被消耗, 这样TreeNode不会显示展开, 如果仍要显示展开请返回false
         */
        boolean onTreeNodeClick(NLevelRecyclerTreeView parent, NLevelTreeNode clickedNode);
    }

    /**
     * Called by expandGroup only when its notifyListeners flag is true. The list passed is the
     * adapter's live expanded list, so in the before call it does not yet hold the node being
     * expanded.
     */
    public interface OnTreeNodeExpandListener{
        /**
         * 当前Node展开之后的通知
         */
        void onTreeNodeAfterExpand(NLevelTreeNodeAdapter parent, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
        /**
         * 当前Node展开之前的通知
         */
        void onTreeNodeBeforeExpand(NLevelTreeNodeAdapter parent, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
    }

    /**
     * Called by collapseGroup only when notifyListeners is true. In the after call the live
     * expanded list no longer holds the node or any of its visible descendants.
     */
    public interface OnTreeNodeCollapseListener{
        /**
         * 当前Node收起之后的通知
         */
        void onTreeNodeAfterCollapse(NLevelTreeNodeAdapter parent, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
        /**
         * 当前Node收起之前的通知
         */
        void onTreeNodeBeforeCollapse(NLevelTreeNodeAdapter parent, List<NLevelTreeNode> expandedNodeList, NLevelTreeNode node);
    }

    public NLevelRecyclerTreeView(Context context) {
        this(context, null);
    }

    public NLevelRecyclerTreeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, with null attributes and style 0 where none are given.
     */
    public NLevelRecyclerTreeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps two lists: the original items, which are the root nodes as supplied, and the current
     * items, which are the visible rows in display order. Each row's layout comes from
     * getItemViewLayoutResourceId, and that id also serves as the view type.
     */
    public static abstract class NLevelTreeNodeAdapter extends BaseAdapterEx3<NLevelTreeNode>
    {
        /**
         * Holds the nodes that expandGroup or a rebuild marked as expanded. performItemClick uses
         * membership here to choose between collapse and expand, and onSaveInstanceState saves one
         * path per entry.
         */
        private final List<NLevelTreeNode> mExpandedNodeList = new ArrayList<>();
        private OnTreeNodeExpandListener mOnTreeNodeExpandListener;
        private OnTreeNodeCollapseListener mOnTreeNodeCollapseListener;

        /**
         * 获取布局id资源文件，以为pos对应的项所用（以便适用于一些节点不同布局）
         * @param node 当前行的对象
         * @return 如果返回-1表示本节点不显示
         */
        @LayoutRes
        protected abstract int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node);

        public abstract void convertView(ViewHolder holder, NLevelTreeNode item, @LayoutRes int layoutResourceId);

        public NLevelTreeNodeAdapter(Context context) {
            // The layout id passed up is -1. This class's getView inflates the layout returned for
            // each node instead.
            super(context, -1);
        }

        public NLevelTreeNodeAdapter(Context context, List<NLevelTreeNode> originalItems) {
            super(context, -1, originalItems);
            // Rows are flattened only when roots exist. With a null or empty list, the current
            // items are left as the superclass set them.
            if(originalItems != null && !originalItems.isEmpty())
            {
                rebuildCurrentItems();
            }
        }

        /**
         * Flattens the tree depth-first. Each child is appended in order and given its index among
         * its siblings, and only expanded nodes are recorded and descended into. Example: roots A
         * (expanded, with children A1 and A2) and B give rows [A, A1, A2, B] and expanded [A],
         * with positions A=0, A1=0, A2=1, B=1.
         */
        private static void rebuildCurrentItems(List<NLevelTreeNode> expandedNodeList, List<NLevelTreeNode> currentItems, List<NLevelTreeNode> childs){
            if(childs == null || childs.size() <= 0)
            { return; }
            for(int i=0;i< childs.size();i++){
                NLevelTreeNode node = childs.get(i);
                node.setPositionOfCurrentLevel(i);
                currentItems.add(node);
                if(!node.isExpanded()){ continue; }
                expandedNodeList.add(node);
                rebuildCurrentItems(expandedNodeList, currentItems, node.getChilds());
            };
        }

        /**
         * Removes the node's visible descendants, meaning the run of rows right after it with a
         * greater level. Each removed row is also unmarked as expanded, so a later expand shows
         * only direct children. Example: rows [A(0), A1(1), A1a(2), B(0)]; collapsing A removes A1
         * and A1a and stops at B.
         */
        public void collapseGroup(NLevelTreeNode node, boolean notifyListeners, boolean refresh){
            if(node == null)
            { return; }
            if(notifyListeners && mOnTreeNodeCollapseListener!=null)
            {mOnTreeNodeCollapseListener.onTreeNodeBeforeCollapse(this, mExpandedNodeList, node);}
            mExpandedNodeList.remove(node);
            node.setIsExpanded(false);
            List<NLevelTreeNode> currentItems = getCurrentItems();
            //移除后后续项会前移，所以下标不递增
            for(int i = currentItems.indexOf(node) + 1; i< currentItems.size(); )
            {
                NLevelTreeNode removed = currentItems.get(i);
                // Stopping at the first row whose level is not deeper relies on a child's level
                // being its parent's plus one, which setParentNode and setLevel maintain.
                if(removed.getLevel() <= node.getLevel())
                {
                    break;
                }
                currentItems.remove(i);
                mExpandedNodeList.remove(removed);
                removed.setIsExpanded(false);
            }
            if(notifyListeners && mOnTreeNodeCollapseListener!=null)
            { mOnTreeNodeCollapseListener.onTreeNodeAfterCollapse(this, mExpandedNodeList, node); }
            // With refresh false, callers can batch several changes, as the restore path does. The
            // refresh here does not rebuild from the originals, so the edited rows are shown as
            // they stand.
            if(refresh) refreshWithNoRebuildCurrentItems();
        }

        public void collapseGroup(NLevelTreeNode node)
        { collapseGroup(node, true, true); }

        @Override
        public void convertView(@NonNull ViewHolder holder, @NonNull NLevelTreeNode item)
        { convertView(holder, item, getItemViewLayoutResourceId(item)); }

        public void expandGroup(NLevelTreeNode node)
        { expandGroup(node, true, true); }

        /**
         * Marks the node expanded and inserts its direct children right after its row, but only if
         * it was not already in the expanded list. Example: rows [A, B], expanding A with children
         * A1 and A2 gives [A, A1, A2, B]. If the node was listed but some child was not, listeners
         * still fire and no rows are added.
         */
        public void expandGroup(NLevelTreeNode node, boolean notifyListeners, boolean refresh){
            if(node == null){ return; }
            // Returns with no listener calls when the node and each direct child are already
            // expanded. An expanded leaf always counts as fully expanded.
            if(expandGroup_isSelfAndChildsHadExpanded(node))
            { return;}
            if(notifyListeners && mOnTreeNodeExpandListener!=null){
                mOnTreeNodeExpandListener.onTreeNodeBeforeExpand(this, mExpandedNodeList, node);
            }
            boolean wasExpanded = mExpandedNodeList.contains(node);
            if(!wasExpanded){
                mExpandedNodeList.add(node);
            }
            node.setIsExpanded(true);
            List<NLevelTreeNode> currentItems = getCurrentItems();
            if(!wasExpanded)
            { currentItems.addAll(currentItems.indexOf(node) +1, node.getChilds()); }
            if(notifyListeners && mOnTreeNodeExpandListener!=null){
                mOnTreeNodeExpandListener.onTreeNodeAfterExpand(this, mExpandedNodeList, node);
            }
            if(refresh)refreshWithNoRebuildCurrentItems();
        }

        /**
         * 1是否已展开,
         * 2所有子结点是否都已展开
         */
        private boolean expandGroup_isSelfAndChildsHadExpanded(NLevelTreeNode node){
            // True only when the node is listed as expanded and every direct child is listed too.
            // With no children, the loop is empty and the result is true.
            if(!mExpandedNodeList.contains(node)) return false;
            for(NLevelTreeNode child : node.getChilds())
            {
                if(!mExpandedNodeList.contains(child))
                { return false; }
            }
            return true;
        }

        /**
         * Filtering is not offered for the tree: this method and performFiltering both throw a
         * RuntimeException.
         */
        @Override
        public void filter(Object... tag)
        {
            throw new RuntimeException("//TODO:\u6682\u4e0d\u652f\u6301Tree\u641c\u7d22\u7684\u529f\u80fd\uff0c\u56e0\u4e3a\u7b5b\u9009\u5b8c\u6bd5\u4e4b\u540e\u7684Items\u4f1a\u8986\u76d6 \u5e26\u5c55\u5f00\u72b6\u6001\u7684\u5f53\u524dmObjects \u96c6\u5408\u3002");
        }

        /**
         * Returns the list of current rows, which callers edit directly. If there is none, an
         * empty list is created and set. If it is the same instance as the original list, it is
         * replaced by a copy, so expand and collapse never add to or remove from the root list.
         */
        @NonNull
        private List<NLevelTreeNode> getCurrentItems() {
            List<NLevelTreeNode> currentItems;
            currentItems = getItems();
            if(currentItems ==null)
            {
                currentItems = new ArrayList<>();
                setItems(currentItems);
            }
            // With no original list there is nothing to keep separate, so the current list is
            // returned as is.
            if(getOriginaItems() == null){
                return currentItems;
            }
            if (getOriginaItems() == currentItems) //不能让带展开状态的mObjects 集合 影响到原始 原始数据，即mOriginalObjects
            {
                currentItems = new ArrayList<>(getOriginaItems());
                setItems(currentItems);
            }
            return currentItems;
        }

        @NonNull
        public List<NLevelTreeNode> getExpandedNodeList() {
            return mExpandedNodeList;
        }

        /**
         * 1获取对应的 NLevelTreeNode 项
         * 2并调用getItemViewLayoutResourceId()返回资源文件ID，以区分不同的布局
         */
        @Override
        public int getItemViewType(int pos){
            // The view type is the node's layout id, which lets the RecyclerView wrapper inflate
            // it directly. A missing node gives -1, the same value as a hidden row.
            NLevelTreeNode node = getItem(pos);
            if (node == null) return -1;//assert
            return getItemViewLayoutResourceId(node);
        }

        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent)
        {
            NLevelTreeNode node = getItem(pos);
            if (node == null) throw new RuntimeException("理论上getView里getItem时不会出现Null的情况.");
            // A view is inflated only when none is passed in. A reused view belongs to the same
            // view type, which is the same layout id.
            if (convertView == null) convertView = mInflater.inflate(getItemViewLayoutResourceId(node), parent, false);
            getView(pos, convertView, parent, node);//注：最好不覆盖本方法直接覆盖本这个convertView(ViewHolder holder, T item)。
            return convertView;
        }

        @Override
        protected List<NLevelTreeNode> performFiltering(@NonNull List<NLevelTreeNode> result, CharSequence constraint, Object... tag)
        {
            throw new RuntimeException("//TODO:\u6682\u4e0d\u652f\u6301Tree\u641c\u7d22\u7684\u529f\u80fd\uff0c\u56e0\u4e3a\u7b5b\u9009\u5b8c\u6bd5\u4e4b\u540e\u7684Items\u4f1a\u8986\u76d6 \u5e26\u5c55\u5f00\u72b6\u6001\u7684\u5f53\u524dmObjects \u96c6\u5408\u3002");
        }

        /**
         * Clears both the expanded list and the current rows, then flattens again from the
         * originals using each node's isExpanded flag. The flags therefore decide the result, and
         * the two lists are derived from them.
         */
        private void rebuildCurrentItems(){
            mExpandedNodeList.clear();
            List<NLevelTreeNode> currentItems = getCurrentItems();
            currentItems.clear();
            rebuildCurrentItems(mExpandedNodeList, currentItems, getOriginaItems());
        }

        @Override
        public void refresh()
        {
            // Rows are rebuilt first, so the refresh shows the current flags and any change made
            // to the original list.
            rebuildCurrentItems();
            super.refresh();
        }

        private void refreshWithNoRebuildCurrentItems()
        {
            super.refresh();
        }

        public void setOnTreeNodeCollapseListener(OnTreeNodeCollapseListener onTreeNodeCollapseListener) {
            this.mOnTreeNodeCollapseListener = onTreeNodeCollapseListener;
        }

        public void setOnTreeNodeExpandListener(OnTreeNodeExpandListener onTreeNodeExpandListener) {
            this.mOnTreeNodeExpandListener = onTreeNodeExpandListener;
        }

        public void sortByName()
        {
            if(getOriginaItems() == null || getOriginaItems().size() <=0) return;
            // Sorts the root list in place. Child lists keep their order, and the rows are then
            // rebuilt so the new root order and sibling positions apply.
            Collections.sort(getOriginaItems(),new NameComparator());
            rebuildCurrentItems();//原数据排序完之后，重新构建当前
            super.refresh();
        }

        public void sortByTimestamp() {
            if(getOriginaItems() == null || getOriginaItems().size() <=0) return;
            Collections.sort(getOriginaItems(),new TimestampComparator());
            rebuildCurrentItems();//原数据排序完之后，重新构建当前
            super.refresh();
        }
    }

    /**
     * 只适合于默认的 {@link NLevelRecyclerTreeView.NLevelTreeNodeAdapter2}
     * <br><br>注：自己设计的{@link NLevelRecyclerTreeView.NLevelTreeNodeAdapter}子类，不一定通用，自己定义Item项，不一定继承自固定的Model类。
     */
    public static abstract class NLevelTreeNode2 extends NLevelTreeNode {
        /**
         * Called by NLevelTreeNodeAdapter2.convertView for each row whose node is of this type,
         * with that node passed as item.
         */
        public abstract void convertView(@NonNull NLevelTreeNodeAdapter adapter, @NonNull BaseAdapterEx3.ViewHolder holder, @NonNull NLevelTreeNode item);

        /**
         * 获取当前Node对应的布局文件资源Id，以区分不同的布局
         *          注意：-1为隐藏当前项
         */
        public abstract @LayoutRes int getViewLayoutResourceId();
    }

    /**
     * Hands both the layout choice and the binding to NLevelTreeNode2 nodes. Any other node gets
     * layout -1, so the wrapper shows an empty Space for it and binds nothing.
     */
    public static class NLevelTreeNodeAdapter2 extends NLevelTreeNodeAdapter{

        public NLevelTreeNodeAdapter2(Context context) {
            super(context);
        }

        public NLevelTreeNodeAdapter2(Context context, List<NLevelTreeNode> originalItems) {
            super(context, originalItems);
        }

        @Override
        protected @LayoutRes int getItemViewLayoutResourceId(@NonNull NLevelTreeNode node) {
            return node instanceof NLevelTreeNode2 ?
                        ((NLevelTreeNode2) node).getViewLayoutResourceId() :
                        -1;
        }

        @Override
        public void convertView(ViewHolder holder, NLevelTreeNode item, @LayoutRes int layoutResourceId) {
            //convertView handled by NLevelTreeNode2 child class
            if(item instanceof NLevelTreeNode2) {
                ((NLevelTreeNode2) item).convertView(this, holder, item);
            }
        }
    }

    /**
     * Holds an id, name, level, expansion flag, parent link and ordered children, plus a lazily
     * built map from id to child. Adding a child sets its parent, and setting a parent sets the
     * level to the parent's level plus one, which also applies to all descendants.
     */
    public static class NLevelTreeNode implements Cloneable, TimestampComparator.ITimestampComparator, NameComparator.INameComparator {
        @Nullable private String mId;
        @Nullable private CharSequence mName;
        /**
         * 专用于排序时用(或者String类型的Tag), 避免每次重新格式化显示时, 每次都不需要手动格式化Name
         */
        @Nullable private String mName4Comparator;
        private transient Object mTag;
        private transient NLevelTreeNode mParentNode;
        private transient SparseArray<Object> mTagList;
        private int mLevel = 0;
        private boolean mIsExpanded;
        /**
         * The default timestamp is the node's creation time on the elapsed clock: nanoseconds on
         * API 17 and above, milliseconds below that.
         */
        private long mTimestamp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtimeNanos(): SystemClock.elapsedRealtime();

        private int mPositionOfCurrentLevel;//当前项的，在当前层中的位置
        private final List<NLevelTreeNode> mChilds = new ArrayList<>();
        /**
         * Built on first use from the children. addChild, removeChild and clearChilds keep it in
         * step after that.
         */
        private transient Map<String, NLevelTreeNode> mIdAndChildMap;
        /**
         * Caches the result of convert2TreeNode.
         */
        private transient TreeNode mConvertedTreeNode;

        public NLevelTreeNode(){
        }

        public NLevelTreeNode(int level, String id, CharSequence name){
            this(null, level, id, name);
        }

        public NLevelTreeNode(@NonNull String id, @NonNull CharSequence name){
            this(null, 0, id, name);
        }

        public NLevelTreeNode(@NonNull CharSequence name){
            // The id is the name's string value, so a null name gives the id "null".
            this(null, 0, String.valueOf(name), name);
        }

        /**
         * Order matters here. setParentNode adds this node to the parent's child map by id, so the
         * id must be set first. setLevel then overrides the level derived from the parent with the
         * given level.
         */
        public NLevelTreeNode(NLevelTreeNode parentNode, int level, String id, CharSequence name){
            this();
            setID(id);
            setParentNode(parentNode);
            setLevel(level);
            setName(name);
        }

        /**
         * Walks up through the parents and joins ids root first. Example: root "a", child "b" and
         * grandchild "c" with separator "." give "a.b.c". A null id appears as "null".
         */
        public static String getNodeGuid(@NonNull NLevelTreeNode node, @NonNull String separatorString){
            if ( node.getParentNode() == null) return String.valueOf(node.getID());
            return getNodeGuid(node.getParentNode(), separatorString) + separatorString+ node.getID();
        }

        public NLevelTreeNode addChild(@NonNull NLevelTreeNode child){
            // Duplicates are found with equals, so a second node with the same id is not added.
            // setParentNode calls back into addChild, which then finds the child already present,
            // and it sets the child's level to this node's level plus one.
            if(!mChilds.contains(child))
            {
                mChilds.add(child);
                getIdAndChildMap().put(child.getID(), child);
                child.setParentNode(this);
            }
            return this;
        }

        public NLevelTreeNode addChild(int index, @NonNull NLevelTreeNode child){
            if(!mChilds.contains(child))
            {
                // The index follows List.add rules, so an index outside 0 to size throws
                // IndexOutOfBoundsException.
                mChilds.add(index, child);
                getIdAndChildMap().put(child.getID(), child);
                child.setParentNode(this);
            }
            return this;
        }

        public NLevelTreeNode addChilds(@NonNull List<NLevelTreeNode> childs){
            for (NLevelTreeNode child : childs) {
                addChild(child);
            }
            return this;
        }

        /**
         * Removed children keep their parent link and level.
         */
        public NLevelTreeNode clearChilds(){
            mChilds.clear();
            if (null != mIdAndChildMap)
            {mIdAndChildMap.clear();}
            return this;
        }

        /**
         * Object.clone makes a shallow copy, so the clone shares the children list, id map, tag
         * and parent with this node.
         */
        @Override
        public NLevelTreeNode clone() {
            try{ return (NLevelTreeNode) super.clone(); }
            catch (CloneNotSupportedException e)
            {throw new RuntimeException();}
        }

        /**
         * After the first call the cached TreeNode is returned, so later changes to name, level or
         * tag do not show in it. The parent is converted recursively, which also caches every
         * ancestor.
         */
        public TreeNode convert2TreeNode(){
            if(mConvertedTreeNode != null)return mConvertedTreeNode;
            mConvertedTreeNode = new TreeNode();
            mConvertedTreeNode.setID(String.valueOf(getID()));
            mConvertedTreeNode.setName(TextUtils.valueOfNoNull(getName()));
            mConvertedTreeNode.setLevel(getLevel());
            mConvertedTreeNode.setParent(getParentNode() == null ? null : getParentNode().convert2TreeNode());
            mConvertedTreeNode.setTag(getTag());
            return mConvertedTreeNode;
        }

        /**
         * 1相同实例，2相同ID 的Node项
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            // Because ids are compared with Objects.equals, two different nodes that both have a
            // null id are equal. List contains, indexOf and remove calls on nodes all depend on
            // this.
            return obj != null && (super.equals(obj) || Objects.equals(getID(), ((NLevelTreeNode) obj).getID()));
        }

        public NLevelTreeNode getChild(int index) {
            return mChilds.get(index);
        }

        public NLevelTreeNode getChild(String childId) {
            return getIdAndChildMap().get(childId);
        }

        @NonNull
        public List<NLevelTreeNode> getChilds() {
            return mChilds;
        }

        @Nullable
        public String getID() {
            return mId;
        }

        public NLevelTreeNode setID(String id) {
            mId = id;
            return this;
        }

        /**
         * If two children share an id, the map keeps the later one.
         */
        public Map<String, NLevelTreeNode> getIdAndChildMap() {
            if(mIdAndChildMap == null)
            {
                mIdAndChildMap =  new HashMap<>();
                for(NLevelTreeNode child : mChilds)
                {
                    mIdAndChildMap.put(child.getID(), child);
                }
            }
            return mIdAndChildMap;
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * Sets levels recursively down the tree: setLevel(2) gives children level 3 and
         * grandchildren level 4.
         */
        public NLevelTreeNode setLevel(int level) {
            mLevel = level;
            for (NLevelTreeNode child : mChilds) {
                child.setLevel(level + 1);
            }
            return this;
        }

        @Nullable
        public CharSequence getName() {
            return mName;
        }

        public NLevelTreeNode setName(CharSequence name) {
            mName = name;
            return this;
        }

        @Override
        @NonNull
        public String getName4Comparator(){
            // Falls back to the name's string form, so the result is never null.
            return mName4Comparator != null ? mName4Comparator : TextUtils.valueOfNoNull(getName());
        }

        @Override
        public void setName4Comparator(@NonNull String mName4Comparator) {
            this.mName4Comparator = mName4Comparator;
        }

        public String getNodeGuid(){
            return getNodeGuid(this, ".");
        }

        @Nullable
        public NLevelTreeNode getParentNode() {
            return mParentNode;
        }

        /**
         * 注：本方法会调用 {@link #addChild(NLevelTreeNode)}，
         * 如果当前项不是想要的话 在同一事件循环里 调用{@link #removeChild(NLevelTreeNode)} 即可
         */
        public NLevelTreeNode setParentNode(NLevelTreeNode parentNode) {
            // The node is not removed from a previous parent's children. A null parent only clears
            // the link and keeps the current level.
            mParentNode = parentNode;
            if(parentNode != null)
            {
                parentNode.addChild(this);
                setLevel(parentNode.getLevel() + 1);
            }
            return this;
        }

        public int getPositionOfCurrentLevel() {
            return mPositionOfCurrentLevel;
        }

        public void setPositionOfCurrentLevel(int positionOfCurrentLevel) {
            mPositionOfCurrentLevel = positionOfCurrentLevel;
        }

        @Nullable
        public <T> T getTag() {
            // The cast is unchecked, so a wrong type fails with ClassCastException where the
            // caller assigns the result.
            return mTag == null ? null : (T) mTag;
        }

        public NLevelTreeNode setTag(Object tag) {
            mTag = tag;
            return this;
        }

        @Nullable
        public <T> T getTag(int key) {
            return mTagList == null ? null : (T) mTagList.get(key);
        }

        @Override
        public long getTimestamp() {
            return this.mTimestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.mTimestamp = timestamp;
        }

        public boolean hasChild(String childId){
            return getIdAndChildMap().containsKey(childId);
        }
        public boolean isExpanded() {
            return mIsExpanded;
        }

        public NLevelTreeNode putTag(int key, Object tag) {
            if(mTagList == null)
            {
                // The sparse array is created on the first put.
                mTagList = new SparseArray<>();
            }
            mTagList.put(key, tag);
            return this;
        }

        /**
         * A removed child keeps its parent link and level. The map entry is removed by the child's
         * id.
         */
        public NLevelTreeNode removeChild(@Nullable NLevelTreeNode child){
            if(child==null)return this;
            if(mChilds.contains(child))
            {
                mChilds.remove(child);
                getIdAndChildMap().remove(child.getID());
            }
            return this;
        }

        public NLevelTreeNode removeChild(@NonNull String childId){
            removeChild(getIdAndChildMap().get(childId));
            return this;
        }

        public NLevelTreeNode setIsExpanded(boolean isExpanded) {
            this.mIsExpanded = isExpanded;
            return this;
        }
    }

    /**
     * Saved view state holding the superclass state, the paths of the expanded nodes and the first
     * visible position.
     */
    static class InnerSavedState implements Parcelable {

        /**
         * A marker that lets a null superclass state round-trip: a null read from the parcel is
         * stored as this marker, and constructing from the marker stores null again.
         */
        public static final InnerSavedState EMPTY_STATE = new InnerSavedState(){};

        Parcelable mSuperState;

        final List<String> mExpandedNodeGuidList = new ArrayList<>();
        /**
         * Stays 0 when there is no adapter or layout manager. Restore scrolls to it unless it is
         * -1, which findFirstVisibleItemPosition returns when no row is visible.
         */
        int mFirstVisiblePosition;

        public Parcelable getSuperState() {
            return mSuperState;
        }

        InnerSavedState() { mSuperState = null; }

        InnerSavedState(Parcelable superState) { mSuperState = superState == EMPTY_STATE ? null : superState; }

        private InnerSavedState(Parcel in) {
            final Parcelable superState = in.readParcelable(RecyclerView.class.getClassLoader());
            mSuperState = superState != null ? superState : EMPTY_STATE;
            in.readStringList(mExpandedNodeGuidList);
            this.mFirstVisiblePosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mSuperState, flags);
            dest.writeStringList(mExpandedNodeGuidList);
            dest.writeInt(mFirstVisiblePosition);
        }

        @Override
        public int describeContents() { return 0; }

        public static final Creator<InnerSavedState> CREATOR
                = new Creator<InnerSavedState>() {
            @Override
            public InnerSavedState createFromParcel(Parcel in) {
                return new InnerSavedState(in);
            }

            @Override
            public InnerSavedState[] newArray(int size) {
                return new InnerSavedState[size];
            }
        };
    }

    @Override
    public RecyclerView.ItemDecoration getDefaultItemDecoration(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Leaves no divider gap below a row whose next row has a level above 0, and none below the
        // last item. Example: rows [A(0), A1(1), B(0)]: A gets no divider, A1 gets one because B
        // is at level 0, and B, as the last row, gets none.
        return new ListViewDivider(context, attrs, defStyleAttr) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (getDividerHeight() == 0) {
                    outRect.set(0, 0, 0, 0);
                    return;
                }

                int currentViewAdapterPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

                //下一项为子节点时，不显示分割线
                int nextViewAdapterPosition = currentViewAdapterPosition + 1;
                if (nextViewAdapterPosition < getListAdapter().getCount()) {
                    NLevelTreeNode nextNode = (NLevelTreeNode) getListAdapter().getItem(nextViewAdapterPosition);
                    if (nextNode != null && nextNode.getLevel() > 0) {
                            outRect.set(0, 0, 0, 0);
                            return;
                    }
                }

                if (currentViewAdapterPosition == state.getItemCount() - 1) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, getDividerHeight());
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (getDividerHeight() == 0 || getDivider() == null) {
                    return;
                }

                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                // The loop stops before the last attached child, so nothing is drawn below it.
                // Other rows are skipped by the same next-row level rule that getItemOffsets uses.
                final int childCount = parent.getChildCount() - 1;
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int nextViewAdapterPosition = params.getViewAdapterPosition() + 1;
                    if (nextViewAdapterPosition < getListAdapter().getCount()) {
                        NLevelTreeNode nextNode = (NLevelTreeNode) getListAdapter().getItem(nextViewAdapterPosition);
                        if (nextNode != null && nextNode.getLevel() > 0) continue;
                    }
                    // Adding translationY keeps the divider attached to a row that is moving
                    // during an animation.
                    final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                    final int bottom = top + mDividerHeight;
                    getDivider().setBounds(left, top, right, bottom);
                    getDivider().draw(c);
                }
            }
        };
    }

    public boolean isNoScrollable() {
        return mNoScrollable;
    }

    public void setNoScrollable(boolean noScrollable) {
        mNoScrollable = noScrollable;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        if(isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else if(isNoScrollable()){
            // Set a big size in order to not limit the children when measuring.
            int bigHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, bigHeightSpec);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expansion is restored only when the adapter has roots. Any exception, including a failed
        // cast of the state, is logged and swallowed, which also skips the superclass restore and
        // the scroll.
        try{
            InnerSavedState ss = (InnerSavedState)state;
            if(mNLevelTreeNodeAdapter != null && mNLevelTreeNodeAdapter.getOriginaItems()!=null
                    &&mNLevelTreeNodeAdapter.getOriginaItems().size()>0){
                onRestoreInstanceState(mNLevelTreeNodeAdapter.getOriginaItems(), ss.mExpandedNodeGuidList);
            }
            super.onRestoreInstanceState(ss.getSuperState());
            if(ss.mFirstVisiblePosition != -1)
            {this.smoothScrollToPosition(ss.mFirstVisiblePosition);}
        }catch (Exception e){
            LogEx.e("NLevelRecyclerTreeView","onRestoreInstanceState", e);
        }
    }

    /**
     * Searches depth-first and expands each node whose path was saved, with no listener calls and
     * no refresh, stopping once the expanded list reaches the saved count. Example: saved ["a",
     * "a.b"] expands a (count 1), then visits a's children and expands b (count 2), then stops.
     * Because parents are visited first, a node's row is already present when it is expanded.
     */
    private boolean onRestoreInstanceState(@NonNull List<NLevelTreeNode> items,@NonNull List<String> expandedNodeGuidList){
        for(NLevelTreeNode node : items){
            if(expandedNodeGuidList.contains(node.getNodeGuid())){
                mNLevelTreeNodeAdapter.expandGroup(node, false, false);
                if(mNLevelTreeNodeAdapter.getExpandedNodeList().size() == expandedNodeGuidList.size())
                    return true;
            }
            if(node.getChilds().size() > 0 && onRestoreInstanceState(node.getChilds(), expandedNodeGuidList)) return true;
        }
        return false;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        final InnerSavedState ss = new InnerSavedState(superState);
        if(mNLevelTreeNodeAdapter != null){
            for(NLevelTreeNode node : mNLevelTreeNodeAdapter.getExpandedNodeList()){
                // Paths are added in expanded-list order.
                ss.mExpandedNodeGuidList.add(node.getNodeGuid());
            }
            if(getLayoutManager() != null){
                //暂时支持LinearLayoutManager
                ss.mFirstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            }
        }
        return ss;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Positions outside the row range are ignored, such as -1 from getAdapterPosition while
        // the layout is changing. The method returns true only when the listener consumes the
        // click, and false even after a toggle.
        if(position >=0 && position < mNLevelTreeNodeAdapter.getCount()){
            NLevelTreeNode node = mNLevelTreeNodeAdapter.getItem(position);
            if(node==null)return false;
            if(mOnTreeNodeClickListener != null &&  mOnTreeNodeClickListener.onTreeNodeClick(this, node)){
                return true;
            }
            if (mNLevelTreeNodeAdapter.getExpandedNodeList().contains(node)){
                mNLevelTreeNodeAdapter.collapseGroup(node);
            }else {
                mNLevelTreeNodeAdapter.expandGroup(node);
            }
        }
        return false;
    }

    @Deprecated
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        throw new RuntimeException("For NLevelRecyclerTreeView, use setAdapter(NLevelTreeNodeAdapter) instead of setAdapter(Adapter)");
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if(adapter instanceof NLevelTreeNodeAdapter)
        {
            setAdapter((NLevelTreeNodeAdapter)adapter);
        }
        else
        {
            throw new RuntimeException("For NLevelRecyclerTreeView, use setAdapter(NLevelTreeNodeAdapter) instead of setAdapter(ListAdapter)");
        }
    }

    public void setAdapter(NLevelTreeNodeAdapter adapter) {
        // The field is set before super.setAdapter, so it is already in place during that call.
        // The wrapper reads this field, not its adapter parameter.
        mNLevelTreeNodeAdapter = adapter;
        super.setAdapter(adapter);
    }

    @Deprecated
    @Override
    public void setOnItemClickListener(@Nullable AdapterView.OnItemClickListener itemClickListener) {
        throw new RuntimeException("For NLevelRecyclerTreeView, use setOnTreeNodeClickListener() instead of setOnItemClickListener()");
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        mOnTreeNodeClickListener = onTreeNodeClickListener;
    }

    @Override
    protected RecyclerView.Adapter wrapListAdapterInternal(final ListAdapter adapter) {
        // Takes the row count and view type from the tree adapter. Holders inflate the layout
        // whose id is the view type, or use an empty Space for -1, and binding runs the tree
        // adapter's getView on the holder's existing view.
        return new RecyclerView.Adapter() {
            private LayoutInflater mInflater;

            @Override
            public int getItemCount() {
                return mNLevelTreeNodeAdapter.getCount();
            }

            @Override
            public int getItemViewType(int position) {
                //不同的Node类型，可以指定不同的Layout
                return mNLevelTreeNodeAdapter.getItemViewType(position);
            }

            private LayoutInflater getLayoutInflater(){
                return mInflater == null ? mInflater = LayoutInflater.from(getContext()) : mInflater;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // A hidden row is only a Space placeholder, so there is nothing to bind.
                if(holder.getItemViewType() == -1) return;//不显示当前项
                // The holder's view is passed as convertView, so the tree adapter's getView reuses
                // it and does not inflate another.
                mNLevelTreeNodeAdapter.getView(position, holder.itemView, ((InnerViewHolder)holder).mParentViewGroup);
            }

            @Override
            @NonNull
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new InnerViewHolder(parent, viewType);
            }

            class InnerViewHolder extends RecyclerView.ViewHolder{
                public final ViewGroup mParentViewGroup;
                public InnerViewHolder(ViewGroup parentViewGroup, int viewType) {
                    // The view type is used directly as the layout resource id.
                    super(viewType == -1 ? new Space(getContext()) : getLayoutInflater().inflate(viewType, parentViewGroup,false));
                    this.mParentViewGroup = parentViewGroup;
                    //点击事件转给NLevelRecyclerTreeView.performItemClick处理
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) { performItemClick(v, getAdapterPosition(), -1); }
                    });
                }
            }
        };
    }
}
