/*
 * Opens a version-1 SQLite database under the given name, creating its schema from a
 * semicolon-separated script passed to the constructor. Queries go through getCursor, which
 * converts arguments to strings. getList returns each row as ContentValues of strings, and
 * getString returns the first column of the first row, closing the cursor either way.
 */
package net.fentalio.vsfa.v031v.worktemplate.type04;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

public class OrganizatioinDownDBOpenHelper extends SQLiteOpenHelper
{
    private static final String TAG = "OrganizatioinDownDBOpenHelper";
    private String dbName;
    private String mCreateSql;

    public OrganizatioinDownDBOpenHelper(Context context, String dbName, String mCreateSql)
    {
        super(context,dbName,null,1);
        this.dbName = dbName;
        this.mCreateSql = mCreateSql;
    }

    /**
     * Arguments are turned into strings with their toString; null elements stay null. Calling with
     * no arguments gives an empty array, not null.
     */
    public Cursor getCursor(String sql, Object... selectionArgs)
    {
        SQLiteDatabase db = getReadableDatabase();
        String[] args = selectionArgs == null ? null : new String[selectionArgs.length];
        for (int i = 0; args != null && i < args.length; i++)
        {
            args[i] = selectionArgs[i] == null ? null : selectionArgs[i].toString();
        }
        return db.rawQuery(sql, args);
    }

    /**
     * Returns an empty list when there are no rows or on any exception, which is logged. Every
     * column is read as a string, and the cursor is closed in finally.
     */
    public List<ContentValues> getList(String sql)
    {
        List<ContentValues> list = new ArrayList<ContentValues>();
        ContentValues contentValues;
        Cursor cursor = getCursor(sql);
        try
        {
            if (cursor.getCount() == 0)
            {
                return list;
            }
            String[] columnNames = DBHelper.getCorrectedShortColumnNames(cursor);
            while (cursor.moveToNext())
            {
                contentValues = new ContentValues();
                for (int i = 0; i < columnNames.length; i++)
                {
                    contentValues.put(columnNames[i], cursor.getString(i));
                }
                list.add(contentValues);
            }
        } catch (Exception ex)
        {
            LogEx.e(TAG, ex);
        } finally
        {
            DBHelper.closeSilently(cursor);
        }
        return list;
    }

    public String getString(String sql)
    {
        Cursor cursor = getCursor(sql);
        return getString(cursor);
    }

    /**
     * Closes the cursor it is given, so callers must not reuse it; returns null when there is no
     * row.
     */
    public String getString(Cursor cursor)
    {
        try
        {
            if (cursor.moveToNext())
            {
                return cursor.getString(0);
            }
        } finally
        {
            DBHelper.closeSilently(cursor);
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.beginTransaction();
        try
        {
            // Splits on every ';', so no statement in the script may contain a semicolon inside a
            // literal or body. A failing statement stops the loop, is logged, and the transaction
            // ends without being marked successful.
            String[] sqlList = mCreateSql.split(";");
            for (String anMCreateSql : sqlList)
            {
                db.execSQL(anMCreateSql);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex)
        {
            LogEx.e(TAG, null, ex);
        } finally
        {
            db.endTransaction();
        }

    }

    /**
     * The version is fixed at 1 in the constructor, so this is never reached and schema changes
     * have no upgrade path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
