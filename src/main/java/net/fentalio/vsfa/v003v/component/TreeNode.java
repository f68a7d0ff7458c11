package net.fentalio.vsfa.v003v.component;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

/**
 * 通用树节点:由任意一组带 ID/ParentID 的数据构建(见 {@link #buildTree}),Tag 保存构建它的原始数据
 */
public class TreeNode implements ITreeNodeEx {
    private String mID;
    private String mName;
    private String mTips;
    private int mLevel;
    private Object mTag;
    private TreeNode mParent;
    private final List<TreeNode> mChilds = new ArrayList<>();

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getID() {
        return mID;
    }

    @Override
    public void setID(String id) {
        mID = id;
    }

    @Nullable
    public String getTips() {
        return mTips;
    }

    public void setTips(@Nullable String tips) {
        mTips = tips;
    }

    /**
     * 节点级别,根节点为0
     */
    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public void setLevel(int value) {
        mLevel = value;
    }

    /**
     * 构建此节点的原始数据;手工创建的节点(如"全部")为null
     */
    @Nullable
    public Object getTag() {
        return mTag;
    }

    public void setTag(@Nullable Object tag) {
        mTag = tag;
    }

    @Nullable
    public TreeNode getParent() {
        return mParent;
    }

    public void setParent(@Nullable TreeNode parent) {
        mParent = parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ITreeNodeEx> T getParentNode() {
        return (T) mParent;
    }

    @Override
    public <T extends ITreeNodeEx> void setParentNode(T parentNode) {
        mParent = (TreeNode) parentNode;
    }

    @NonNull
    @Override
    public List<TreeNode> getChilds() {
        return mChilds;
    }

    /**
     * 追加子节点;子节点的级别随之设为本节点级别+1(含其下各级)
     */
    @Override
    public <T extends ITreeNode> void addChilds(List<T> childList) {
        if (childList == null) return;
        for (T child : childList) {
            TreeNode node = (TreeNode) child;
            mChilds.add(node);
            node.setLevelDeep(mLevel + 1);
        }
    }

    private void setLevelDeep(int level) {
        mLevel = level;
        for (TreeNode child : mChilds) {
            child.setLevelDeep(level + 1);
        }
    }

    public boolean isLeaf() {
        return mChilds.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return TextUtils.valueOfNoNull(mName);
    }

    /**
     * 从原始数据取节点字段
     */
    public interface OnTreeNodeFieldDataExtractListener<T> {
        @NonNull
        String getParentId(@NonNull T data);

        @NonNull
        String getID(@NonNull T data);

        @NonNull
        String getName(@NonNull T data);

        @Nullable
        String getTips(@NonNull T data);
    }

    /**
     * 按 ID/ParentID 把数据组装成树,返回根节点列表(保持数据原有顺序).
     * ParentID 为空或找不到对应节点的数据作为根节点;ID重复时后者覆盖前者.
     *
     * @param idAndNodeMap 非null时,放入全部节点(ID → 节点),供按ID查找
     */
    @NonNull
    public static <T> List<TreeNode> buildTree(@Nullable List<T> dataList, @Nullable Map<String, TreeNode> idAndNodeMap,
                                               @NonNull OnTreeNodeFieldDataExtractListener<T> listener) {
        List<TreeNode> roots = new ArrayList<>();
        if (dataList == null || dataList.isEmpty()) return roots;
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();
        Map<TreeNode, String> parentIdMap = new LinkedHashMap<>();
        for (T data : dataList) {
            TreeNode node = new TreeNode();
            node.setID(listener.getID(data));
            node.setName(listener.getName(data));
            node.setTips(listener.getTips(data));
            node.setTag(data);
            nodeMap.put(TextUtils.valueOfNoNull(node.getID()), node);
            parentIdMap.put(node, TextUtils.valueOfNoNull(listener.getParentId(data)));
        }
        for (Map.Entry<TreeNode, String> entry : parentIdMap.entrySet()) {
            TreeNode node = entry.getKey();
            if (nodeMap.get(TextUtils.valueOfNoNull(node.getID())) != node) continue;//被重复ID覆盖
            TreeNode parent = nodeMap.get(entry.getValue());
            if (parent == null || parent == node || isAncestor(node, parent)) {
                roots.add(node);
            } else {
                node.setParent(parent);
                parent.mChilds.add(node);
            }
        }
        for (TreeNode root : roots) {
            root.setLevelDeep(0);
        }
        if (idAndNodeMap != null) {
            idAndNodeMap.putAll(nodeMap);
        }
        return roots;
    }

    private static boolean isAncestor(TreeNode node, TreeNode target) {
        for (TreeNode p = target.getParent(); p != null; p = p.getParent()) {
            if (p == node) return true;
        }
        return false;
    }

    /**
     * 节点自身及其全部下级节点的 "名称|ID" 行,用于判断某ID是否属于所选节点之下
     */
    @NonNull
    public static String getAllId(@NonNull TreeNode root) {
        return ITreeNode.NodeUtils.getAllId(root);
    }

    /**
     * 从根到该节点的名称路径,例: "广东省/深圳市/南山区"
     */
    @NonNull
    public static String getFullTreeNodePathDisplayString(@Nullable TreeNode node) {
        LinkedList<String> names = new LinkedList<>();
        for (TreeNode p = node; p != null; p = p.getParent()) {
            names.addFirst(TextUtils.valueOfNoNull(p.getName()));
        }
        return android.text.TextUtils.join("/", names);
    }

    /**
     * 用给定的SQL(以 ?1 绑定ID,返回 父ID, 名称 两列)从该ID逐级向上查找,返回从根开始的名称路径;
     * 查不到的ID结束查找(查不到任何一级时为空字符串)
     */
    @NonNull
    public static String getFullTreeNodePathDisplayString(@NonNull String sqlOfParentIdAndName, @Nullable String id) {
        LinkedList<String> names = new LinkedList<>();
        Set<String> visited = new HashSet<>();
        String currentId = id;
        while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(currentId) && visited.add(currentId)) {
            Cursor cursor = DBHelper.getCursorByArgs(sqlOfParentIdAndName, currentId);
            if (cursor == null) break;
            try {
                if (!cursor.moveToFirst()) break;
                names.addFirst(TextUtils.valueOfNoNull(cursor.getString(1)));
                currentId = cursor.getString(0);
            } finally {
                cursor.close();
            }
        }
        return android.text.TextUtils.join("/", names);
    }
}
