/*
 * Holds option-type tree nodes with a selection flag, plus a DAO that reads them by category code.
 * The brand, category and channel getters each pass one fixed code to getNodeListByCode. That
 * method runs a query filtered by language and code, then hands the flat rows to
 * ITreeNode.NodeUtil.buildTreeStructure. A separate static helper returns flat key-value options
 * for any code without needing a DAO instance.
 */
package net.fentalio.vsfa.v107v.jmlxlsb;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.ITreeNode;

/**
 * @描述： 用于维护选项类型的节点实体类
 */
public class ConfigTreeNodeEntity extends TreeNodeEntity<ConfigTreeNodeEntity> {
    /**
     * UI selection state; it starts false on every new node and changes only through setSelect
     * here.
     */
    private boolean isSelect = false;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        // Returns the node name, so widgets that render items through toString show that name.
        return this.getNodeName();
    }

    public static class Dao extends BaseEntityDao<ConfigTreeNodeEntity> {
        public static final String CODE_CATEGORY_CATEGORY = "C401";//所属品类
        public static final String CODE_CATEGORY_BRAND = "C402";//所属品牌
        public static final String CODE_CATEGORY_CHANNEL = "C403";//通路建议
        public static final String CODE_CATEGORY_PAYMENT_TYPE = "C102";//收款类型
        public static final String CODE_CATEGORY_PRODUCT_TYPE = "C038";//商品类型
        public static final String CODE_CATEGORY_PRODUCT_STATUS = "C062";//商品销售状况

        /*** 获取某节点旗下的所有选项列表
         * @param codeCategory 节点的CODE
         */
        public static final List<KeyValueEntity> getKeyValueList(String codeCategory){
            // Gives a flat option list, not a tree: rows come from the sql_getSystemKeyValues
            // query, filtered by the current language code and the given category code.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.sql_getSystemKeyValues, VSfaConfig.getLanguageCode(), codeCategory));
        }
        public Dao(Context context) {
            super(context);
        }
        /*** 获取所有品牌节点树 */
        public List<ConfigTreeNodeEntity> getAllBrandNodeList(){
            return getNodeListByCode(CODE_CATEGORY_BRAND);
        }

        /*** 获取所有所属品类节点树 */
        public List<ConfigTreeNodeEntity> getAllCategoryNodeList(){
            return getNodeListByCode(CODE_CATEGORY_CATEGORY);
        }

        /*** 获取所有通路建议树 */
        public List<ConfigTreeNodeEntity> getAllChannelNodeList(){
            return getNodeListByCode(CODE_CATEGORY_CHANNEL);
        }

        /*** 获取指定code的节点树列表
         ** @param code 树节点的CODE
         */
        private List<ConfigTreeNodeEntity> getNodeListByCode(String code){
            List<ConfigTreeNodeEntity> configTreeList = new LinkedList<>();
            // Only the five listed codes are queried; any other code, for example the payment-type
            // code, logs an error, and only the empty list reaches the tree builder.
            switch (code) {
                case CODE_CATEGORY_BRAND:
                case CODE_CATEGORY_CATEGORY:
                case CODE_CATEGORY_CHANNEL:
                case CODE_CATEGORY_PRODUCT_STATUS:
                case CODE_CATEGORY_PRODUCT_TYPE:
                    // Rows are filtered by the current language code and the requested category
                    // code, and the result replaces the empty list.
                    configTreeList = getListByArgs(R.string.getTreeLesseeListByCodeCategory, VSfaConfig.getLanguageCode(), code);
                    break;
                default:
                    LogEx.e("getNodeListByCode", "使用了暂未配置的节点类型");
                    break;
            }

            // Callers get the output of the tree builder, not the raw query rows.
            return ITreeNode.NodeUtil.buildTreeStructure(configTreeList);
        }
    }
}
