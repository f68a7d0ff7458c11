/*
 * Loads organization rows and links them into an in-memory tree of this entity, then narrows that
 * tree to the organizations the logged-in user may see. The DAO reads every row with one query and
 * groups the non-root rows by ParentID. It then wires each root's subtree through the
 * three-argument addChilds, which sets level and parent as it recurses. getCurrentUserRootOrg
 * takes such a root list and the visible organization IDs from RS46_PersonOrg_AuthorizeEntity,
 * searches the roots for nodes whose ID is visible, and returns one node or a synthetic "所有" root
 * that groups several. Node ID and name are kept as the TID and Name values of the base entity.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.ITreeNodeEx;

public class SCM05_LesseeTreeEntity2 extends BaseEntity implements ITreeNodeEx {
    static public class DAO extends BaseEntityDao<SCM05_LesseeTreeEntity2> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Rows with a blank ParentID become roots, and every other row is filed under its ParentID
         * in childMap. A row whose ParentID chain never reaches a root is not linked anywhere, so
         * it is left out of the result.
         */
        public List<SCM05_LesseeTreeEntity2> getListOrganizationEntity() {
            List<SCM05_LesseeTreeEntity2> data =  getList(R.string.sql_get_organizations);
            List<SCM05_LesseeTreeEntity2> rootList = new ArrayList<SCM05_LesseeTreeEntity2>();
            final HashMap<String, List<SCM05_LesseeTreeEntity2>> childMap = new HashMap<String, List<SCM05_LesseeTreeEntity2>>(data.size());
            for(SCM05_LesseeTreeEntity2 entity:data)
            {
                if(TextUtils.isEmptyOrOnlyWhiteSpace(entity.getParentID()))
                {
                    rootList.add(entity);
                }
                else
                {
                    List<SCM05_LesseeTreeEntity2> children = childMap.get(entity.getParentID());
                    if(children == null){
                        childMap.put(entity.getParentID(),children=new ArrayList<SCM05_LesseeTreeEntity2>());
                    }
                    children.add(entity);
                }
            }
            for(SCM05_LesseeTreeEntity2 entity:rootList)
            {
                // getTID and getID both read TID, so the key checked here is the key looked up two
                // lines below. A root without children is skipped, keeps a null mChilds, and
                // reports level 0 only through the int default.
                if(!childMap.containsKey(entity.getTID()))continue;
                entity.setLevel(0);
                entity.addChilds(childMap.get(entity.getID()),childMap,1);
            }
            return rootList;
        }

        /**
         * ID of the synthetic root built by createFakeRootNode; compare a node's ID with it to
         * tell that root apart from real organization rows.
         */
        public static final String FAKE_ROOT_ORG_TID = "FakeRootOrgId";
        /**
         * Builds a level-0 root with no parent that lists the given nodes through the one-argument
         * addChilds. That overload neither reparents nor relevels them, so each matched node keeps
         * its real parent and level.
         */
        @NonNull
        private static ITreeNode createFakeRootNode(@NonNull List<ITreeNode> matchedNodes) {
            SCM05_LesseeTreeEntity2 fakeRootNode = new SCM05_LesseeTreeEntity2();
            fakeRootNode.setID(FAKE_ROOT_ORG_TID);
            fakeRootNode.setLevel(0);
            fakeRootNode.setName("所有");
            fakeRootNode.setParentNode(null);
            fakeRootNode.addChilds(matchedNodes);
            return fakeRootNode;
        }

        /**
         * Depth-first search that collects into matchedAllCurrentUserNodeList every node whose ID
         * is in allVisibleOrgIDList, without descending below a node that matched. The list is
         * both the output and the stop signal: the search returns once its size equals the number
         * of visible IDs. Example: visible IDs A and B, with A a child of the root and B a child
         * of A. A is added in the root's child loop, and the recursive call on A returns at once,
         * so the sizes stay 1 and 2.
         */
        private static void findCurrentUserAllNodeList(List<String> allVisibleOrgIDList, List<ITreeNode> matchedAllCurrentUserNodeList, ITreeNode node){
            if(allVisibleOrgIDList.contains(String.valueOf(node.getID())))
            {
                // The contains check keeps a node from being added twice when it is matched in its
                // parent's child loop and then visited by the recursive call.
                if(!matchedAllCurrentUserNodeList.contains(node)) matchedAllCurrentUserNodeList.add(node);
                return;
            }
            // A childless node has nothing below it to search.
            if (node.getChilds() == null || node.getChilds().size() == 0)return;
            for (ITreeNode childNode : node.getChilds()) {
                if(allVisibleOrgIDList.contains(String.valueOf(childNode.getID())))
                {
                    if(!matchedAllCurrentUserNodeList.contains(childNode)) {
                        matchedAllCurrentUserNodeList.add(childNode);
                    }
                }
                else
                {
                    // A non-matching child ends the loop early only when every visible ID has
                    // already been found.
                    if(matchedAllCurrentUserNodeList.size() == allVisibleOrgIDList.size())
                        return;
                }
            }
            // This second pass recurses into every child, including ones already matched, which
            // return straight after the duplicate check.
            for (ITreeNode childNode : node.getChilds()) {
                findCurrentUserAllNodeList(allVisibleOrgIDList,matchedAllCurrentUserNodeList,childNode);
                if(matchedAllCurrentUserNodeList.size() == allVisibleOrgIDList.size())
                    return;
            }
        }
        /**
         * 获取当前用户可见组织的根节点。
         * 可见组织有多个时，创建一个虚拟的根节点（“所有”）来包含它们。
         */
        @Nullable
        public static ITreeNode getCurrentUserRootOrg(List<SCM05_LesseeTreeEntity2> list) {
            // The matched list accumulates across roots, so nodes found under earlier roots count
            // toward the full-match check made after each root.
            final List<String> allVisibleOrgIDList = RS46_PersonOrg_AuthorizeEntity.DAO.getAllVisibleOrgIdList();
            List<ITreeNode> matchedAllCurrentUserNodeList = new ArrayList<>();
            for (ITreeNode node : list) {
                findCurrentUserAllNodeList(allVisibleOrgIDList, matchedAllCurrentUserNodeList, node);
                // A full match means one matched node per visible ID; until then the next root is
                // searched.
                if (matchedAllCurrentUserNodeList.size() != allVisibleOrgIDList.size()) continue;
                //找到匹配的，并完整匹配，返回一个树根节点
                final ITreeNode matchedCurrentRootNode;
                // With an empty visible ID list the check above passes on the first root with zero
                // matches, and this branch then builds a synthetic root with no children.
                if (matchedAllCurrentUserNodeList.size() == 1) {
                    matchedCurrentRootNode = matchedAllCurrentUserNodeList.get(0);
                } else {
                    //多个节点，需要创建一个新的“根”
                    matchedCurrentRootNode = createFakeRootNode(matchedAllCurrentUserNodeList);
                }

                if (matchedCurrentRootNode != null) {
                    return matchedCurrentRootNode;
                }
            }
            //未能完整匹配
            if(matchedAllCurrentUserNodeList.isEmpty())
            {
                // No root held any visible organization ID.
                return null;
            }else{
                //部分匹配
                if(matchedAllCurrentUserNodeList.size() == 1) {
                    // Only some visible IDs were found. A single match is returned as it is, and
                    // several are grouped under a synthetic root.
                    return matchedAllCurrentUserNodeList.get(0);
                }else{
                    return createFakeRootNode(matchedAllCurrentUserNodeList);
                }
            }
        }

        /**
         * Runs the person query with the selected organization ID and the logged-in user's
         * PersonID, bound in that order.
         */
        public List<SCM05_LesseeTreeEntity2> getListPerson(String currentSelectedTreeItemEntityId) {
            return getListByArgs(R.string.get_sql_organPerson_v220211,currentSelectedTreeItemEntityId, VSfaConfig.getLastLoginEntity().getPersonID());
        }
    }
    /**
     * Children of this node. The field is null until children are set, is replaced wholesale by
     * the recursive addChilds, and is appended to by the generic overload.
     */
    public List<ITreeNode> mChilds;

    /**
     * Builds this node's subtree depth-first. Each child gets the given level and this node as
     * parent, then is recursed into with level + 1 when childMap has entries under its ID.
     * Example: root R with child C, and C with child D, gives R level 0, C level 1 and D level 2.
     * The list must not be null.
     */
    public void addChilds(List<SCM05_LesseeTreeEntity2> list,HashMap<String, List<SCM05_LesseeTreeEntity2>> childMap,int level) {
        mChilds = new ArrayList<>(list.size());
        for(SCM05_LesseeTreeEntity2 entity:list)
        {
            entity.setLevel(level);
            entity.setParentNode(this);
            mChilds.add(entity);
            if(!childMap.containsKey(entity.getID()))continue;
            entity.addChilds(childMap.get(entity.getID()), childMap, level + 1);
        }
    }

    /**
     * Appends the nodes without setting their parent or level.
     */
    @Override
    public <T extends ITreeNode> void addChilds(List<T> childs) {
        if(mChilds == null){
            mChilds = new ArrayList<>();
        }
        mChilds.addAll(childs);
    }
    @Override
    public List<ITreeNode> getChilds() {
        return mChilds;
    }
    @Override
    public CharSequence getID() {
        return getValue("TID");
    }

    @Override
    public void setID(String id) {
        setValue("TID", id);
    }
    public String getParentID()
    {
        return getValue("ParentID");
    }

    /**
     * Set by the recursive addChilds; it stays null for roots and for the synthetic root.
     */
    private ITreeNodeEx mParent;

    @Override
    public ITreeNodeEx getParentNode() {
        return mParent;
    }

    @Override
    public void setParentNode(ITreeNodeEx parent) {
            this.mParent = parent;
    }

    public int mLevel;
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
        return getValue("Name");
    }

    @Override
    public void setName(String name) {
        setValue("Name",name);
    }

    /**
     * Returns the same TID value as getID, typed as String.
     */
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }
}
