/*
 * Static helpers that read the hierarchical key/value codes stored in the SCM05_LesseeTreeKey
 * table, grouped by CodeCategory. Every query keeps only rows that are not deleted, are enabled,
 * and have a ShowType that is null or 1. One helper caches a category's key-to-value map in
 * WhenFullInitSyncThenAutoClearCache, and the others query on each call. Those others walk a key's
 * ancestors or descendants through ParentID, either with a recursive SQL CTE or with one query per
 * level.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

public class SCM05_LesseeTreeKey {
    /**
     * CodeCategory values, passed as codeCategory or categoryCode to the helpers below.
     */
    public static final String CODE_CATEGORY_CATEGORY = "C401";;
    public static final String CODE_CATEGORY_PRODUCT_BELONG = "C402";
    public static final String CODE_CATEGORY_CHANNEL = "C403";
    public static final String CODE_CATEGORY_LIANSUO = "C404";
    public static final String CODE_CATEGORY_XIAO_FEI_CHANG_JING = "C406";
    public static final String CODE_CATEGORY_经营范围 = "C414";

    /**
     * Hands TreeNode a query that returns a row's ParentID and Value. The category is formatted
     * into the SQL text as %1$s, while the key stays a bound ?1 parameter. Unlike the other
     * queries, this one fixes the language to CN instead of taking it from VSfaConfig.
     */
    public static String getFullTreeNodePathDisplayString(String codeCategory, String key) {
        return TreeNode.getFullTreeNodePathDisplayString(String.format("SELECT\n" +
                        "\tParentID,\n" +
                        "    Value\n" +
                        "FROM\n" +
                        "\tSCM05_LesseeTreeKey\n" +
                        "WHERE IsDelete = 0\n" +
                        "AND IsEnabled = 1\n" +
                        "AND (ShowType IS NULL OR ShowType = 1)\n" +
                        "AND LanguageKey = 'CN'\n" +
                        "AND CodeCategory = '%1$s'\n" +
                        "AND Key=?1;"
                , codeCategory), key);
    }
    /**
     * The cache key joins a fixed prefix and the category. On a hit, the stored object is cast to
     * a map and returned. On a miss, the map is loaded from sql_getTreeLesseeKeyValues with the
     * current language code and category, passed to put, and put's return value is returned.
     */
    public static final Map<String,String> getKeyValuesCacheFirst(final String codeCategory)
    {
        final String key = "SCM05.getKeyValues." + codeCategory;
        if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            return (Map<String,String>)WhenFullInitSyncThenAutoClearCache.get(key);
        else
            return WhenFullInitSyncThenAutoClearCache.put(key,DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_getTreeLesseeKeyValues,VSfaConfig.getLanguageCode(),codeCategory)));
    }
    @Nullable
    public final static String getValueByKeyCacheFirst(String codeCategory,String key){
        Map<String,String> map = getKeyValuesCacheFirst(codeCategory);
        // Gives null when the category's map has no entry for key.
        return map.get(key);
    }

    /**
     * 获取自身这个节点和所有子节点id。
     * @param categoryCode 类别代码
     * @param key Key值
     * @return 列表
     */
    @NonNull
    public static List<String> getSelfAndChildrenTotalKeyList(String categoryCode, String key) {
        // Recursive CTE that walks downward. The anchor selects the row for key, and each step
        // adds the rows whose ParentID equals a key already collected, so the result holds the key
        // itself plus every descendant. The parameters are ?1 language, ?2 category and ?3 key. If
        // key has no matching row, the list is empty. Example: key K1 with child K2 and grandchild
        // K3 gives K1, K2 and K3.
        final String sql = "with recursive cnt([Key], ParentID, [Value]) as\n" +
                "                   (\n" +
                "                       select [Key], ParentID, [Value]\n" +
                "                       from SCM05_LesseeTreeKey\n" +
                "                       where IsDelete = 0\n" +
                "                         AND IsEnabled = 1\n" +
                "                         AND (ShowType IS NULL OR ShowType = 1)\n" +
                "                         AND LanguageKey = ?1\n" +
                "                         AND CodeCategory = ?2\n" +
                "                         AND [Key] = ?3\n" +
                "                       union all\n" +
                "                       select A.[Key], A.ParentID, A.[Value]\n" +
                "                       from SCM05_LesseeTreeKey A\n" +
                "                                inner join cnt B\n" +
                "                                           on A.IsDelete = 0\n" +
                "                                               AND A.IsEnabled = 1\n" +
                "                                               AND (A.ShowType IS NULL OR A.ShowType = 1)\n" +
                "                                               AND A.LanguageKey = ?1\n" +
                "                                               AND A.CodeCategory = ?2\n" +
                "                                               AND A.ParentID = B.[Key]\n" +
                "                   )\n" +
                "select [key]\n" +
                "from cnt;";
        return DBHelper.getStringList(DBHelper.getCursorByArgs(sql, VSfaConfig.getLanguageCode(), categoryCode, key));
    }

    /**
     * 获取自身这个节点和所有父节点的Key。
     *
     * @param categoryCode 类别代码
     * @param key          key
     * @return list
     */
    @NonNull
    public static List<String> getSelfAndParentTotalKeyList(String categoryCode, String key) {
        // Walks upward with one query per level. Each pass stores key, then replaces it with that
        // row's ParentID, and the loop ends when the returned parent is blank. A non-blank key
        // passed in is added even if no row has it, and no language filter is applied. Example: K3
        // under K2 under K1, with K1's ParentID empty, gives [K3, K2, K1] in that order.
        List<String> lesseeTreeKeyList = new ArrayList<>();
        while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(key)) {
            lesseeTreeKeyList.add(TextUtils.valueOfNoNull(key));
            String sql = "SELECT T.ParentID\n" +
                    "FROM SCM05_LesseeTreeKey AS T\n" +
                    "WHERE T.IsDelete = 0\n" +
                    "  AND T.IsEnabled = 1\n" +
                    "  AND (T.ShowType IS NULL OR T.ShowType = 1)\n" +
                    "  AND T.CodeCategory = ?1\n" +
                    "  AND T.[Key] = ?2\n" +
                    "LIMIT 1;";
            key = DBHelper.getStringByArgs(sql, categoryCode, key);
        }
        return lesseeTreeKeyList;
    }

    /**
     * 获取自身这个节点和所有父节点的Key和Value。
     *
     * @param categoryCode 类别代码
     * @param key          key
     * @return list
     */
    @NonNull
    public static List<KeyValueEntity> getSelfAndParentTotalKeyValueList(String categoryCode, String key) {
        // Has the same CTE shape as getSelfAndChildrenTotalKeyList but joins on A.[Key] =
        // B.ParentID, so it climbs from key to its ancestors and returns each one's key and Value.
        // A ParentID with no matching enabled row in the same language and category ends the chain
        // there.
        String sql = "with recursive cnt([Key], ParentID, [Value]) as\n" +
                "                   (\n" +
                "                       select [Key], ParentID, [Value]\n" +
                "                       from SCM05_LesseeTreeKey\n" +
                "                       where IsDelete = 0\n" +
                "                         AND IsEnabled = 1\n" +
                "                         AND (ShowType IS NULL OR ShowType = 1)\n" +
                "                         AND LanguageKey = ?1\n" +
                "                         AND CodeCategory = ?2\n" +
                "                         AND [Key] = ?3\n" +
                "                       union all\n" +
                "                       select A.[Key], A.ParentID, A.[Value]\n" +
                "                       from SCM05_LesseeTreeKey A\n" +
                "                                inner join cnt B\n" +
                "                                           on A.IsDelete = 0\n" +
                "                                               AND A.IsEnabled = 1\n" +
                "                                               AND (A.ShowType IS NULL OR A.ShowType = 1)\n" +
                "                                               AND A.LanguageKey = ?1\n" +
                "                                               AND A.CodeCategory = ?2\n" +
                "                                               AND A.[Key] = B.ParentID\n" +
                "                   )\n" +
                "select [key],[Value]\n" +
                "from cnt;";
        return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql,
                VSfaConfig.getLanguageCode(), categoryCode, key));
    }
}
