/*
 * Wraps a row of the fee item table as a column-keyed entity, and its DAO queries return items not
 * marked deleted, optionally only enabled ones or only those linked to a fee tag. Each query maps
 * a null IsEnabled column to 1, and getIsEnabled maps an empty value to "1", so rows without that
 * column set count as enabled in both places.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

/**
 * 费用项目表
 */
public class MS177_FeeProductEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS177_FeeProduct";

    /**
     * TID表示主键
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * 为是表示已删除
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * 费用项目ID
     */
    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String value) {
        setValue("ProductID", value);
    }

    /**
     * 费用项目名称
     */
    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String value) {
        setValue("ProductName", value);
    }

    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String value) {
        setValue("Price", value);
    }

    /**
     * 备注
     */
    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }
    public String getIsEnabled() {
        String value = getValueNoNull("IsEnabled");
        // Empty or whitespace-only values fall back to "1", the enabled default, matching the CASE
        // used in the DAO queries.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value)){
            return value;
        }
        return "1";//默认传1是可用
    }

    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }

    public NLevelRecyclerTreeView.NLevelTreeNode newTreeNode(){
        // Builds a first-level tree node whose ID is the TID and whose label is the product name,
        // and which carries this entity as its tag.
        return new NLevelRecyclerTreeView.NLevelTreeNode().setID(getTID()).setTag(this).setLevel(1).setName(getProductName());
    }

    public static class DAO extends BaseEntityDao<MS177_FeeProductEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取未删除的费用项
         */
        public List<MS177_FeeProductEntity> getNoDeleteList() {
            // Filters only on IsDelete, so disabled items are included; the CASE fills IsEnabled
            // with 1 for rows where the column is null.
            String sql = "SELECT M.TID,\n" +
                    "       M.IsDelete,\n" +
                    "       case when M.IsEnabled is null then 1 else M.IsEnabled end AS IsEnabled,\n" +
                    "       M.ProductID,\n" +
                    "       M.ProductName,\n" +
                    "       M.Price,\n" +
                    "       M.Remark\n" +
                    "FROM MS177_FeeProduct AS M\n" +
                    "WHERE M.IsDelete = 0;";
            return super.getList(sql);
        }

        /**
         * 获取未删除的费用项
         * 并且 IsEnabled 为 可用
         */
        public List<MS177_FeeProductEntity> getEnabledList() {
            // The OR on null matches the CASE in the select list, so rows with no IsEnabled value
            // are returned and reported as enabled.
            String sql = "SELECT M.TID,\n" +
                    "       M.IsDelete,\n" +
                    "       case when M.IsEnabled is null then 1 else M.IsEnabled end AS IsEnabled,\n" +
                    "       M.ProductID,\n" +
                    "       M.ProductName,\n" +
                    "       M.Price,\n" +
                    "       M.Remark\n" +
                    "FROM MS177_FeeProduct AS M\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND (M.IsEnabled = 1 OR M.IsEnabled is null);";

            return super.getList(sql);
        }

        public List<MS177_FeeProductEntity> getListByFeeTagKey(String FeeTagKey) {
            // DISTINCT removes the repeated rows that would appear when several undeleted link
            // rows join the same item for one tag.
            String sql = "SELECT distinct M.TID,\n" +
                    "       M.IsDelete,\n" +
                    "       case when M.IsEnabled is null then 1 else M.IsEnabled end AS IsEnabled,\n" +
                    "       M.ProductID,\n" +
                    "       M.ProductName,\n" +
                    "       M.Price,\n" +
                    "       M.Remark\n" +
                    "FROM MS177_FeeProduct AS M\n" +
                    "         INNER JOIN RS129_FeeTag_FeeProduct AS R\n" +
                    "                    ON R.IsDelete = 0\n" +
                    "                        AND R.FeeProductID = M.TID\n" +
                    "                        AND R.FeeTagKey = ?1\n" +
                    "WHERE M.IsDelete = 0\n" +
                    "  AND (M.IsEnabled = 1 OR M.IsEnabled is null);";

            // FeeTagKey binds to ?1; a tag with no undeleted links to enabled items matches no
            // rows.
            return super.getListByArgs(sql, FeeTagKey);
        }

    }
}
