/*
 * Turns flat region rows into a tree. getListStateRegionEntity loads every row, treats rows with a
 * blank ParentID as roots and groups the rest in a map from parent ID to children. It then calls
 * buildChilds on each root that has children. buildChilds walks that map depth first, setting each
 * child's parent and level and attaching the children to their parent.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v031v.worktemplate.wbysp.ITreeNode;

public class StateRegionTreeEntity extends BaseEntity implements ITreeNode {

    /**
     * Roots are level 0 and each generation adds one: root 0, child 1, grandchild 2. mLevel
     * defaults to 0, so roots without children also report 0.
     */
    private int mLevel;
    StateRegionTreeEntity mParent;
    /**
     * Stays null until addChilds runs, so getChilds returns null for a leaf rather than an empty
     * list.
     */
    private List<ITreeNode> mChilds;

    @Override
    public CharSequence getID() {
        return getValue("ID");
    }

    @Override
    public void setID(String id) {

    }

    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public CharSequence getName() {
        return getValue("NAME");
    }

    @Override
    public void setName(String name) {

    }


    public static void buildChilds(StateRegionTreeEntity entity, List<StateRegionTreeEntity> childs, HashMap<String, List<StateRegionTreeEntity>> tempMap, int level) {
        List<ITreeNode> _childs = new ArrayList<>(childs.size());
        for (StateRegionTreeEntity child : childs) {
            child.setParentNode(entity);
            child.setLevel(level);
            _childs.add(child);
            // Only children that appear as keys in the map recurse; the rest stay leaves.
            if (!tempMap.containsKey(child.getID())) continue;
            buildChilds(child, tempMap.get(child.getID()), tempMap, level + 1);
        }
        // The children are attached after the loop, in the order the query returned them.
        entity.addChilds(_childs);
    }

    @Override
    public <T extends ITreeNode> void addChilds(List<T> childs) {
        if (mChilds == null)
            mChilds = new ArrayList<>();
        mChilds.addAll(childs);
    }

    @Override
    public List<ITreeNode> getChilds() {
        return mChilds;
    }

    @Override
    public void setLevel(int mLevel) {
        this.mLevel = mLevel;
    }

    public StateRegionTreeEntity getParent() {
        return mParent;
    }

    public void setParentNode(StateRegionTreeEntity parentNode) {
        this.mParent = parentNode;
    }

    public String getParentID() {
        return getValue("ParentID");
    }

    public String getTID() {
        // Reads the "ID" column, the same one getID reads.
        return getValue("ID");
    }

    public void setTID(String s) {
        setValue("TID", s);
    }

    public static class StateRegionTreeEntityDao extends BaseEntityDao<StateRegionTreeEntity> {


        public StateRegionTreeEntityDao(Context context) {
            super(context);
        }

        public static Map<String, String> getStateIdAndNameByPcd(String province, String city, String county) {
            // Province, city and county are bound in that order, and DBHelper turns the cursor
            // into a string map.
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_state_id_and_name_by_pcd, new String[]{province, city, county}));
        }

        public static String getStateRegionName(String provinceCode) {
            return TextUtils.valueOfNoNull(
                    DBHelper.getScalar(R.string.sql_get_stateRegionName, new Object[]{provinceCode}));
        }

        public List<StateRegionTreeEntity> getListStateRegionEntity() {

            List<StateRegionTreeEntity> listAllStateRegions = getList(R.string.sql_get_stateRegions, new Object[]{});

            List<StateRegionTreeEntity> listRoot = new ArrayList<>();

            // Rows with a non-blank ParentID are grouped under that ID in query order; a group
            // whose parent row was not loaded stays in the map but never joins the tree.
            HashMap<String, List<StateRegionTreeEntity>> tempMap = new HashMap<>(listAllStateRegions.size());
            for (StateRegionTreeEntity data : listAllStateRegions) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(data.getParentID())) {
                    listRoot.add(data);
                    continue;
                }
                List<StateRegionTreeEntity> childs = tempMap.get(data.getParentID());
                if (childs == null) {
                    childs = new ArrayList<>();
                    tempMap.put(data.getParentID(), childs);
                }
                childs.add(data);
            }

            for (StateRegionTreeEntity data : listRoot) {
                if (!tempMap.containsKey(data.getTID())) continue;
                data.setLevel(0);
                buildChilds(data, tempMap.get(data.getID()), tempMap, 1);
            }

            return listRoot;
        }
    }
}
