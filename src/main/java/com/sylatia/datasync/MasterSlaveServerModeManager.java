/*
 * Keeps the slave-server settings as key/value rows in CM01_LesseeCM. Getters read them through
 * the sql_getLesseeCMValue resource query with scope "MAIN", and saveSlaveConfig2db writes them.
 * The second slave domain ID decides which product source (SLAVE or SLAVE_SECOND) is expected.
 * syncMs06ProductSourceState compares that with the stored marker and, when the source changes,
 * resets the MS06_Product sync times in t_sync_table_time to FULL_DOWNLOAD_SYNC_TIME. Whether
 * slave mode is on is answered by a callable that callers must first register through
 * setGetIsSlaveServerEnabledCallable.
 */
package com.sylatia.datasync;

import java.util.concurrent.Callable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

public class MasterSlaveServerModeManager {
    public static final String TAG = "DataSync|MasterSlaveServerModeManager";

    /**
     * Sentinel sync time: writing it into t_sync_table_time makes isFullDownloadSyncTime report a
     * full download.
     */
    public static final String FULL_DOWNLOAD_SYNC_TIME = "1900-01-01";
    public static final String MODEL_CODE = "SlaveServerTables";
    public static final String KEY_CFG_MS06_PRODUCT_SOURCE = "MasterSlaveServerMode.MS06ProductSource";
    public static final String TABLE_NAME_MS06_PRODUCT = "MS06_Product";
    public static final String KEY_STR_NO_DELETE = "SlaveNoDelete";
    public static final String KEY_STR_HAD_DELETE = "SlaveHadDelete";
    public static final String TABLE_NAME_SUFFIX = "_SlaveDomain";

