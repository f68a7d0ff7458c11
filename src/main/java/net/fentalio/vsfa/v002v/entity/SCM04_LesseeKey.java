/*
 * Reads tenant-level key/value pairs for the current language. Unlike SCM03_SystemKey, nothing
 * here is cached, so each call runs its query again. The SQL lives in string resources and is
 * bound with the language code and the category.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class SCM04_LesseeKey {

    /**
     * 根据CodeCategory获取当前语言租户级键值对KeyValue列表
     * @param codeCategory:CodeCategory
     * @return 当前语言租户级Key-Value列表
     */
    @NonNull
    public static final List<KeyValueEntity> getKeyValueEntityList(String codeCategory) {
        return DBHelper.getKeyValueEntityList(DBHelper.getCursor(R.string.sql_getLesseeKeyValues,
                new Object[]{VSfaConfig.getLanguageCode(), codeCategory}));
    }

    /**
     * 同getKeyValueEntityList：当前语言租户级键值对KeyValue列表
     */
    @NonNull
    public static List<KeyValueEntity> getKeyValueList(String codeCategory) {
        // Only delegates, so the list and map forms come from the same resource query.
        return getKeyValueEntityList(codeCategory);
    }

    /**
     * 根据CodeCategory获取当前语言租户级键值对Map
     * @param codeCategory:CodeCategory
     * @return 当前语言租户级Key-Value列表
     */
    @NonNull
    public static final Map<String, String> getKeyValues(String codeCategory) {
        return DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_getLesseeKeyValues,
                new Object[]{VSfaConfig.getLanguageCode(), codeCategory}));
    }

    /**
     * 根据codeCategory和key获取当前语言租户级业务Value值
     * @param codeCategory : 租户级Key分类
     * @param key : codeCategory下，租户可能创建的某个Key
     * @return 不为空
     */
    @NonNull
    public static final String getLesseeValueByCodeCategoryAndKey(String codeCategory, String key){
        // Binds the language code, the category and the key, in that order, to the resource query
        // and returns its single string result.
        return DBHelper.getStringByArgs(R.string.sql_getLesseeValueByCodeCategoryAndKey, new String[]{VSfaConfig.getLanguageCode(), codeCategory, key});
    }
}
