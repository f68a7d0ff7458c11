/*
 * A contract for tree nodes with a name, an id, typed child lists and a level, plus helpers.
 * NodeUtil inherits the key-based builders of ITreeNode2.NodeUtil, and NodeUtils lists the names
 * and ids of a tree.
 */
package net.fentalio.vsfa.v003v.component;

import java.util.List;

public interface ITreeNode {
    /**树节点名称*/
    CharSequence getName();
    void setName(String name);
    /**树节点id*/
    CharSequence getID();
    void setID(String sid);
    <T extends ITreeNode> List<T> getChilds();
    <T extends ITreeNode> void addChilds(List<T> childList);
    int getLevel();
    void setLevel(int value);

    /**
     * 按父节点key构建树、获取全部节点key：ITreeNode2(按key组织的节点，如TreeNodeEntity)的工具方法
     */
    class NodeUtil extends ITreeNode2.NodeUtil {
    }

    public static class NodeUtils{

        /**
         * 获取树结构的全部id
         * @param root 根节点
         * @param <T> 节点元素的类型
         * @return 满足接口的node中的name|id列表
         */
        public static <T extends ITreeNode> String getAllId(T root) {
            // The root must be non-null; its line is written before its children's lines, depth
            // first.
            StringBuilder sb = new StringBuilder();
            sb.append(root.getName()).append("|").append(root.getID()).append("\n");
            // A null child list is treated as a leaf.
            if(root.getChilds()!=null) {
                for(T item : root.<T>getChilds()){
                    sb.append(getAllId(item));
                }
            }
            return sb.toString();
        }
    }
}
