/*
 * Reads per-table sync times through one of two resource-held queries. With an empty module code
 * only beforeDay is bound; otherwise beforeDay and then moduleCode are bound, in that placeholder
 * order.
 */
package com.sylatia.datasync2.dbaccess;

import com.sylatia.datasync.R;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class SyncTableTimeInfoDAO {

    public static Map<String, String> getTableTimeByCode(String moduleCode,String beforeDay) {
        if (TextUtils.isEmpty(moduleCode)) {
            return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.get_sync_object_sql_table_name_all, beforeDay));
        }
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.get_sync_object_sql_table_name_by_code, beforeDay,moduleCode));
    }
}
