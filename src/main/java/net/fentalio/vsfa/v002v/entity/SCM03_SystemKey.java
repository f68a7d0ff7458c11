/*
 * Reads system-level key/value pairs from SCM03_SystemKey for the current language.
 * getKeyValueCursor builds the shared query. getKeyValueList and getKeyValues cache their list and
 * map forms separately in WhenFullInitSyncThenAutoClearCache, using the prefixes List and Map plus
 * the category. getNameByKey resolves one value through the cached map and falls back to a
 * formatted text when the value is blank.
 */
package net.fentalio.vsfa.v002v.entity;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;

/**
 * 查询系统级Key值(SCM03_SystemKey)
 */
public class SCM03_SystemKey {

    public static final String CODE_CATEGORY_PAYMENT_TYPE = "C102";//付款方式
    public static final String CODE_CATEGORY_PRODUCT_STATUS = "C062";//货物状态
    public static final String CODE_CATEGORY_PRODUCT_TYPE = "C038";//产品小类

    /**
     * Only enabled, non-deleted rows for the current language code are read. Order is cast to
     * integer so that 10 sorts after 9 rather than after 1.
     */
    private static Cursor getKeyValueCursor(String codeCategory){
        final String sql = "SELECT SK.[Key]," + "\n" +
                "       SK.[Value]" + "\n" +
                "FROM SCM03_SystemKey AS SK" + "\n" +
                "WHERE SK.IsDelete = 0" + "\n" +
                "  AND SK.IsEnabled = 1" + "\n" +
                "  AND SK.LanguageKey = ?1" + "\n" +
                "  AND SK.CodeCategory = ?2" + "\n" +
                "ORDER BY CAST(SK.[Order] AS INTEGER);";
        return DBHelper.getCursorByArgs(sql, new String[]{VSfaConfig.getLanguageCode(),TextUtils.valueOfNoNull(codeCategory)});
    }

    /**
     * 根据codeCategory获取list<KeyValue>
     */
    @NonNull
    public static List<KeyValueEntity> getKeyValueList(String codeCategory){
        final String key = "SCM03_SystemKey.List."+codeCategory;
        if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            return WhenFullInitSyncThenAutoClearCache.get(key);
        return WhenFullInitSyncThenAutoClearCache.put(key, DBHelper.getKeyValueEntityList(getKeyValueCursor(codeCategory)));
    }

    /**
     * 根据codeCategory获取当前语言系统级键值对Map
     */
    @NonNull
    public static Map<String, String> getKeyValues(String codeCategory){
        final String key = "SCM03_SystemKey.Map."+codeCategory;
        if(WhenFullInitSyncThenAutoClearCache.containsKey(key))
            return WhenFullInitSyncThenAutoClearCache.get(key);
        return WhenFullInitSyncThenAutoClearCache.put(key, DBHelper.getStringMap(getKeyValueCursor(codeCategory)));
    }

    /**
     * 根据codeCategory和key获取当前语言系统级业务Value值
     */
    @NonNull
    public static String getNameByKey(String codeCategory,String key){
        // When the value is missing or blank, the z1044 string resource is formatted with the
        // category and the key, so the result is never empty.
        return TextUtils.valueOfNoNull(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getKeyValues(codeCategory).get(key),String.format(TextUtils.getString(R.string.z1044),codeCategory,key)));
    }
}
