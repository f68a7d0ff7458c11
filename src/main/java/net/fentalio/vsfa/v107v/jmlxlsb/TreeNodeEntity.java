/*
 * Tree node whose key, name and parent key live in BaseEntity's value store, while its children
 * list and level are plain fields. A node thus refers to its parent through ParentNodeKey and
 * holds its children directly.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.vsfa.v003v.component.ITreeNode2;

public class TreeNodeEntity<T extends ITreeNode2> extends BaseEntity implements ITreeNode2<T> {
    @Override
    public List<T> getChilds() {
        // Returns the list as held, which is null until setChilds is called.
        return mChilds;
    }

    @Override
    public void setChilds(List<T> childs) {
        mChilds = childs;
    }

    /**
     * Children and level are kept outside the value store and change only through setChilds and
     * setNodeLevel.
     */
    private List<T> mChilds;

    @Override
    public String getNodeKey() {
        return getValue("NodeKey");
    }

    @Override
    public void setNodeKey(String value) {
        this.setValue("NodeKey", value);
    }

    /**
     * The level is 0 until setNodeLevel is called.
     */
    @Override
    public int getNodeLevel() {
        return mLevel;
    }

    @Override
    public void setNodeLevel(int value) {
        mLevel = value;
    }

    @Override
    public String getNodeName() {
        return getValue("NodeName");
    }

    @Override
    public void setNodeName(CharSequence value) {
        // A null name is stored as null; any other CharSequence is stored in its String form.
        setValue("NodeName",value == null ? null : value.toString());
    }

    private int mLevel;

    @Override
    public String getParentNodeKey() {
        return getValue("ParentNodeKey");
    }

    @Override
    public void setParentNodeKey(String PNodeKey) {
        setValue("ParentNodeKey",PNodeKey);
    }
}
