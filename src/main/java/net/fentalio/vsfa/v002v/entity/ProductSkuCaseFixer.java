/*
 * Sets MS06_Product.SKU to the row's TID, on a background thread, wherever the two differ only in
 * letter case. The repair runs once per sync of the product table, separately for the main domain
 * and, when it is enabled, the slave domain. tryFixAsync checks the disable switch on the main
 * server and then in the local CM01_LesseeCM table. For each domain it then calls isHadFixed, then
 * fixOneDomain, then markHadFixed only if the fix returned without throwing, so a failed domain is
 * repaired again on the next run. Every query passes through MasterSlaveServerModeManager.getSql
 * with the same domain flag, and the JSON detail strings feed the before and after log entries.
 */
package net.fentalio.vsfa.v002v.entity;

import android.os.SystemClock;
import android.text.TextUtils;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v137v.jml.MasterSlaveServerModeManager;

/**
 * 修复 MS06_Product.SKU 与 MS06_Product.TID 仅大小写不同的问题。
 *
 * <p>修复方式：UPDATE 设置 SKU = TID。
 */
public class ProductSkuCaseFixer {
    /**
     * 在 LesseeCM 中设置该 key 可屏蔽本修复类
     */
    public static final String KEY_OF_DISABLE = "DisableProductSkuCaseFixer";
    //本地缓存上次修复时同步时间戳所用的 key 前缀
    public static final String LAST_FIXED_TIME = "ProductSkuCaseFixer";
    /**
     * Row cap for both detail lists, written into the SQL as a LIMIT; the count query has no cap.
     */
    public static final int DETAIL_LIMIT = 50;

    /**
     * 异步执行修复
     */
    public static void tryFixAsync() {
        // The BuildConfig flag is true only in that dev build and is passed as the fallback value
        // here and in the local check below.
        if (CM01_LesseeCM.getBoolOnlyFromMainServer(KEY_OF_DISABLE,
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)) {
            return;
        }
        // The thread is named with LAST_FIXED_TIME, the same tag the logs use.
        new Thread(LAST_FIXED_TIME) {
            @Override
            public void run() {
                try {
                    //再次检查本地CM01_LesseeCM表中的屏蔽开关
                    if (Utils.obj2int(DBHelper.getString(
                            "select LesseeCMValue from CM01_LesseeCM where LesseeCMKey='" + KEY_OF_DISABLE + "'"),
                            (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) ? 1 : 0) == 1) {
                        return;
                    }
                    long tick = SystemClock.elapsedRealtime();
                    // 先修复主域,从域启用时再修复从域,两者的时间戳缓存相互独立
                    String beforeMainCaseDetail = getCaseDiffDetail(false);
                    // When the slave domain is off, the slave snapshots are the literal '[]',
                    // which the residue check below treats as having no rows.
                    String beforeSlaveCaseDetail = MasterSlaveServerModeManager.isSlaveServerEnabled()
                            ? getCaseDiffDetail(true) : "[]";
                    // A row count of -1 means the domain was skipped or its fix threw. A cost
                    // stays 0 only when the domain was skipped.
                    int mainFixedRows = -1;
                    long mainCost = 0;
                    int slaveFixedRows = -1;
                    long slaveCost = 0;
                    if (!isHadFixed(false)) {
                        try {
                            mainFixedRows = fixOneDomain(false);
                            // The stamp is marked only after fixOneDomain returns, so an exception
                            // leaves the cached stamp unchanged and the next run repairs again.
                            markHadFixed(false);
                        } catch (Exception e) {
                            LogEx.e(LAST_FIXED_TIME, "主域修正产品表 SKU 大小写失败,本次不标记时间戳,下次同步将重试", e);
                        }
                        // Measured from tick, so the main cost also covers the 'before' snapshots
                        // and the isHadFixed query.
                        mainCost = SystemClock.elapsedRealtime() - tick;
                    }
                    //从域启用时才修复从域
                    if (MasterSlaveServerModeManager.isSlaveServerEnabled() && !isHadFixed(true)) {
                        // Separate start time, so the slave cost covers only the slave fix and its
                        // mark.
                        long t0 = SystemClock.elapsedRealtime();
                        try {
                            slaveFixedRows = fixOneDomain(true);
                            markHadFixed(true);
                        } catch (Exception e) {
                            LogEx.e(LAST_FIXED_TIME, "弱从修正产品表 SKU 大小写失败,本次不标记时间戳,下次同步将重试", e);
                        }
                        slaveCost = SystemClock.elapsedRealtime() - t0;
                    }
                    // The 'after' lists come from the unfixable query, not the case-difference
                    // query. So the warning below fires only for SKUs that match no product's TID
                    // even ignoring case.
                    String afterMainCaseDetail = getUnfixableDetail(false);
                    String afterSlaveCaseDetail = MasterSlaveServerModeManager.isSlaveServerEnabled()
                            ? getUnfixableDetail(true) : "[]";
                    int mainUnfixableCount = getUnfixableCount(false);
                    int slaveUnfixableCount = MasterSlaveServerModeManager.isSlaveServerEnabled()
                            ? getUnfixableCount(true) : 0;
                    // Empty output and '[]' both count as no residue, and residue on either side
                    // is enough for the warning.
                    if ((!TextUtils.isEmpty(afterMainCaseDetail) && !"[]".equals(afterMainCaseDetail))
                            || (!TextUtils.isEmpty(afterSlaveCaseDetail) && !"[]".equals(afterSlaveCaseDetail))) {
                        LogEx.w(LAST_FIXED_TIME, "修正产品表 SKU 大小写后仍有残留不一致",
                                "主域修复行数=", mainFixedRows, "耗时=", mainCost,
                                "主域修复前明细=", beforeMainCaseDetail,
                                "弱从修复行数=", slaveFixedRows, "弱从耗时=", slaveCost,
                                "弱从修复前明细=", beforeSlaveCaseDetail,
                                "主域残留总数=", mainUnfixableCount,
                                "主域残留明细=", afterMainCaseDetail,
                                "弱从残留总数=", slaveUnfixableCount,
                                "弱从残留明细=", afterSlaveCaseDetail);
                    } else {
                        LogEx.i(LAST_FIXED_TIME, "修正产品表 SKU 大小写",
                                "主域修复行数=", mainFixedRows, "耗时=", mainCost,
                                "主域修复前明细=", beforeMainCaseDetail,
                                "弱从修复行数=", slaveFixedRows, "弱从耗时=", slaveCost,
                                "弱从修复前明细=", beforeSlaveCaseDetail);
                    }
                } catch (Exception e) {
                    LogEx.e(LAST_FIXED_TIME, e);
                }
            }
        }.start();
    }

