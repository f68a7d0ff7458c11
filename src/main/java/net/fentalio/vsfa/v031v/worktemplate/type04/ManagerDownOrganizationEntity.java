/*
 * Stores a row of the ManagerDownOrganization table, with its download status and time, and serves
 * it as a node of an organization tree. The nested Dao reads and saves rows through SQL resources.
 * getManagerHadDownOrganizationTree loads all downloaded rows, groups them by ParentID, then walks
 * down from each root through the recursive addChilds overload, setting each child's parent link
 * and depth. Parent, children and level are kept in plain fields, while every other value goes
 * through getValue and setValue.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.ITreeNodeEx;

public class ManagerDownOrganizationEntity extends BaseEntity implements ITreeNodeEx {
    /**
     * Text codes held in the Status column; compare them as strings, since getStatus returns the
     * raw value.
     */
    public static final String DOWN_STATUS_OF_UNDONE = "0";
    public static final String DOWN_STATUS_OF_DOING = "1";
    public static final String DOWN_STATUS_OF_DONESUCCESSFUL = "2";
    public static final String DOWN_STATUS_OF_DONEFAIL = "3";

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getOrgName() {
        return getValue("OrgName");
    }

    public void setOrgName(String value) {
        setValue("OrgName", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsLeafNode() {
        return getValue("IsLeafNode");

    }

    public void setIsLeafNode(String value) {
        setValue("IsLeafNode", value);
    }

    public String getOrgNumber() {
        return getValue("OrgNumber");
    }


    /**
     * 获取下载状态
     * （下载状态（状态，0：未下载组织，1：下载中，2：组织下载成功，3：组织下载失败））
     */
    public String getStatus() {
        return getValue("Status");
    }

    /**
     * 设置下载状态
     */
    public void setStatus(String value) {
        setValue("Status", value);
    }


    /**
     * 取得下载时间
     */
    public String getDownTime() {
        return getValue("DownTime");
    }

    /**
     * 设置下载时间
     */
    public void setDownTime(String value) {
        setValue("DownTime", value);
    }


    /**
     * Tree links filled by addChilds and setParentNode; a leaf or a root without children keeps
     * mChilds null.
     */
    public ITreeNodeEx mPatentNode;
    public List<ITreeNode> mChilds;
    /**
     * Depth in the tree, 0 for roots; a plain field, not a column value, assigned only while
     * building the tree.
     */
    private int mLevel;

    @Override
    public CharSequence getID() {
        // Reads the same TID column as getTID, so tree map keys and node IDs agree.
        return getValue("TID");
    }

    @Override
    public void setID(String id) {
        setValue("TID", id);
    }

    public String getParentID() {
        return getValue("ParentID");
    }

    public void setParentID(String parentId) {
        setValue("ParentID", parentId);
    }

    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public void setLevel(int lv) {
        mLevel = lv;
    }

    @Override
    public CharSequence getName() {
        // The tree label comes from the Name column, which is separate from OrgName.
        return getValue("Name");
    }

    @Override
    public void setName(String name) {
        setValue("Name", name);
    }

    @Override
    public List<ITreeNode> getChilds() {
        return mChilds;
    }

    @Override
    public <T extends ITreeNode> void addChilds(List<T> childs) {
        // Appends to any existing children and sets neither parent nor level on them, unlike the
        // four-argument overload used by the tree build.
        if (mChilds == null) {
            mChilds = new ArrayList<>();
        }
        mChilds.addAll(childs);
    }

    @Override
    public <T extends ITreeNodeEx> void setParentNode(T parentNode) {
        this.mPatentNode = parentNode;
    }

    @Override
    public ITreeNodeEx getParentNode() {
        return mPatentNode;
    }


    public static class Dao extends BaseEntityDao<ManagerDownOrganizationEntity> {

        private static String TALBE_NAME = "ManagerDownOrganization";

        public Dao(Context context) {
            super(context);
        }

        public static List<String> getHadDownloadOrgIdList() {
            // Static, so it runs through DBHelper without a Dao instance and returns one TID
            // string per row of the query.
            return DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_had_download_organization_tid));
        }
        /**
         * 查询已下载的组织机构
         */
        public List<ManagerDownOrganizationEntity> getDownOrganization() {
            return getList(R.string.sql_get_had_down_organization);
        }

        /**
         * 根据机构ID获取已下载的组织机构
         */
        public ManagerDownOrganizationEntity getDownOrganizationByOrgId(String orgId) {
            List<ManagerDownOrganizationEntity> list = getListByArgs(R.string.sql_get_downOrganization_by_id, new String[]{orgId});
            // Returns the first matching row, or null when the query finds none.
            if (list.size() > 0) {
                return list.get(0);
            }
            return null;
        }

        // 根据父节点ID获取表中已存在的子组织机构
        public List<ManagerDownOrganizationEntity> getDownOrganizationByParentId(String dataScopeTidDept, String parentId) {
            // Arguments go in the order the SQL placeholders take them: parentId first, then
            // dataScopeTidDept, the reverse of the parameter list.
            return getListByArgs(R.string.sql_get_orgs_by_parent_id, new String[]{parentId, dataScopeTidDept});
        }


        /**
         * 保存下载的组织机构数据
         */
        public void save(List<ManagerDownOrganizationEntity> list) {
            // Any exception from the base save is logged as a warning and not rethrown, so the
            // caller gets no sign of failure.
            try {
                save(TALBE_NAME, list);
            } catch (Exception e) {
                LogEx.w(ManagerDownOrganizationEntity.class.getSimpleName(), e);
            }
        }

        /*
     * 获取已下载的组织机构并组装成树
     */
        public List<ManagerDownOrganizationEntity> getManagerHadDownOrganizationTree() {
            List<ManagerDownOrganizationEntity> organizationList = getList(R.string.sql_get_had_down_organzation_tree);
            List<ManagerDownOrganizationEntity> firstList = new ArrayList<>();
            // firstMap maps a ParentID to its child rows; allNodeMap maps each TID to its row so a
            // child can find its parent object.
            HashMap<String, List<ManagerDownOrganizationEntity>> firstMap = new HashMap<>(organizationList.size());
            Map<String, ManagerDownOrganizationEntity> allNodeMap = new HashMap<>();// 存储所有需要嵌套的Organization
            List<ManagerDownOrganizationEntity> childs;
            for (ManagerDownOrganizationEntity item : organizationList) {
                allNodeMap.put(item.getTID(), item);
                // A blank or whitespace-only ParentID marks a root.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getParentID())) {
                    firstList.add(item);
                } else {//找到子节点并添加至父节点
                    childs = firstMap.get(item.getParentID());
                    if (childs == null) {
                        childs = new ArrayList<>();
                        firstMap.put(item.getParentID(), childs);
                    }

                    childs.add(item);
                }
            }

            //只为有子节点的根节点构建子树
            for (ManagerDownOrganizationEntity first : firstList) {
                // Roots without children stay in the result with no child list, and rows whose
                // ParentID matches no reached node are attached nowhere. Example: A root, B under
                // A, C under B, D root gives firstMap {A:[B], B:[C]}; A gets level 0, B level 1, C
                // level 2, and D is returned alone.
                if (!firstMap.containsKey(first.getTID())) {
                    continue;
                }
                first.setLevel(0);
                first.addChilds(firstMap.get(first.getID()), firstMap, 1, allNodeMap);
            }
            return firstList;
        }

    }

    /**
     * 添加下一级菜单
     */
    public void addChilds(List<ManagerDownOrganizationEntity> childList, HashMap<String, List<ManagerDownOrganizationEntity>> childMap, int lv, Map<String, ManagerDownOrganizationEntity> allNodeMap) {
        // Replaces mChilds rather than appending, so calling it twice on a node keeps only the
        // last list.
        ManagerDownOrganizationEntity child;
        mChilds = new ArrayList<>(childList.size());
        for (ManagerDownOrganizationEntity item : childList) {
            child = item;
            // The parent is looked up by ParentID in allNodeMap, which holds every loaded row, so
            // it resolves to the node whose list holds this child.
            child.setParentNode(allNodeMap.get(child.getParentID()));
            child.setLevel(lv);
            mChilds.add(child);

            // Recurses only for children that have their own entry in childMap, one level deeper
            // each time.
            if (!childMap.containsKey(child.getID())) {
                continue;
            }

            child.addChilds(childMap.get(item.getID()), childMap, lv + 1, allNodeMap);
        }
    }
}