    /**
     * Each getter passes the fixed "MAIN" scope and one MasterSlaveServerMode.* key to the shared
     * sql_getLesseeCMValue query; the matching _save2db methods write the same scope/key pair
     * through saveSlaveConfig2db.
     */
    public static String getSlaveApiUrl() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.ApiUrl"});
    }
    public static String getSlaveApiUrl2() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.ApiUrl2"});
    }
    public static String getSlaveDomainID() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.DomainID"});
    }
    public static String getSlaveDomainID2() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.DomainID2"});
    }

    /**
     * Writes rather than reads: it stores under the key getSlaveDomainID2 reads, and that value
     * decides getExpectedMs06ProductSource.
     */
    public static void getSlaveDomainID2_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.DomainID2", value);
    }

    public static String getSlaveServerLoginResponseJson() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.LoginResponseJson"});
    }

    public static void getSlaveServerLoginResponseJson_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.LoginResponseJson", value);
    }

    public static String getSlaveSyncUrl() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.SyncUrl"});
    }

    public static String getSlaveSyncUrl2() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.SyncUrl2"});
    }

    public static void getSlaveSyncUrl2_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.SyncUrl2", value);
    }

    public static void getSlaveSyncUrl_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.SyncUrl", value);
    }

    public static String getSlaveToken() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.Token"});
    }

    public static String getSlaveToken2() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", "MasterSlaveServerMode.Token2"});
    }

    public static void getSlaveToken2_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.Token2", value);
    }

    public static void getSlaveToken_save2db(String value) {
        saveSlaveConfig2db("MasterSlaveServerMode.Token", value);
    }

    /**
     * Checks the v3 template array before the v4 one with a plain substring test, and returns on
     * the first hit. A name that is only part of a longer table name also matches, e.g. "MS06"
     * against a template mentioning MS06_Product.
     */
    public static boolean isNeedDownloadIndependent(String tableName) {
        String[] slave_server_sync_sql_template_download_v3 = TextUtils.getStringArray(R.array.slave_server_sync_sql_template_download_v3);
        for (String s : slave_server_sync_sql_template_download_v3) {
            if(s.contains(tableName)){
                return true;
            }
        }
        String[] slave_server_sync_sql_template_download_v4 = TextUtils.getStringArray(R.array.slave_server_sync_sql_template_download_v4);
        for (String s : slave_server_sync_sql_template_download_v4) {
            if(s.contains(tableName)){
                return true;
            }
        }
        return false;
    }

    public static String getMs06ProductSource() {
        return DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", KEY_CFG_MS06_PRODUCT_SOURCE});
    }

    /**
     * A blank second domain ID (null, empty or whitespace-only, per isBlank) maps to SLAVE and
     * anything else to SLAVE_SECOND; e.g. "  " gives SLAVE.
     */
    public static String getExpectedMs06ProductSource(String slaveDomainID2) {
        if(isBlank(slaveDomainID2))
        {
            return "SLAVE";
        }
        else
        {
            return "SLAVE_SECOND";
        }
    }

    public static boolean isMs06ProductSource(String expectedSource, String slaveDomainID2) {
        // equals is called on the computed value, so a null expectedSource yields false rather
        // than an exception.
        return getExpectedMs06ProductSource(slaveDomainID2).equals(expectedSource);
    }

    /**
     * 是否全量下载同步的时间,即从1900-01-01或者空下载数据(返回true)
     */
    public static boolean isFullDownloadSyncTime(String syncTime) {
        // The match is exact: "1900-01-01 00:00:00" is not treated as a full-download time.
        return isBlank(syncTime) || FULL_DOWNLOAD_SYNC_TIME.equals(syncTime);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * 同步商品表数据来源标记，来源切换时重置商品表的同步时间以重新全量下载。
     */
    public static void syncMs06ProductSourceState() {
        String slaveDomainID2 = getSlaveDomainID2();
        String expectedMs06ProductSource = getExpectedMs06ProductSource(slaveDomainID2);
        String currentMs06ProductSource = getMs06ProductSource();

        if (expectedMs06ProductSource.equals(currentMs06ProductSource)) {
            LogEx.i(TAG, "syncMs06ProductSourceState", "商品表数据来源无变化", "source=", expectedMs06ProductSource, "slaveDomainID2=", slaveDomainID2);
            return;
        }
        // A blank marker while SLAVE_SECOND is expected (second domain ID set) is not handled here
        // and falls through to the reset below.
        if (isBlank(currentMs06ProductSource) ) {
            // 没有来源标记且期望来源为 SLAVE 时，只记录来源，不重新下载。
            if ( "SLAVE".equals(expectedMs06ProductSource))
            {
                saveSlaveConfig2db(KEY_CFG_MS06_PRODUCT_SOURCE, expectedMs06ProductSource);
                LogEx.i(TAG, "syncMs06ProductSourceState", "首次记录商品表数据来源", "source=", expectedMs06ProductSource, "slaveDomainID2=", slaveDomainID2);
                return;
            }
        }

        // 来源发生变化时，把 MS06 两个来源分支的同步时间都清零，重新全量下载商品。
        int resetCount = DBHelper.execSQLByArgs(""
                + "UPDATE t_sync_table_time\n"
                + "SET f_last_sync_time = ?1\n"
                + "WHERE f_table_name = ?2\n"
                + "  AND f_server_type IN (?3, ?4);", new Object[]{
                FULL_DOWNLOAD_SYNC_TIME,
                TABLE_NAME_MS06_PRODUCT,
                "SLAVE",
                "SLAVE_SECOND",
        });
        // The marker is written after the reset, so the next call finds expected equal to current
        // and returns early without resetting again.
        saveSlaveConfig2db(KEY_CFG_MS06_PRODUCT_SOURCE, expectedMs06ProductSource);
        LogEx.i(TAG, "syncMs06ProductSourceState", "商品表数据来源切换,将重新全量下载商品",
                "oldSource=", currentMs06ProductSource, "newSource=", expectedMs06ProductSource,
                "slaveDomainID2=", slaveDomainID2, "重置同步时间行数=", resetCount);
    }

    /**
     * 是否为从服务器模式
     * @param whenNullExceptionState 当{@link #mGetIsSlaveServerEnabledCallable}==null时返回的值
     */
    public static boolean isSlaveServerEnabled(boolean whenNullExceptionState) {
        // Three outcomes: the callable returns true, giving true; it returns false or null, or
        // throws, giving false, and the parameter is ignored in those cases; the callable is
        // unset, giving whenNullExceptionState.
        if(MasterSlaveServerModeManager.mGetIsSlaveServerEnabledCallable != null) {
            try {
                Boolean isSlaveServerEnabled = mGetIsSlaveServerEnabledCallable.call();
                LogEx.i(TABLE_NAME_SUFFIX, "isSlaveServerEnabled=", isSlaveServerEnabled);
                return Boolean.TRUE.equals(isSlaveServerEnabled);
            } catch (Exception e) {
                LogEx.e(TABLE_NAME_SUFFIX, e);
                return false;
            }
        }
        else
        {
            LogEx.w(TABLE_NAME_SUFFIX, "mGetIsSlaveServerEnabledCallable==null!!", "whenNullExceptionState=", whenNullExceptionState);
            return whenNullExceptionState;
        }
    }

    public static void saveSlaveConfig2db(String configKey, String configValue) {
        // ?1 binds "MAIN" as f_server_type, and ?2 is reused for both TID and LesseeCMKey, so each
        // key gets its own TID. A null value is passed through TextUtils.valueOfNoNull before
        // binding.
        int changeCount = DBHelper.execSQLByArgs(""
                        + "INSERT OR REPLACE INTO CM01_LesseeCM (TID, IsDelete, LesseeCMKey, LesseeCMValue, Belong, f_server_type)\n"
                        + "VALUES (?2, '0', ?2, ?3, '1', ?1);",
                new Object[]{"MAIN", configKey, TextUtils.valueOfNoNull(configValue)});
        // 配置值可能是 Token 等敏感数据，不写入日志
        LogEx.i(TABLE_NAME_SUFFIX, "修改弱从服务器的配置=", configKey, "变更行=", changeCount);
    }

    /**
     * Public, static and not synchronized. Whatever is registered through
     * setGetIsSlaveServerEnabledCallable is invoked on every isSlaveServerEnabled call; until then
     * that method returns its fallback argument.
     */
    public static Callable<Boolean> mGetIsSlaveServerEnabledCallable;

    public static void setGetIsSlaveServerEnabledCallable(Callable<Boolean> callable) {
        MasterSlaveServerModeManager.mGetIsSlaveServerEnabledCallable = callable;
    }
}
