/*
 * Represents an organization row as a tree node. Its children, parent link and depth are held in
 * memory only and are never stored as columns. The DAO loads every organization, groups the rows
 * that have a ParentID by that parent, and links each root's descendants recursively. It returns
 * only the roots.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

public class OrganizationTreeEntity extends BaseEntity implements ITreeNodeEx
{
    /**
     * Depth in the built tree. Roots are 0, their children 1, and so on.
     */
    public int mLevel;
    private ITreeNodeEx mParent;

    /**
     * Replaces any existing child list with the given entries. Each entry gets this level and this
     * node as its parent, and the method recurses with level+1 for entries that have their own
     * bucket in maps.
     */
    public void addChilds(List<OrganizationTreeEntity> eis, HashMap<String,List<OrganizationTreeEntity>> maps,int level){
        mChilds=new ArrayList<>(eis.size());
        for (OrganizationTreeEntity ei:eis) {
            ei.setLevel(level);
            ei.setParentNode(this);
            mChilds.add(ei);
            if(!maps.containsKey(ei.getID()))
                continue;
            ei.addChilds(maps.get(ei.getID()),maps,level+1);
        }
    }

    /**
     * Stays null until children are added, so a leaf returns null from getChilds.
     * NodeUtils.getAllId treats a null list as having no children.
     */
    public List<ITreeNode> mChilds;
    @Override
    public <T extends ITreeNode> List<T> getChilds() {
        // Unchecked cast, so the element type is whatever the caller asks for.
        return (List<T>) mChilds;
    }

    @Override
    public <T extends ITreeNode> void addChilds(List<T> childs) {
        // Created on demand so that appending also works on a leaf.
        if(mChilds==null)
            mChilds=new ArrayList<>();
        mChilds.addAll(childs);
    }

    @Override
    public CharSequence getID() {
        // The node ID is the TID column, the same value as getTID.
        return getValue("TID");
    }

    @Override
    public void setID(String value) {
        setValue("TID",value);
    }

    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public void setLevel(int value) {
        mLevel=value;
    }

    @Override
    public CharSequence getName() {
        return getValue("Name");
    }

    @Override
    public void setName(String value) {
        setValue("Name",value);
    }

    public String getParentID() {
        return getValue("ParentID");
    }

    @Override
    public <T extends ITreeNodeEx> T getParentNode() {
        return (T)mParent;
    }

    @Override
    public <T extends ITreeNodeEx> void setParentNode(T value) {
        mParent=value;
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class OrganizationEntityDao extends BaseEntityDao<OrganizationTreeEntity>
    {
        public OrganizationEntityDao(Context context)
        {
            super(context);
        }

        public List<OrganizationTreeEntity> getListOrganizationEntity(){
            // Rows with a blank ParentID become roots. All other rows are put into the list for
            // their ParentID.
            List<OrganizationTreeEntity> datas=getList(R.string.sql_get_organizations, new Object[0]);
            List<OrganizationTreeEntity> entities = new ArrayList<>();
            HashMap<String,List<OrganizationTreeEntity>> maps=new HashMap<>(datas.size());
            for (OrganizationTreeEntity data:datas) {
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(data.getParentID())){
                        entities.add(data);
                        continue;
                    }
                    List<OrganizationTreeEntity> treeEis = maps.get(data.getParentID());
                    if(treeEis==null){
                        treeEis=new ArrayList<>();
                        maps.put(data.getParentID(),treeEis);
                    }
                treeEis.add(data);
            }
            // Roots with no children keep the default level 0 and a null child list.
            for (OrganizationTreeEntity ei:entities) {
                if(!maps.containsKey(ei.getTID()))
                    continue;
                ei.setLevel(0);
                ei.addChilds(maps.get(ei.getID()),maps,1);
            }
            return entities;
        }

        public List<OrganizationTreeEntity> getListPerson(CharSequence keyword){
            // The keyword is bound as the only parameter of the SQL stored in the string resource.
            return  getList(R.string.get_sql_organPerson,new Object[]{keyword});
        }
    }
}
