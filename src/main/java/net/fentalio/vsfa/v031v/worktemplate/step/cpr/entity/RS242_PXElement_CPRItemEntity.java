/*
 * Decides whether a CPR item ID is allowed for the logged-in account. isValid checks the
 * EnableRS242 server setting and the product type, then looks the ID up in a cached list. On a
 * cache miss, one query builds that list by following the account's block, item-group and element
 * links to RS242 rows. The list is null when no user is logged in or no row has an item ID, and
 * then every ID passes.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 经销商经营品项配置-RS242-经销商品项配
 */
public class RS242_PXElement_CPRItemEntity extends BaseEntity {
    /**
     * Table name, used as the log tag for messages written by this DAO.
     */
    public static final String TABLE_NAME = "RS242_PXElement_CPRItem";

    //@formatter:off
    //region 生成属性代码
    public String getCPRItemID() { return getValueNoNull("CPRItemID"); }
    public void setCPRItemID(String CPRItemID) { setValue("CPRItemID", CPRItemID); }
    public String getIsDelete() { return getValueNoNull("IsDelete"); }
    public void setIsDelete(String IsDelete) { setValue("IsDelete", IsDelete); }
    public String getPXElementID() { return getValueNoNull("PXElementID"); }
    public void setPXElementID(String PXElementID) { setValue("PXElementID", PXElementID); }
    public String getSequence() { return getValueNoNull("Sequence"); }
    public void setSequence(String Sequence) { setValue("Sequence", Sequence); }
    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String TID) { setValue("TID", TID); }
    //endregion
    //@formatter:on

    public static class DAO extends BaseEntityDao<RS242_PXElement_CPRItemEntity> {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Serves the ID list from the shared cache under a fixed key and queries only on a miss.
         * The database result, null included, goes through put, and the value put returns is what
         * callers get.
         */
        @Nullable
        private static List<String> getValidCprItemIdListCached() {
            if (WhenFullInitSyncThenAutoClearCache.containsKey("RS242.ValidCprItemIdList")) {
                //noinspection unchecked
                return (List<String>) WhenFullInitSyncThenAutoClearCache.get("RS242.ValidCprItemIdList");
            }
            @Nullable
            List<String> result = getValidCprItemIdListFromDB();
            return WhenFullInitSyncThenAutoClearCache.put("RS242.ValidCprItemIdList", result);
        }

        //经销商允销的指标项id列表
        @Nullable
        private static List<String> getValidCprItemIdListFromDB() {
            // No logged-in entity means no account ID to bind, so null is returned and isValid
            // then allows every item.
            if (VSfaConfig.getLastLoginEntity() == null) return null;
            @Nullable
            List<String> result = null;
            // All joins are LEFT from the single enabled, undeleted account row, so missing or
            // deleted links produce rows with a null CPRItemID rather than no rows. The IsDelete
            // columns are selected alongside the ID, so DISTINCT compares whole rows and the same
            // ID can come back more than once.
            List<Map<String, String>> valueList = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs
                    (
                            "\n" +
                                    "select distinct A.IsDelete   AS MS01,\n" +
                                    "                BA.IsDelete  AS RS124,\n" +
                                    "                B.IsDelete   AS MS320,\n" +
                                    "                PX.IsDelete  AS MS319,\n" +
                                    "                PE.IsDelete  AS RS239,\n" +
                                    "                E.IsDelete   AS MS480,\n" +
                                    "                EC.IsDelete  AS RS242,\n" +
                                    "                C.IsDelete   AS MS50,\n" +
                                    "                EC.CPRItemID AS CPRItemID\n" +
                                    "from MS01_Account A\n" +
                                    "         LEFT JOIN RS124_Block_Account BA\n" +
                                    "                   ON BA.IsDelete = 0\n" +
                                    "                       AND BA.AccountID = A.TID\n" +
                                    "         LEFT JOIN MS320_Block B\n" +
                                    "                   ON B.IsDelete = 0\n" +
                                    "                       AND B.TID = BA.BlockID\n" +
                                    "         LEFT JOIN MS319_PinXiang PX\n" +
                                    "                   ON PX.IsDelete = 0\n" +
                                    "                       AND PX.IsEnabled = 1\n" +
                                    "                       AND PX.PXType = 1\n" +
                                    "                       AND PX.TID = B.PinXiangID\n" +
                                    "         LEFT JOIN RS239_PinXiang_PXElement PE\n" +
                                    "                   ON PE.IsDelete = 0\n" +
                                    "                       AND PE.PinXiangID = PX.TID\n" +
                                    "         LEFT JOIN MS480_PXElement E\n" +
                                    "                   ON E.IsDelete = 0\n" +
                                    "                       AND E.IsEnabled = 1\n" +
                                    "                       AND E.TID = PE.PXElementID\n" +
                                    "         LEFT JOIN RS242_PXElement_CPRItem EC\n" +
                                    "                   ON EC.IsDelete = 0\n" +
                                    "                       AND EC.PXElementID = E.TID\n" +
                                    "         LEFT JOIN MS50_CPRItem C\n" +
                                    "                   ON C.IsDelete = 0\n" +
                                    "                       AND C.IsEnabled = 1\n" +
                                    "                       AND C.TID = EC.CPRItemID\n" +
                                    "WHERE A.IsDelete = 0\n" +
                                    "  AND A.IsEnabled = 1\n" +
                                    "  AND A.TID = ?1\n",
                            new String[]{VSfaConfig.getLastLoginEntity().getAccountID()}));
            // The list is created at the first non-blank ID, so it is either null or non-empty.
            // Duplicate IDs are kept, which does not change the outcome of contains.
            for (final Map<String, String> row : valueList) {
                String cprItemId = row.get("CPRItemID");
                // Rows with a blank ID are logged as warnings and skipped.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(cprItemId)) {
                    LogEx.w(TABLE_NAME, "经销商允销", "无效的指标项", row);
                    continue;
                }
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(cprItemId);
            }
            if (result != null) {
                LogEx.d(TABLE_NAME, "经销商允销", "有效的指标项数量=", result.size(), valueList.size());
            }
            return result;
        }
        /**
         * Returns true unless the EnableRS242 setting is on, the product type is "01" or "02", and
         * the cached list is non-null; only then is the answer list membership. Example: with the
         * list ["A","B"] and type "02", "B" passes and "C" fails, while type "05" passes without
         * any query.
         */
        public static boolean isValid(String productTypeID, String cprItemID) {
            if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableRS242")) return true;
            if (!"01".equals(productTypeID) && !"02".equals(productTypeID)) {
                return true;
            }
            // contains scans the list in order, so each call costs time in proportion to the
            // number of rows collected, duplicates included.
            @Nullable final List<String> key = getValidCprItemIdListCached();
            if(key == null) return true;
            return key.contains(cprItemID);
        }
    }

}
