/*
 * Loads state and region rows and links them into a tree of this entity. It uses the same
 * roots-then-childMap grouping as the organization tree but reads the ID and NAME columns. The
 * static buildChilds sets each child's parent and level before recursing, then appends the
 * collected children to the parent in one call. ID and name cannot be changed through the
 * ITreeNode setters, which do nothing.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ITreeNode;

public class StateRegionTreeEntityV1 extends BaseEntity implements ITreeNode {
    static public class Dao extends BaseEntityDao<StateRegionTreeEntityV1> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * Rows with a blank ParentID become roots, and the rest are grouped under their ParentID.
         * getTID and getID both read the ID column, so the containsKey check and the lookup use
         * the same key. Roots without children are skipped and keep a null children list.
         */
        public List<StateRegionTreeEntityV1> getListStateRegionEntity() {
            List<StateRegionTreeEntityV1> data =  getList(R.string.sql_get_stateRegions);
            List<StateRegionTreeEntityV1> rootList = new ArrayList<StateRegionTreeEntityV1>();
            final HashMap<String, List<StateRegionTreeEntityV1>> childMap = new HashMap<String, List<StateRegionTreeEntityV1>>(data.size());
            for(StateRegionTreeEntityV1 entity:data)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getParentID()))
                {
                    rootList.add(entity);
                }
                else
                {
                    List<StateRegionTreeEntityV1> children = childMap.get(entity.getParentID());
                    if(children == null){
                        childMap.put(entity.getParentID(),children=new ArrayList<StateRegionTreeEntityV1>());
                    }
                    children.add(entity);
                }
            }
            for(StateRegionTreeEntityV1 entity:rootList)
            {
                if(!childMap.containsKey(entity.getTID()))continue;
                entity.setLevel(0);
                StateRegionTreeEntityV1.buildChilds(entity, childMap.get(entity.getID()), childMap, 1);
            }
            return rootList;
        }
    }

    /**
     * Recursive depth-first build in which children get their level and parent before their own
     * subtree is built. The parent's list is appended to rather than replaced, so calling this
     * twice for one parent lists its children twice. Example: a root with two children, one of
     * which has a child, gives levels 0, 1, 1 and 2.
     */
    public static void buildChilds(StateRegionTreeEntityV1 parentNode, List<StateRegionTreeEntityV1> children, HashMap<String, List<StateRegionTreeEntityV1>> childMap, int level) {
        final List<ITreeNode> childNodes = new ArrayList<>(children.size());
        for(StateRegionTreeEntityV1 child : children)
        {
            child.setParentNode(parentNode);
            child.setLevel(level);
            childNodes.add(child);
            if(!childMap.containsKey(child.getID())) continue;
            buildChilds(child, childMap.get(child.getID()), childMap, level + 1);
        }
        parentNode.addChilds(childNodes);
    }

    private List<ITreeNode> mChilds;

    @Override
    public <T extends ITreeNode> void addChilds(List<T> children) {
        if(mChilds == null){
            mChilds = new ArrayList<>();
        }
        mChilds.addAll(children);
    }

    @Override
    public List<ITreeNode> getChilds() {
        return mChilds;
    }
    @Override
    public CharSequence getID() {
        return getValue("ID");
    }
    /**
     * Does nothing; the ID comes only from the loaded row's ID column.
     */
    @Override
    public void setID(String id) {}

    public String getParentID()
    {
        return getValue("ParentID");
    }

    /**
     * Package-private parent link set by buildChilds; it stays null for roots.
     */
    StateRegionTreeEntityV1 mParent;

    public StateRegionTreeEntityV1 getParent() {
        return mParent;
    }

    public void setParentNode(StateRegionTreeEntityV1 parent) {
            this.mParent = parent;
    }

    private int mLevel;
    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public void setLevel(int level) {
        this.mLevel = level;
    }

    @Override
    public CharSequence getName() {
        return getValue("NAME");
    }

    @Override
    public void setName(String name) {}

    /**
     * Reads the ID column, the same value as getID.
     */
    public String getTID() {
        return getValue("ID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
}
