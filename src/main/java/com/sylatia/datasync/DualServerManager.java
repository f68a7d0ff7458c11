/*
 * Decides whether the sync metadata is stale by comparing the schema versions in integer resources
 * with the f_version values that DataSyncTableMetaDataManager.initSyncTableMetaData stored in
 * t_table_metadata. The second server is checked only when its schema file name is configured.
 */
package com.sylatia.datasync;

import android.content.Context;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

import static com.sylatia.datasync.DualServerType.SERVER_TYPE_MAIN;
import static com.sylatia.datasync.DualServerType.SERVER_TYPE_SECOND;

public class DualServerManager
{
    private static final String TAG = "DataSync|DualServerManager";

    public static int getCurrentSyncSchemaVersion(Context context, @DualServerType String serverType)
    {
        // A null serverType makes the String switch throw NullPointerException, and any value
        // other than the two constants throws a RuntimeException.
        switch (serverType)
        {
            case SERVER_TYPE_MAIN:
                return context.getResources().getInteger(R.integer.main_server_sync_schema_version);
            case SERVER_TYPE_SECOND:
                return context.getResources().getInteger(R.integer.second_server_sync_schema_version);
            default:
                throw new RuntimeException("未知的服务器类型" + serverType);
        }
    }

    public static boolean isNotTheSameSyncSchemaVersion(Context context)
    {
        // Keys are server types and values are versions as text, so the current int is converted
        // with String.valueOf before comparing. An empty table means MAIN is missing, and the
        // method returns true.
        final Map<String, String> lastVersionMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("" +
                "SELECT f_server_type, f_version " +
                "FROM t_table_metadata " +
                "GROUP BY f_server_type, f_version"));

        int theCurrentMainSyncSchemaVersion = getCurrentSyncSchemaVersion(context, SERVER_TYPE_MAIN);
        // For example, a resource version of 3 matches a stored "3".
        if (String.valueOf(theCurrentMainSyncSchemaVersion).equals(lastVersionMap.get(SERVER_TYPE_MAIN)))
        {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(context.getString(R.string.second_server_sync_schema_file_name)))
            {
                return false;
            }
            else
            {
                int theCurrentSecondSyncSchemaVersion = getCurrentSyncSchemaVersion(context, SERVER_TYPE_SECOND);
                if (String.valueOf(theCurrentSecondSyncSchemaVersion).equals(lastVersionMap.get(SERVER_TYPE_SECOND)))
                {
                    return false;
                }
                else
                {
                    LogEx.w(TAG, "isNotTheSameSyncSchemaVersion", //
                            "检测到数据同步元数据版本不一致", //
                            "lastVersions=", lastVersionMap, //
                            "currentSecondSyncSchemaVersion=", theCurrentSecondSyncSchemaVersion);
                    return true;
                }
            }
        }

        // This point is reached when the MAIN version is missing or different.
        LogEx.w(TAG, "isNotTheSameSyncSchemaVersion", //
                "检测到数据同步元数据版本不一致", //
                "lastVersions=", lastVersionMap, //
                "currentMainSyncSchemaVersion=", theCurrentMainSyncSchemaVersion);
        return true;
    }
}
