/*
 * Holds cost-type entries as key/value records kept in BaseEntity's field map. The nested Dao
 * loads every entry for the current language code. When CM01_LesseeCM.isEnableV5() is true it runs
 * an inline query, and otherwise it runs the query stored in R.string.sql_getCosts. isShow decides
 * visibility from the ShowType column.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class CostTypeEntity extends BaseEntity
{

    public String getKey() {
        return getValue("Key");
    }

    public void setKey(String key) {
        setValue("Key",key);
    }

    public String getValue() {
        return getValue("Value");
    }

    public void setValue(String value) {
        setValue("Value",value);
    }

    /**
     * An empty or whitespace-only ShowType counts as shown, the same as "1", so rows that never
     * fill the column stay visible. Any other value, such as "0", hides the entry.
     */
    public boolean isShow(){
        return TextUtils.isEmptyOrOnlyWhiteSpace(getValue("ShowType"))||"1".equals(getValue("ShowType"));
    }

    public static class Dao extends BaseEntityDao<CostTypeEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * Both branches bind the current language code as the only query argument.
         */
        public List<CostTypeEntity> getCostTypes(){
            // The inline query reads category C411 entries and lowercases Key. It keeps only leaf
            // entries: a key that another active entry of the same language and category names as
            // its ParentID is excluded. The single ?1 argument is used twice. Rows sort by Order
            // cast to an integer, so "10" comes after "9", and then by Value.
            if(CM01_LesseeCM.isEnableV5())
                return getListByArgs(
                        "SELECT lower(Key) AS Key,\n" +
                        "       Value,\n" +
                        "       ShowType\n" +
                        "FROM SCM05_LesseeTreeKey\n" +
                        "WHERE IsDelete = 0\n" +
                        "  AND IsEnabled = 1\n" +
                        "  AND LanguageKey = ?1\n" +
                        "  and CodeCategory = 'C411'\n" +
                        "  AND [KEY] NOT IN (SELECT DISTINCT ParentID\n" +
                        "                    FROM SCM05_LesseeTreeKey\n" +
                        "                    WHERE IsDelete = 0\n" +
                        "                      AND IsEnabled = 1\n" +
                        "                      AND LanguageKey = ?1\n" +
                        "                      AND ParentID IS NOT NULL\n" +
                        "                      and CodeCategory = 'C411')\n" +
                        "ORDER BY CAST(\"Order\" AS INTEGER), Value",
                                VSfaConfig.getLanguageCode());
            else return getList(R.string.sql_getCosts, VSfaConfig.getLanguageCode());
        }
    }
}
