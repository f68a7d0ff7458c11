/*
 * A contract for nodes linked by a parent key, and NodeUtil, which turns a flat list into a
 * forest. buildTreeStructure indexes the nodes by key and takes each node with a blank parent key
 * as a level-0 root. It then attaches children recursively, removing each attached node from the
 * index so it is placed only once. Entries left in the index at the end are logged, not returned.
 * getAllNodeKey lists name|key lines depth first.
 */
package net.fentalio.vsfa.v003v.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

/**
 * 任意树结构要实现的接口
 */
public interface ITreeNode2<T extends ITreeNode2> {
    /**树节点名称*/
    CharSequence getNodeName();
    void setNodeName(CharSequence value);
    /**树节点id*/
    String getNodeKey();
    void setNodeKey(String sid);
    /**树节点的父节点id*/
    String getParentNodeKey();
    void setParentNodeKey(String sid);
    /**该节点的子节点列表*/
    List<T> getChilds();
    void setChilds(List<T> childs);
    /**树节点级别,从0开头*/
    int getNodeLevel();
    void setNodeLevel(int value);

    class NodeUtil{

        /**
         * 给定的节点集合,重新构建树结构的数据结构
         * @param nodes 节点集合
         * @param <T> 节点元素的类型
         * @return 满足原先的集合中的元素层级关系的列表
         */
        public static <T extends ITreeNode2> List<T> buildTreeStructure(List<T> nodes){
            List<T> result = new LinkedList<>();
            if(nodes==null){
                return result;
            }

            Map<String, T> mapNodes = new LinkedHashMap<>();
            for(T node: nodes) {
                // With duplicate keys, the later node replaces the earlier one in the map, so only
                // the later one can be attached as a child.
                mapNodes.put(node.getNodeKey(), node);
            }
            for(T node: nodes) {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(node.getParentNodeKey())) {
                    //默认是0开头的树结构
                    node.setNodeLevel(0);
                    result.add(node);
                    // Removing the roots from the map keeps them from also being attached as
                    // children.
                    mapNodes.remove(node.getNodeKey());
                }
            }
            for(T node: result) {
                findAndAddChildNode(node,mapNodes);
            }

            // Nodes whose parent key never matches a node reached from a root stay in the map and
            // are missing from the result.
            if(!mapNodes.isEmpty()){
                LogEx.e("buildTreeStructure", "构建树结构数据时出现遗留的节点数据,理论上是不应该会出现的");
            }
            return result;
        }

        private static <T extends ITreeNode2> void findAndAddChildNode(T parent,Map<String,T> mapNodes){
            if(mapNodes==null||mapNodes.isEmpty()){
                return;
            }
            List<String> keys = new ArrayList<>();
            for(T node: mapNodes.values()){
                // The parent's key must be non-null, because equals is called on it.
                if(parent.getNodeKey().equals(node.getParentNodeKey())){
                    keys.add(node.getNodeKey());
                    addChild(parent,node);
                }
            }

            // The removal runs after the loop, because removing from the map while iterating its
            // values would throw ConcurrentModificationException.
            for(String key: keys){
                mapNodes.remove(key);
            }

            // The recursion visits every child of this parent, including children it already had
            // before this call.
            if(parent.getChilds()!=null){
                //noinspection unchecked
                for(ITreeNode2 item: (List<ITreeNode2>) parent.getChilds()){
                    //noinspection unchecked
                    findAndAddChildNode((T)item,mapNodes);
                }
            }
        }

        private static <T extends ITreeNode2> void addChild(T parent,T child){
            // The level is the parent's level plus 1, so a child of a root gets 1 and a grandchild
            // gets 2.
            child.setNodeLevel(parent.getNodeLevel() + 1);
            List<T> childList = parent.getChilds();
            // When the parent has no list yet, a new one is created and stored back through
            // setChilds.
            if(childList==null){
                childList = new LinkedList<>();
            }
            childList.add(child);
            parent.setChilds(childList);
        }

        /**
         * 获取树结构的全部key
         * @param root 根节点
         * @param <T> 节点元素的类型
         * @return 满足接口的node中的name|key列表
         */
        public static <T extends ITreeNode2> String getAllNodeKey(T root) {
            StringBuilder sb = new StringBuilder();
            sb.append(root.getNodeName()).append("|").append(root.getNodeKey()).append("\n");
            if(root.getChilds()!=null) {
                //noinspection unchecked
                for(ITreeNode2 item: (List<ITreeNode2>) root.getChilds()) {
                    sb.append(getAllNodeKey(item));
                }
            }
            return sb.toString();
        }
    }
}
