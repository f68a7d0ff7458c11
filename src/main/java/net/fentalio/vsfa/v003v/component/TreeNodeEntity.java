/*
 * Plain mutable tree node that holds a key, a display name, a level, a parent key and a child
 * list. Each is read and written through the ITreeNode2 accessors, with no checks and no derived
 * values.
 */
package net.fentalio.vsfa.v003v.component;

import java.util.List;

public final class TreeNodeEntity<T extends ITreeNode2> implements ITreeNode2<T> {
    /**
     * Stays null until setChilds is called, because neither constructor creates a list.
     */
    private List<T> mChilds;
    private String mNodeKey;
    private int mLevel;
    private CharSequence mNodeName;
    private String mParentNodeKey;

    public TreeNodeEntity(){
    }

    /**
     * Leaves the level at 0, and the parent key and children at null, until their setters are
     * called.
     */
    public TreeNodeEntity(String nodeKey, CharSequence nodeName){
        setNodeKey(nodeKey);
        setNodeName(nodeName);
    }

    @Override
    public List<T> getChilds() {
        return mChilds;
    }

    @Override
    public void setChilds(List<T> value) {
        mChilds = value;
    }

    @Override
    public String getNodeKey() {
        return mNodeKey;
    }

    @Override
    public void setNodeKey(String nodeKey) {
        this.mNodeKey= nodeKey;
    }

    @Override
    public int getNodeLevel() {
        return mLevel;
    }

    @Override
    public void setNodeLevel(int value) {
        this.mLevel=value;
    }

    @Override
    public CharSequence getNodeName() {
        return mNodeName;
    }

    @Override
    public void setNodeName(CharSequence value) {
        mNodeName=value;
    }

    @Override
    public String getParentNodeKey() {
        return mParentNodeKey;
    }

    @Override
    public void setParentNodeKey(String value) {
        this.mParentNodeKey=value;
    }
}
