/*
 * Rebuilds the local sync bookkeeping for the main and second servers from packaged resources.
 * initSyncTaskTable runs four steps in one DBHelper transaction call: reload t_table_metadata from
 * each server's asset schema file, rebuild t_sync_table_time for every table that get_db_table
 * returns, replace the download SQL templates, then backfill and add views for tables that carry
 * f_server_type. All state is shared through the database, and any exception is logged and
 * rethrown as a RuntimeException.
 */
package com.sylatia.datasync;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

import static com.sylatia.datasync.DualServerType.SERVER_TYPE_MAIN;
import static com.sylatia.datasync.DualServerType.SERVER_TYPE_SECOND;

@SuppressWarnings("WeakerAccess")
public class DataSyncTableMetaDataManager
{
    private static final String TAG = "DataSync|DataSyncTableMetaDataManager";

    /**
     * The table name is formatted into the SQL text rather than bound, so it must be a valid
     * identifier. With "or ignore", a row whose update would break a constraint is skipped instead
     * of aborting the statement.
     */
    public static void fixMissingServerTypeDefaultValue(String tName)
    {
        DBHelper.execSQL("update or ignore %s \nset f_server_type='%s' \nwhere f_server_type is null;", tName, SERVER_TYPE_MAIN);
    }

    private static void fixTheMultiServerTypeTables()
    {
        // The LIKE test matches any table whose CREATE statement contains f_server_type. The three
        // bookkeeping tables are excluded, so the null server-type rows in t_sync_table_time stay
        // null, which the migration query in insertSyncTableTimeFromFile relies on.
        List<String> multiServerTypeTableList = DBHelper.getStringList(DBHelper.getCursorByArgs("select name\n" +
                "from sqlite_master\n" +
                "where type = 'table'\n" +
                "  and name not in ('t_table_metadata', 't_sync_table_time', 't_sync_object_sql_template')\n" +
                "  and sql like '%f_server_type%';\n"));
        for (String tName : multiServerTypeTableList)
        {
            LogEx.i(TAG, "fixMissingServerTypeDefaultValueAndDefaultView", "tName=", tName);
            fixMissingServerTypeDefaultValue(tName);
            fixTheMultiServerTypeTables_initDefaultView(tName);
        }
    }

    /**
     * For table t_a this creates t_a_MAIN_VIEW over MAIN or null rows. IF NOT EXISTS keeps an
     * existing view as it is, so repeated initialisation does not fail.
     */
    private static void fixTheMultiServerTypeTables_initDefaultView(String tName)
    {
        DBHelper.execSQL("" +
                "CREATE VIEW IF NOT EXISTS %1$s_MAIN_VIEW\n" +
                "AS\n" +
                "SELECT *\n" +
                "FROM %1$s\n" +
                "where f_server_type = 'MAIN'\n" +
                "   or f_server_type is null", tName);
    }

    public static void initSqlTemplate()
    {
        // Only templates flagged f_is_down = 'true' are removed, and the loops below insert them
        // again; other rows are kept.
        DBHelper.execSQLByArgs("delete from t_sync_object_sql_template where f_is_down=?1", "true");
        String f_server_type_MAIN = SERVER_TYPE_MAIN;
        String f_server_type_SECOND = SERVER_TYPE_SECOND;
        String sql = TextUtils.getString(R.string.sql_sync_init_insert);

        List<String> mainSyncSqls = new ArrayList<>(Arrays.asList(TextUtils.getStringArray(R.array.main_server_sync_sql_template_download)));
        mainSyncSqls.addAll(Arrays.asList(TextUtils.getStringArray(R.array.main_server_sync_sql_template_download_other_product_flavor)));
        for (String sqlTemplate : mainSyncSqls)
        {
            // An entry "t_a#select ..." gives "t_a" and "select ..." as the first two insert
            // arguments. An entry without "#" throws ArrayIndexOutOfBoundsException, and any text
            // after a second "#" is dropped.
            String[] params = sqlTemplate.split("#");
            DBHelper.execSQLByArgs(sql, params[0], params[1], "true", f_server_type_MAIN);
        }
        List<String> secondSyncSqls = new ArrayList<>(Arrays.asList(TextUtils.getStringArray(R.array.second_server_sync_sql_template_download)));
        secondSyncSqls.addAll(Arrays.asList(TextUtils.getStringArray(R.array.second_server_sync_sql_template_download_other_product_flavor)));
        for (String sqlTemplate : secondSyncSqls)
        {
            String[] params = sqlTemplate.split("#");
            DBHelper.execSQLByArgs(sql, params[0], params[1], "true", f_server_type_SECOND);
        }
    }

