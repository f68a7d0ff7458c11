/*
 * Opens an SQLite database whose name and schema come from the caller, and builds the schema from
 * a semicolon-separated script when the database is first created. Queries are raw SQL strings.
 * getList turns every row into a ContentValues mapping each column name to a string, and getString
 * returns the first column of the first row. Each query method closes its cursor before returning.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

public class OrganizatioinDownDBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = OrganizatioinDownDBOpenHelper.class.getSimpleName();
    private String mCreateSql;
    private String dbName;

    /**
     * 设置数据库名称、创建sql
     */
    public OrganizatioinDownDBOpenHelper(Context context, String dbName, String db_create_sql) {
        // The version is fixed at 1 and onUpgrade is empty, so a changed create script does not
        // reach a database that already exists under this name.
        super(context, dbName, null, 1);
        this.dbName = dbName;
        this.mCreateSql = db_create_sql;
    }

    /**
     * 执行sql，返回查询结果（selectionArgs未使用）
     */
    public Cursor getCursor(String sql,Object... selectionArgs){
        return this.getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * 执行sql，获取结果列表
     */
    public List<ContentValues> getList(String sql) {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        Cursor cursor = getCursor(sql);
        try {
            int recordCount = cursor.getCount();
            // Returning here still runs the finally block, so the empty cursor is closed as well.
            if (recordCount == 0) return contentValuesList;
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    contentValues.put(columnNames[i], cursor.getString(i));
                }
                contentValuesList.add(contentValues);
            }
        } catch (Exception e) {
            // A failure partway through is only logged, and the rows read so far are returned, so
            // callers cannot tell a partial result from a complete one.
            LogEx.e(TAG, e);
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return contentValuesList;
    }

    public String getString(String sql)
    {
        return getString(getCursor(sql));
    }

    /**
     * Takes ownership of the cursor and closes it in every case, returning null when there is no
     * row.
     */
    public String getString(Cursor cursor) {
        try {
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            DBHelper.closeSilently(cursor);
        }
    }

    /**
     * 按分号拆分创建sql，在一个事务中逐条执行
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        try {
            // String.split drops trailing empty strings, so a script ending in ";" does not
            // produce an empty final statement.
            String[] sqls = mCreateSql.split(";");
            for (String sql:sqls) {
                sqLiteDatabase.execSQL(sql);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            // A failing statement is only logged. Because setTransactionSuccessful was never
            // reached, endTransaction rolls back every statement of the script, and onCreate still
            // returns normally.
            LogEx.e(TAG,null, ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

}