    /**
     * 修复单个主从域
     */
    public static int fixOneDomain(boolean isSlaveDomain) throws Exception {
        // A one-element array lets the anonymous transaction callback hand its count back, since
        // the callback cannot assign a local variable of this method.
        final int[] updatedRows = new int[1];
        // SKU <> TID compares case-sensitively, while COLLATE NOCASE makes the second test ignore
        // ASCII case, so only rows that differ in case alone match. Example: TID 'AbC1' with SKU
        // 'abc1' becomes 'AbC1'. A SKU of 'abc2', or a NULL SKU, is not changed, and a fixed row
        // stops matching.
        String sql = MasterSlaveServerModeManager.getSql(isSlaveDomain,
                "UPDATE MS06_Product\n" +
                        "SET SKU = TID\n" +
                        "WHERE SKU <> TID\n" +
                        "  AND SKU = TID COLLATE NOCASE;");
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
            @Override
            public void runInTransaction() {
                updatedRows[0] = DBHelper.execSQLByArgs(sql);
            }
        });
        return updatedRows[0];
    }

    /**
     * 得到 SKU 与 TID 仅大小写不同的产品明细，最多 DETAIL_LIMIT 条。
     */
    public static String getCaseDiffDetail(boolean isSlaveDomain) {
        // Uses the same predicate as the update in fixOneDomain, so before a fix it lists the rows
        // that update would change. Each entry reads 'TID;SKU;PackageLevel=level', with NULL shown
        // as 'NULL'.
        return JsonUtils.toJson(DBHelper.getStringList(DBHelper.getCursor(
                MasterSlaveServerModeManager.getSql(isSlaveDomain,
                        "select TID || ';' || ifnull(SKU, 'NULL') || ';PackageLevel=' || ifnull(PackageLevel, 'NULL')\n" +
                                "from MS06_Product\n" +
                                "where SKU <> TID\n" +
                                "  and SKU = TID COLLATE NOCASE\n" +
                                "limit " + DETAIL_LIMIT + ";"))));
    }

    /**
     * 得到“SKU 非空、与 TID 忽略大小写后仍不同，且找不到对应产品（无法修复）”的产品明细，最多 DETAIL_LIMIT 条。
     */
    public static String getUnfixableDetail(boolean isSlaveDomain) {
        // Rows whose SKU equals the TID ignoring case are excluded, because fixOneDomain handles
        // them, and the NOT EXISTS also matches ignoring case. Example: TID 'P2' with SKU 'x9' is
        // listed only if no row has TID 'X9' in any letter case.
        return JsonUtils.toJson(DBHelper.getStringList(DBHelper.getCursor(
                MasterSlaveServerModeManager.getSql(isSlaveDomain,
                        "select TID || ';' || ifnull(SKU, 'NULL') || ';PackageLevel=' || ifnull(PackageLevel, 'NULL')\n" +
                                "from MS06_Product\n" +
                                "where ifnull(SKU, '') <> ''\n" +
                                "  and SKU <> TID COLLATE NOCASE\n" +
                                "  and NOT EXISTS (select 1 from MS06_Product AS p\n" +
                                "                    where p.TID = MS06_Product.SKU COLLATE NOCASE)\n" +
                                "limit " + DETAIL_LIMIT + ";"))));
    }

    /**
     * 得到“SKU 非空、与 TID 忽略大小写后仍不同，且找不到对应产品（无法修复）”的产品总数量。
     */
    public static int getUnfixableCount(boolean isSlaveDomain) {
        // Same predicate as getUnfixableDetail but without a LIMIT, so the logged total can exceed
        // the number of listed rows; 0 is passed as the fallback for obj2int.
        return Utils.obj2int(DBHelper.getString(DBHelper.getCursor(
                MasterSlaveServerModeManager.getSql(isSlaveDomain,
                        "select count(0)\n" +
                                "from MS06_Product\n" +
                                "where ifnull(SKU, '') <> ''\n" +
                                "  and SKU <> TID COLLATE NOCASE\n" +
                                "  and NOT EXISTS (select 1 from MS06_Product AS p\n" +
                                "                    where p.TID = MS06_Product.SKU COLLATE NOCASE);"))), 0);
    }

    /**
     * 检测同步表时间戳是否与上次成功修复时的一致，主从域分别记录
     */
    public static boolean isHadFixed(boolean isSlaveDomain) {
        // The key is 'ProductSkuCaseFixer_Main' or 'ProductSkuCaseFixer_Slave', and the sync row
        // is chosen by f_server_type MAIN or SLAVE, so each domain keeps its own stamp.
        String tsKey = LAST_FIXED_TIME + (isSlaveDomain ? "_Slave" : "_Main");
        String serverType = isSlaveDomain ? "SLAVE" : "MAIN";
        String timeStampFromTable = DBHelper.getStringByArgs(
                "select f_last_sync_time\n" +
                        "from t_sync_table_time\n" +
                        "where f_table_name = 'MS06_Product'\n" +
                        "  and f_server_type = ?1\n" +
                        "limit 1;", serverType);
        String tsCached = VSfaConfig.getStaticSharedPreferences().getString(tsKey, null);
        // Only reads; markHadFixed is the method that writes the stamp. With no sync row and no
        // cached value, both sides are null and the domain counts as fixed.
        boolean hadFixed = TextUtils.equals(timeStampFromTable, tsCached);
        LogEx.i(LAST_FIXED_TIME, "检测变更", "isSlaveDomain=", isSlaveDomain, "hadFixed=", hadFixed,
                "current=", timeStampFromTable, "last=", tsCached);
        return hadFixed;
    }

    /**
     * 保存同步时间戳到本地缓存
     */
    public static void markHadFixed(boolean isSlaveDomain) {
        String tsKey = LAST_FIXED_TIME + (isSlaveDomain ? "_Slave" : "_Main");
        String serverType = isSlaveDomain ? "SLAVE" : "MAIN";
        // Reads the stamp again instead of reusing the one isHadFixed saw, so the stored value is
        // whatever the table holds at marking time.
        String timeStampFromTable = DBHelper.getStringByArgs(
                "select f_last_sync_time\n" +
                        "from t_sync_table_time\n" +
                        "where f_table_name = 'MS06_Product'\n" +
                        "  and f_server_type = ?1\n" +
                        "limit 1;", serverType);
        // apply() updates the preferences in memory at once and writes them to storage
        // asynchronously.
        VSfaConfig.getStaticSharedPreferences().edit().putString(tsKey, timeStampFromTable).apply();
    }
}
