/*
 * Loads sync SQL template records for a module code: runs a query with the code as its one
 * argument, copies every column of each row as a string into ContentValues keyed by column name,
 * and wraps each row in an ObjectSqlTemplateInfo.
 */
package com.sylatia.datasync2.dbaccess;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.entity.ObjectSqlTemplateInfo;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;

public class ObjectSqlTemplateInfoDAO {
    public List<ObjectSqlTemplateInfo> getByModuleCode(String model) {
        List<ObjectSqlTemplateInfo> objectSqlTemplateInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getCursorByArgs(
                    R.string.get_sync_sql_by_model_code2
                    , model);
            // No rows gives an empty list; the finally block still closes the cursor on this early
            // return.
            if (cursor.getCount() == 0) {
                return objectSqlTemplateInfos;
            }
            String[] colKeys = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i=0;i<colKeys.length;i++) {
                    cv.put(colKeys[i], cursor.getString(i));
                }
                ObjectSqlTemplateInfo info = new ObjectSqlTemplateInfo();
                info.setValues(cv);
                objectSqlTemplateInfos.add(info);
            }
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return objectSqlTemplateInfos;
    }
}