    /**
     * The stored f_version values are what DualServerManager.isNotTheSameSyncSchemaVersion later
     * compares against the resource versions.
     */
    public static void initSyncTableMetaData(Application theApp) throws IOException
    {
        DBHelper.execSQL("delete from t_table_metadata");
        {
            DataSyncTableMetaDataManager.initSyncTableMetaData_file2db(theApp,
                    SERVER_TYPE_MAIN,
                    DualServerManager.getCurrentSyncSchemaVersion(theApp, SERVER_TYPE_MAIN),
                    theApp.getString(R.string.main_server_sync_schema_file_name));

            DataSyncTableMetaDataManager.initSyncTableMetaData_file2db(theApp,
                    SERVER_TYPE_SECOND,
                    DualServerManager.getCurrentSyncSchemaVersion(theApp, SERVER_TYPE_SECOND),
                    theApp.getString(R.string.second_server_sync_schema_file_name));
        }

        // Marks rows of sync type 4 whose status is not 2 as deleted, unless they are already
        // marked.
        DBHelper.execSQL("update t_sync_task_record set f_is_delete = 1 where f_sync_type = 4 and f_status!=2 and(f_is_delete = 0 or f_is_delete is NULL)");
    }

    private static void initSyncTableMetaData_file2db(Application theApp, String serverType, int syncSchemaVersion, String syncSchemaFileName) throws IOException
    {
        // A blank file name loads nothing for that server, so a build without a second schema
        // leaves no SECOND rows.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(syncSchemaFileName)) return;
        BufferedReader br = null;
        InputStream is = null;
        try
        {
            is = theApp.getResources().getAssets().open(syncSchemaFileName);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String tmp;
            ContentValues values = new ContentValues();
            // A line without four spaces, including an empty line, yields a one-element array, and
            // temp[1] throws. The ContentValues object is reused, but every key is overwritten on
            // each pass.
            while ((tmp = br.readLine()) != null)
            {
                // each line: table name and table definition separated by four spaces
                String[] temp = tmp.split("    ");
                values.put("f_table_name", temp[0]);
                values.put("f_table_definition", temp[1]);

                values.put("f_server_type", serverType);
                values.put("f_version", syncSchemaVersion);

                DBHelper.insertOrReplace("t_table_metadata", values);
            }
        }
        finally
        {
            // Close failures are only printed, so an exception from the read loop still reaches
            // the caller.
            try
            {
                if (br != null) br.close();
                if (is != null) is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    public static void initSyncTaskTable(final Application theApp, final boolean isCompletelyClean)
    {
        try
        {
            LogEx.i(TAG, "initSyncTaskTable", "START");
            DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>()
            {
                @Override
                public Void runInTransaction(Void... args) throws Exception
                {
                    // Metadata is written first, and the time table is rebuilt before the
                    // f_server_type backfill.
                    initSyncTableMetaData(theApp);
                    insertSyncTableTimeFromFile(isCompletelyClean);
                    initSqlTemplate();
                    fixTheMultiServerTypeTables();
                    return null;
                }
            });
            LogEx.i(TAG, "initSyncTaskTable", "END");
        }
        catch (Exception e)
        {
            LogEx.w(TAG, "initSyncTaskTable", "Exception", e);
            throw new RuntimeException(e);
        }
    }

    public static void insertSyncTableTimeFromFile(boolean isCompletelyClean)
    {
        insertSyncTableTimeFromFile(isCompletelyClean, SERVER_TYPE_MAIN);
        insertSyncTableTimeFromFile(isCompletelyClean, SERVER_TYPE_SECOND);
    }

    /**
     * Reuses each table's last sync time for this server, or "1900-01-01" when isCompletelyClean
     * is set or no time is known. For example, a table missing from lastMap gets "1900-01-01".
     */
    public static void insertSyncTableTimeFromFile(boolean isCompletelyClean, String serverType)
    {
        Cursor dbNames = null;
        try
        {
            Map<String, String> lastMap = DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.get_sync_table, serverType));
            //数据迁移
            if (lastMap.isEmpty() && SERVER_TYPE_MAIN.equals(serverType))
            {
                // Rows written before server types existed have a null f_server_type, so they are
                // used only for MAIN and only when it has no rows yet.
                lastMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("select f_table_name, f_last_sync_time\n" +
                        "from t_sync_table_time\n" +
                        "WHERE f_last_sync_time != '1900-01-01'\n" +
                        "  and f_server_type is null;"));
            }

            dbNames = DBHelper.getCursor(R.string.get_db_table);
            ContentValues values = new ContentValues();
            while (dbNames.moveToNext())
            {
                String tName = dbNames.getString(0);
                values.put("f_server_type", serverType);
                values.put("f_table_name", tName);
                if (isCompletelyClean)
                {
                    values.put("f_last_sync_time", "1900-01-01");
                }
                else
                {
                    String endSyncTime = lastMap.get(tName);
                    if (TextUtils.isEmpty(endSyncTime)) endSyncTime = "1900-01-01";
                    values.put("f_last_sync_time", endSyncTime);
                }

                // The same ContentValues object is rewritten for each table, so no value from the
                // previous table carries over.
                DBHelper.insertOrReplace("t_sync_table_time", values);
            }
        }
        finally
        {
            // The table-name cursor is closed even when a query or insert throws.
            DBHelper.closeSilently(dbNames);
        }
    }

}
