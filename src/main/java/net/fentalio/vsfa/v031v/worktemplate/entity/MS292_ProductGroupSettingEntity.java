/*
 * Maps an MS292_ProductGroupSetting row to string columns and adds two static lookups that join it
 * with RS117_ProductGroupSetting, which links group TIDs to product IDs. One finds the group for a
 * product SKU; the other lists SKU and product name for a group. Both pass their single argument
 * through TextUtils.valueOfNoNull before binding it. Both consider only groups that are not
 * deleted, are enabled and have GroupType '02'.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;

public class MS292_ProductGroupSettingEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS292_ProductGroupSetting";

    public String getGroupName() {
        return getValueNoNull("GroupName");
    }
    public void setGroupName(String value) {
        setValue("GroupName", value);
    }

    public String getGroupNumber() {
        return getValueNoNull("GroupNumber");
    }
    public void setGroupNumber(String value) {
        setValue("GroupNumber", value);
    }

    public String getGroupType() {
        return getValueNoNull("GroupType");
    }
    public void setGroupType(String value) {
        setValue("GroupType", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }
    public void setIsEnabled(String value) {
        setValue("IsEnabled", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * Both queries share the same group filter and require live RS117 links, so a group that is
     * switched off or of another type matches no products in either direction. getSkuAndNameList
     * further needs an enabled, not deleted ms06_product whose TID equals its SKU. It returns SKU
     * to ProductName pairs as a list annotated non-null.
     */
    public static class DAO extends BaseEntityDao<MS292_ProductGroupSettingEntity> {

        public DAO(Context context)
        {
            super(context);
        }

        @Nullable
        public static KeyValueEntity getGroupKeyAndNameBySku(String SKU){
            // SKU可能为null
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(
                    "select distinct G.TID, G.GroupName\n" +
                            "from MS292_ProductGroupSetting G\n" +
                            "         inner join RS117_ProductGroupSetting R\n" +
                            "                    ON R.IsDelete = 0\n" +
                            "                        and R.GroupID = G.TID\n" +
                            "                        and R.ProductID = ?1\n" +
                            "where G.IsDelete = 0\n" +
                            "  and G.IsEnabled = 1\n" +
                            "  and G.GroupType = '02'\n"
                    , new String[]{TextUtils.valueOfNoNull(SKU)}));        }

        /**
         * 获取指定分组下所有有效商品的SKU和名称
         */
        @NonNull
        public static List<KeyValueEntity> getSkuAndNameList(String GroupID){
            // GroupID可能为null
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                    "select distinct P.SKU, P.ProductName\n" +
                    "from MS292_ProductGroupSetting G\n" +
                    "         inner join RS117_ProductGroupSetting R\n" +
                    "                    on R.IsDelete = 0\n" +
                    "                        and R.GroupID = G.TID\n" +
                    "         inner join ms06_product P\n" +
                    "                    on P.IsDelete = 0\n" +
                    "                        and P.IsEnabled = 1\n" +
                    "                        and P.TID = P.SKU\n" +
                    "                        and p.TID = R.ProductID\n" +
                    "where G.IsDelete = 0\n" +
                    "  and G.IsEnabled = 1\n" +
                    "  and G.GroupType = '02'\n" +
                    "  and G.TID = ?1\n"
                    , new String[]{TextUtils.valueOfNoNull(GroupID)}));        }
    }

}
