/*
 * A plain options object that carries the list-filter state between screens as JSON. newInstance
 * gives the defaults: status "01" selected and no date range. getPersonList fills PersonList
 * synchronously from MS214_SalePut and then runs the callback on the caller's thread.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh4jmljxs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;

public class JMLXLSBSH_ListFilterOptions {
    public static final String EXTRA_KEY_STR_OBJ_JSON = "EXTRA_KEY_STR_OBJ_JSON";
    /**
     * Sentinel for "no quick range". It equals -1, which RadioGroup.check treats as no selection.
     */
    public static final int DEFAULT_DATE_RANGE = -1;

    /**
     * Final, so the list is edited in place rather than replaced.
     */
    public final List<String> StatusKey = new ArrayList<>();
    public String StartDateTime = "";
    public String EndDateTime = "";
    public List<KeyValueEntity> PersonList;
    public String PersonAccountId = "";
    public String PersonAccountName = "";
    //是否是自定义日期
    public boolean isCustomDateRange = false;
    //快捷选择的日期
    public int quickSelectDateRange;

    public static JMLXLSBSH_ListFilterOptions newInstance() {
        JMLXLSBSH_ListFilterOptions instance = new JMLXLSBSH_ListFilterOptions();
        instance.StatusKey.add("01");
        instance.isCustomDateRange = false;
        instance.quickSelectDateRange = DEFAULT_DATE_RANGE;
        return instance;
    }

    public static void getPersonList(Context context, JMLXLSBSH_ListFilterOptions options, final Runnable callback){
        // Grouping and ordering by PutPersonName gives one row per name, listed alphabetically.
        String sql = "SELECT DISTINCT\n" +
                "\tPutPersonID,\n" +
                "\tPutPersonName \n" +
                "FROM\n" +
                "\tMS214_SalePut \n" +
                "GROUP BY\n" +
                "\tPutPersonName \n" +
                "ORDER BY\n" +
                "\tPutPersonName";

        options.PersonList = DBHelper.getKeyValueEntityList(DBHelper.getCursor(sql));
        // The callback runs only after PersonList has been assigned.
        callback.run();
    }
}
