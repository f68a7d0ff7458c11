/*
 * Defines a tree-node entity with a selection flag, plus a DAO that loads node rows of one code
 * category for the current language and shapes them into a tree. Each public loader passes a fixed
 * category code. The brand, channel and category loaders go through getNodeListByCode, which uses
 * the getTreeLesseeListByCodeCategory query. The two product loaders call the
 * getSystemTreeNodeListByCodeCategory query directly. Every result passes through
 * ITreeNode.NodeUtil.buildTreeStructure.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v107v.jmlxlsb.TreeNodeEntity;

public class ConfigTreeNodeEntity extends TreeNodeEntity<ConfigTreeNodeEntity> {
    /**
     * The flag starts false, and only setSelect changes it.
     */
    private boolean isSelect = false;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * The node name serves as display text wherever the entity is rendered through toString.
     */
    @Override
    public String toString() {
        return getNodeName();
    }

    public static class Dao extends BaseEntityDao<ConfigTreeNodeEntity> {
        public Dao(Context context) {
            super(context);
        }

        public List<ConfigTreeNodeEntity> getAllChannelNodeList() {
            return getNodeListByCode("C403");
        }

        public List<ConfigTreeNodeEntity> getAllBrandNodeList() {
            return getNodeListByCode("C402");
        }

        public List<ConfigTreeNodeEntity> getAllCategoryNodeList() {
            return getNodeListByCode("C401");
        }

        /**
         * This loader uses the system-tree query instead of getNodeListByCode, which would send
         * code C062 to the lessee query.
         */
        public List<ConfigTreeNodeEntity> getProductStockStatusNodeList() {
            return ITreeNode.NodeUtil.buildTreeStructure(getListByArgs(
                    R.string.getSystemTreeNodeListByCodeCategory,
                    new String[]{VSfaConfig.getLanguageCode(), "C062"}));
        }

        public List<ConfigTreeNodeEntity> getProductTypeNodeList() {
            return ITreeNode.NodeUtil.buildTreeStructure(getListByArgs(
                    R.string.getSystemTreeNodeListByCodeCategory,
                    new String[]{VSfaConfig.getLanguageCode(), "C038"}));
        }

        /**
         * Five codes are accepted, and both case groups run the same query with the language code
         * first and the category code second.
         */
        private List<ConfigTreeNodeEntity> getNodeListByCode(String code) {
            List<ConfigTreeNodeEntity> treeNodeList = new LinkedList<ConfigTreeNodeEntity>();
            switch (code) {
                case "C401":
                case "C402":
                case "C403":
                    treeNodeList = getListByArgs(R.string.getTreeLesseeListByCodeCategory,
                            new String[]{VSfaConfig.getLanguageCode(), code});
                    break;
                case "C062":
                case "C038":
                    treeNodeList = getListByArgs(R.string.getTreeLesseeListByCodeCategory,
                            new String[]{VSfaConfig.getLanguageCode(), code});
                    break;
                default:
                    // After the log, treeNodeList stays the empty LinkedList created above, so
                    // buildTreeStructure receives no nodes.
                    LogEx.e("getNodeListByCode", "使用了暂未配置的节点类型");
            }
            return ITreeNode.NodeUtil.buildTreeStructure(treeNodeList);
        }

    }
}
