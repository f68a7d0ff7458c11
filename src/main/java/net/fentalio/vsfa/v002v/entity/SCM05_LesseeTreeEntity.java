/*
 * Adapts tenant tree rows to ITreeNode2 so that flat query results can be assembled into a
 * hierarchy. Node key, name and parent key are kept as row values, while the children and level
 * are plain fields outside the row. The Dao runs a resource query with the language code and a
 * category, then passes the flat list to ITreeNode2.NodeUtil.buildTreeStructure. The fixed
 * categories C401, C402 and C403 come from the lessee tree, while product status and product type
 * use the system tree query with SCM03_SystemKey's category constants.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.ITreeNode2;

public class SCM05_LesseeTreeEntity extends BaseEntity implements ITreeNode2<SCM05_LesseeTreeEntity>{
    public static final String TABLE_NAME = "SCM05_LesseeTreeKey";

    /**
     * Held outside the row values, so getValue never exposes them and they are not columns of the
     * table.
     */
    private List<SCM05_LesseeTreeEntity> mChilds;
    private int mLevel;

    @Override
    public List<SCM05_LesseeTreeEntity> getChilds() {
        return mChilds;
    }

    @Override
    public void setChilds(List<SCM05_LesseeTreeEntity> childs) {
        mChilds = childs;
    }

    @Override
    public String getNodeKey() {
        return getValue("NodeKey");
    }

    @Override
    public void setNodeKey(String nodeKey) {
        setValue("NodeKey",nodeKey);
    }

    @Override
    public int getNodeLevel() {
        return mLevel;
    }

    @Override
    public void setNodeLevel(int level) {
        mLevel = level;
    }

    @Override
    public CharSequence getNodeName() {
        return getValue("NodeName");
    }

    @Override
    public void setNodeName(CharSequence nodeName) {
        // String.valueOf turns a null name into the text null rather than leaving the column
        // empty.
        setValue("NodeName",String.valueOf(nodeName));
    }

    @Override
    public String getParentNodeKey() {
        return getValue("ParentNodeKey");
    }

    @Override
    public void setParentNodeKey(String parentNodeKey) {
        setValue("ParentNodeKey",parentNodeKey);
    }

    @NonNull
    @Override
    public String toString() {
        // Falls back to the text null when the row has no NodeName.
        return String.valueOf(getNodeName());
    }

    //region ⚙Dao
    public static class Dao extends BaseEntityDao2<SCM05_LesseeTreeEntity> {
        public Dao(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        /**
         * 根据codeCategory获取包含所有节点的业务使用树状结构List<TreeEntity>
         * @param codeCategory :SCM05_LesseeTreeEntity中CodeCategory字段内容
         */
        public List<SCM05_LesseeTreeEntity> getNodeListByCode(String codeCategory){
            // The query is bound with the language code first and the category second. The tree is
            // built only from rows that query returns.
            return ITreeNode2.NodeUtil.buildTreeStructure(getListByArgs(R.string.getTreeLesseeListByCodeCategory, new String[]{VSfaConfig.getLanguageCode(),codeCategory}));
        }

        /**
         * 分类,Code：C401
         */
        public List<SCM05_LesseeTreeEntity> getAllCategoryNodeList(){
            return getNodeListByCode("C401");
        }

        /**
         * 品牌系列分类,Code：C402
         */
        public List<SCM05_LesseeTreeEntity> getPinPaiXiLieFenLeiList(){
            return getNodeListByCode("C402");
        }

        /**
         * 渠道类型,Code：C403
         */
        public List<SCM05_LesseeTreeEntity> getAllChannelNodeList(){
            return getNodeListByCode("C403");
        }

        /**
         * 货物状态
         */
        public List<SCM05_LesseeTreeEntity> getProductStockStatusNodeList() {
            // This query reads system categories, not tenant ones, while the entity class stays
            // the same so the results can be built into the same tree.
            return ITreeNode2.NodeUtil.buildTreeStructure(
                    getListByArgs(R.string.getSystemTreeNodeListByCodeCategory, new String[]{VSfaConfig.getLanguageCode(),SCM03_SystemKey.CODE_CATEGORY_PRODUCT_STATUS}));
        }

        /**
         * 产品分类（小类）
         */
        public List<SCM05_LesseeTreeEntity> getProductTypeNodeList() {
            return ITreeNode2.NodeUtil.buildTreeStructure(
                    getListByArgs(R.string.getSystemTreeNodeListByCodeCategory, new String[]{VSfaConfig.getLanguageCode(),SCM03_SystemKey.CODE_CATEGORY_PRODUCT_TYPE}));
        }
    }
    //endregion
}
