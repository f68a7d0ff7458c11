/*
 * Defines the contract for a tree node that has an ID, a name, a depth level and a list of child
 * nodes. It also has a helper that flattens a whole subtree into text.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import java.util.List;

public interface ITreeNode
{
    class NodeUtils{
        /**
         * Walks the tree depth first, writing one "name|id" line per node, with each parent before
         * its children. Example: a root R with children A and B gives "R|r\nA|a\nB|b\n". A null
         * child list is treated as a leaf.
         */
        public static <T extends ITreeNode> String getAllId(T tree){
            StringBuilder sb=new StringBuilder();
            sb.append(tree.getName()).append("|").append(tree.getID()).append("\n");
            if(tree.getChilds()!=null){
                for (ITreeNode node:tree.getChilds()) {
                    sb.append(NodeUtils.getAllId(node));
                }
            }
            return sb.toString();
        }
    }

    public <T extends ITreeNode> List<T> getChilds();

    public <T extends ITreeNode> void addChilds(List<T> childs);

    public CharSequence getID();

    public void setID(String value);

    public CharSequence getName();

    public void setName(String value);

    int getLevel();

    public void setLevel(int value);
}
