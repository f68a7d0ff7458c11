/*
 * Decides whether a product-belong key is allowed for the logged-in account. isValid first checks
 * a server setting and the product type, then consults a cached key-to-name map. On a cache miss,
 * one query builds that map by walking from the account through block, item-group and element
 * links to the RS241 keys and their SCM05 names. The map is null when no user is logged in or no
 * row carries a key, and isValid then accepts every key, so the check only narrows once at least
 * one key exists.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 关联品牌
 */
public class RS241_PXElement_ProductEntity extends BaseEntity {
    /**
     * Table name, also used as the log tag for both messages written by this DAO.
     */
    public static final String TABLE_NAME = "RS241_PXElement_Product";

    //@formatter:off
    //region 生成属性代码
    public String getIsDelete() { return getValueNoNull("IsDelete"); }
    /**
     * Each accessor pair reads and writes the column named in its string literal, so renaming a
     * column means editing both literals; getters go through getValueNoNull.
     */
    public void setIsDelete(String IsDelete) { setValue("IsDelete", IsDelete); }
    public String getPXElementID() { return getValueNoNull("PXElementID"); }
    public void setPXElementID(String PXElementID) { setValue("PXElementID", PXElementID); }
    public String getProductBelongKey() { return getValueNoNull("ProductBelongKey"); } //关联品牌
    public void setProductBelongKey(String ProductBelongKey) { setValue("ProductBelongKey", ProductBelongKey); }
    public String getTID() { return getValueNoNull("TID"); }
    public void setTID(String TID) { setValue("TID", TID); }
    //endregion
    //@formatter:on

    public static class DAO extends BaseEntityDao<RS241_PXElement_ProductEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the map from the shared cache under a fixed key and queries the database only
         * when that key is absent. The query result is handed to put even when it is null, and
         * whatever put returns is what the caller receives.
         */
        @Nullable
        private static Map<String, String> getValidProductBelongKeyAndNameMapCached() {
            if (WhenFullInitSyncThenAutoClearCache.containsKey("RS241.ValidProductBelongKeyAndNameMap")) {
                //noinspection unchecked
                return (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get("RS241.ValidProductBelongKeyAndNameMap");
            }
            @Nullable
            Map<String, String> result = getValidProductBelongKeyAndNameMapFromDB();
            return WhenFullInitSyncThenAutoClearCache.put("RS241.ValidProductBelongKeyAndNameMap", result);
        }

        //有效的品牌key与品牌名称
        @Nullable
        private static Map<String, String> getValidProductBelongKeyAndNameMapFromDB() {
            // Without a logged-in entity there is no account ID to bind, so null is returned,
            // which isValid treats as no restriction.
            if (VSfaConfig.getLastLoginEntity() == null) return null;
            @Nullable
            Map<String, String> result = null;
            // Every join is LEFT from the single enabled, undeleted account row. An account with
            // no block, item group or element still yields a row, only with a null
            // ProductBelongKey, and deleted or disabled links end the chain the same way. DISTINCT
            // covers all selected columns, so one key can repeat across rows.
            List<Map<String, String>> valueList = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs
                    (
                            "\n" +
                                    "select distinct BA.IsDelete         AS RS124,\n" +
                                    "                B.BlockName         AS MS320,\n" +
                                    "                PX.PinXiangName     AS MS319,\n" +
                                    "                PE.IsDelete         AS RS239,\n" +
                                    "                E.PinXiangName      AS MS480,\n" +
                                    "                EP.IsDelete         AS RS241,\n" +
                                    "                EP.ProductBelongKey AS ProductBelongKey,\n" +
                                    "                T.[Value]           AS ProductBelongName\n" +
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
                                    "         LEFT JOIN RS241_PXElement_Product EP\n" +
                                    "                   ON EP.IsDelete = 0\n" +
                                    "                       AND EP.PXElementID = E.TID\n" +
                                    "         LEFT JOIN SCM05_LesseeTreeKey AS T\n" +
                                    "                   ON T.IsDelete = 0\n" +
                                    "                       AND T.IsEnabled = 1\n" +
                                    "                       AND (T.ShowType IS NULL OR T.ShowType = 1)\n" +
                                    "                       AND T.LanguageKey = 'CN'\n" +
                                    "                       AND T.CodeCategory = 'C402'\n" +
                                    "                       AND T.Key = EP.ProductBelongKey\n" +
                                    "WHERE A.IsDelete = 0\n" +
                                    "  AND A.IsEnabled = 1\n" +
                                    "  AND A.TID = ?1",
                            new String[]{VSfaConfig.getLastLoginEntity().getAccountID()}));
            // The map is created only at the first row with a non-blank key, so the result is
            // either null or non-empty, never an empty map.
            for (final Map<String, String> row : valueList) {
                final String productBelongKey = row.get("ProductBelongKey");
                // Blank keys come from broken join chains; they are logged as warnings and kept
                // out of the map.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(productBelongKey)) {
                    LogEx.w(TABLE_NAME, "经销商经营品项配置-关联品牌为空", row);
                    continue;
                }
                if (result == null) {
                    result = new HashMap<>();
                }
                // A key seen twice keeps the name from the last row read. The name is null when no
                // SCM05 entry matches, but containsKey still reports the key.
                result.put(productBelongKey, row.get("ProductBelongName"));
            }

            if (result != null) {
                LogEx.d(TABLE_NAME, "经销商经营品项配置-关联品牌;有效的品牌数量=", result.size(), result, "总数据行=", valueList.size());
            }

            return result;
        }

        /**
         * Returns true unless all three gates apply: the EnableRS241 setting is on, the product
         * type is "01" or "02", and a non-null map exists; only then is valueKey looked up. For
         * example, type "03" returns true without touching the database, while type "01" with a
         * map holding only "K1" gives true for "K1" and false for "K2".
         */
        public static boolean isValid(String productTypeID, String valueKey) {
            // The second argument is true in either of the two JMLMP development builds and is
            // passed with the setting name.
            if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableRS241", BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)) {
                return true;
            }
            if (!"01".equals(productTypeID) && !"02".equals(productTypeID)) {
                return true;
            }
            @Nullable
            final Map<String, String> key = getValidProductBelongKeyAndNameMapCached();
            // Null means no logged-in account or no configured key, and in that case every key is
            // allowed.
            if (key == null) return true;
            return key.containsKey(valueKey);
        }
    }
}
