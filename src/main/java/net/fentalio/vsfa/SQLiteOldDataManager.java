/*
 * Trims the app's SQLite database "VSFA" once it has grown past 100 MB, showing a non-cancelable
 * horizontal progress dialog while it works. A caller sets the static flag with setNeedToRun and
 * then calls RunIt; RunIt starts the background task only while the flag is set, and the flag is
 * cleared only after the task ends and the caller's runnable has run. doInBackground runs four
 * cleanup stages in a fixed order: old sync-task records, rows marked IsDelete = 1 plus dated
 * backup tables, then work data older than 30 days. Each stage catches and logs its own
 * exceptions, so a failing stage does not stop the later ones. Progress reaches the dialog through
 * publishProgress and through a main-looper Handler that adds 2 to the bar every 2 seconds.
 */
package net.fentalio.vsfa;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;

import java.io.File;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.printer.PrintUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

public class SQLiteOldDataManager {
    private static final String TAG = "SQLiteOldDataManager";
    /**
     * Process-wide flag that starts false, so RunIt does nothing until setNeedToRun has been
     * called at least once.
     */
    private static boolean sNeedToRun = false;

    /**
     * The callback runs whenever the task finishes, including when the database file is missing or
     * below the size limit. Because the flag is cleared only at the end, a second RunIt before the
     * first task finishes starts a second task.
     */
    public static void RunIt(Context context, Runnable onSuccessRunnable) {
        if(isNoNeedToRun()) return;
        // Runs the caller's runnable first and clears the flag afterwards, so if that runnable
        // throws, the flag stays set.
        new SQLiteOldDataTask(context, ()->{
            onSuccessRunnable.run();
            sNeedToRun = false;
        }).execute();
    }

    /**
     * Inverted form of the flag: true means RunIt will return without starting anything.
     */
    public static boolean isNoNeedToRun() {
        return !sNeedToRun;
    }

    public static void setNeedToRun() {
        sNeedToRun = true;
    }

    //region static SQLiteOldDataTask class
    private static class SQLiteOldDataTask extends ParallelAsyncTask<Void, Message, Void> {
        private final Context mContext;
        private final ProgressDialog mProgressDialog;
        private final Runnable mOnSuccessRunnable;

        public SQLiteOldDataTask(Context context, Runnable onSuccessRunnable) {
            mContext = context;
            mOnSuccessRunnable = onSuccessRunnable;
            // The dialog is built in the constructor, so the task must be constructed with a
            // Context that can host a dialog.
            mProgressDialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setTitle("正在优化数据存储");
            mProgressDialog.setMessage("");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);//设置进度是否为不明确
            mProgressDialog.setOnCancelListener(null);
            MessageUtils.showDialogSafely(mProgressDialog);
            // The Handler runs on the main looper and passes each message straight to
            // onProgressUpdate. Timer ticks and published progress therefore share one code path
            // and are handled on the UI thread.
            mRefreshProgressEvery2sHandler = new Handler(mContext.getMainLooper(), msg -> {
                onProgressUpdate(msg);
                return true;
            });
            // Arms the first automatic +2 tick 2 seconds after the dialog is shown.
            refreshProgressEvery2s();
        }

        private Handler mRefreshProgressEvery2sHandler;
        /**
         * The `what` codes are shared by published messages and Handler messages. The increase
         * code is also the timer message's code, which lets removeMessages cancel a pending tick.
         */
        private static final int PROGRESS_TYPE_MSG = 0;
        private static final int PROGRESS_TYPE_TITLE = 1;
        private static final int PROGRESS_TYPE_PROGRESS_VALUE = 2;
        private static final int PROGRESS_TYPE_PROGRESS_INCREASE_VALUE = 3;
        @Override
        protected void onProgressUpdate(Message... values) {
            // Only the first Message is read; the private publishProgress(int, Object) always
            // sends exactly one.
            Message msg = values[0];
            switch (msg.what) {
                case PROGRESS_TYPE_MSG:
                    // The leading newline puts the status text on its own line under the title
                    // area.
                    mProgressDialog.setMessage("\n" + TextUtils.valueOfNoNull(msg.obj));
                    break;
                case PROGRESS_TYPE_TITLE:
                    mProgressDialog.setTitle(TextUtils.valueOfNoNull(msg.obj));
                    break;
                case PROGRESS_TYPE_PROGRESS_INCREASE_VALUE:
                    // Re-arms the timer before adding, so the bar keeps creeping up: 0 becomes 2
                    // at 2 s, 4 at 4 s, and so on, until onPostExecute removes the pending tick.
                    // msg.obj must be an Integer because of the cast.
                    refreshProgressEvery2s();
                    mProgressDialog.setProgress(mProgressDialog.getProgress() + (int) msg.obj);
                    break;
                case PROGRESS_TYPE_PROGRESS_VALUE:
                    // Re-arming here restarts the 2-second delay, so ticks resume 2 s after any
                    // explicit value.
                    refreshProgressEvery2s();
                    int value = (int) msg.obj;
                    // Example: with the bar at 46 from ticks, a published 40 is ignored and a
                    // published 100 sets 100.
                    if(value > mProgressDialog.getProgress()){// 只允许单调增
                        mProgressDialog.setProgress(value);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Stops the pending tick before dismissing, so no timer message reaches the dismissed
            // dialog. doInBackground returns null on every path, so this always runs and the
            // callback is always invoked.
            mRefreshProgressEvery2sHandler.removeMessages(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE);
            mProgressDialog.dismiss();
            mOnSuccessRunnable.run();
        }

        /**
         * Wraps a type code and payload into a new Message and hands it to the varargs
         * publishProgress. The payload type must match the cast used for that code in
         * onProgressUpdate.
         */
        private void publishProgress(int type, Object obj){
           Message message = new Message();
            message.what = type;
            message.obj = obj;
            publishProgress(message);
        }

        /**
         * Removing any pending tick first keeps at most one increment message queued, and each
         * call restarts the 2-second wait.
         */
        private void refreshProgressEvery2s() {
            // 定时发消息, 让进度条自动增长
            mRefreshProgressEvery2sHandler.removeMessages(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE);
            Message msg = mRefreshProgressEvery2sHandler.obtainMessage(PROGRESS_TYPE_PROGRESS_INCREASE_VALUE);
            msg.obj = 2;//每2秒增长2
            mRefreshProgressEvery2sHandler.sendMessageDelayed(msg, 2000);
        }
        /**
         * Called between SQL steps of the cleanup stages, after the existing comment's yield, to
         * break up long runs of database work.
         */
        private void refreshUI(){
            Utils.sleepThreadQuietly(0);//让出当前线程
        }

        @Override
        protected Void doInBackground(Void[] unused) {
            final long startTicks = SystemClock.elapsedRealtime();
            // Renames the worker thread, so getLogMoreInfo tags every stage's log lines with this
            // name.
            Thread.currentThread().setName("OldDataMigration");
            try {
                File dbFile = mContext.getDatabasePath("VSFA");
                // A missing file returns immediately; onPostExecute still dismisses the dialog and
                // runs the callback.
                if(!dbFile.exists()) return null;
                final long dbBeforeFileLength = dbFile.length();
                // The limit is 100*1024*1024 = 104,857,600 bytes. A file of exactly that size is
                // skipped. The dialog shown in onPreExecute is still dismissed right away.
                if(dbBeforeFileLength <= 100 *1024*1024){
                    LogEx.d(TAG, getLogMoreInfo(),"数据库文件大小<100MB所以暂无需优化",  "DB.Size=", Formatter.formatFileSize(mContext, dbBeforeFileLength));
                    return null;
                }
                LogEx.w(TAG, getLogMoreInfo(),"数据库文件过大正在优化中",  "DB.Size=", Formatter.formatFileSize(mContext, dbBeforeFileLength));
                publishProgress(PROGRESS_TYPE_MSG, "(1/3)清理同步任务的历史数据中");
                // Sync records are cleaned first. Each later stage reads table lists or views
                // fresh, so this order only affects how much work is logged per stage.
                cleanSyncTaskRecords();
                publishProgress(PROGRESS_TYPE_MSG, "(2/3)清理无效的数据中");
                cleanDeletedData();
                cleanBackupOldTable();
                publishProgress(PROGRESS_TYPE_MSG, "(3/3)清理历史数据中");
                cleanUploadedData();
                // The length is read again after all stages, and the difference is logged as the
                // space saved.
                final long dbAfterFileLength = dbFile.length();
                LogEx.w(TAG, getLogMoreInfo(),"数据库文件过大优化完毕!",  "DB.Size=", Formatter.formatFileSize(mContext, dbAfterFileLength),  "节省大小=", Formatter.formatFileSize(mContext, dbBeforeFileLength - dbAfterFileLength),  "全部优化总耗时(ms)=", SystemClock.elapsedRealtime() - startTicks);

                // Jumps the bar to 100 and shows the completion text, then sleeps 1.5 s so the
                // user can see it before onPostExecute closes the dialog.
                publishProgress(PROGRESS_TYPE_PROGRESS_VALUE, 100);
                publishProgress(PROGRESS_TYPE_MSG, "全部优化完毕!");
                Utils.sleepThreadQuietly(1500);
            } catch (Exception e) {
                // Any exception is only logged, and null is still returned, so the success
                // callback runs even after a failure.
                LogEx.e(TAG, getLogMoreInfo(), e);
            }
            return null;
        }

        /**
         * The view selects status-2 records created strictly after the oldest record and strictly
         * before 30 days prior to the newest record. The window is measured from the newest
         * record, not from now. Example: oldest at day 0 and newest at day 100 keep everything
         * except status-2 rows from days 1–69. Because of IF NOT EXISTS, a view already in the
         * database keeps its existing definition.
         */
        private void cleanSyncTaskRecords() {
            final long startTicks = SystemClock.elapsedRealtime();
            try {
                //# 先创建可删除的同步任务记录的视图
                DBHelper.execSQL( "CREATE VIEW IF NOT EXISTS t_sync_task_record_can_del_view\n" +
                        "AS\n" +
                        "select *\n" +
                        "from t_sync_task_record\n" +
                        "         INNER JOIN\n" +
                        "     (\n" +
                        "         select datetime(min(f_create_time))            as old,\n" +
                        "                datetime(max(f_create_time), '-30  day') as new\n" +
                        "         from t_sync_task_record\n" +
                        "     ) T\n" +
                        "where f_status = 2\n" +
                        "  and f_create_time > t.old\n" +
                        "  and f_create_time < t.new;");
                // Counts the rows the view would remove. Zero or less returns early, and the
                // finally block still logs the total time.
                final int wantUploadCount = DBHelper.getIntByArgs("select count(0) from t_sync_task_record_can_del_view");
                if(wantUploadCount <= 0){
                    LogEx.d(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "没有可删除的历史上传记录", "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks);
                    return;
                }
                LogEx.w(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "可删除的历史上传记录数量=", wantUploadCount, "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks);

                long startTicks2 = SystemClock.elapsedRealtime();
                // The child tables keyed by f_task_id are cleared before t_sync_task_record
                // itself. The view is computed from t_sync_task_record, so deleting the parents
                // first would empty the view and leave the children behind.
                int delRowCount = DBHelper.execSQL("delete from t_sync_image_upload where f_task_id in (select f_id from t_sync_task_record_can_del_view)");
                LogEx.w(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "上传照片", "已删除行数=", delRowCount,  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2);
                refreshUI();

                startTicks2 = SystemClock.elapsedRealtime();
                delRowCount = DBHelper.execSQL("delete from t_sync_task_record_detail where f_task_id in (select f_id from t_sync_task_record_can_del_view)");
                LogEx.w(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "上传明细", "已删除行数=", delRowCount,  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2);
                refreshUI();

                startTicks2 = SystemClock.elapsedRealtime();
                delRowCount = DBHelper.execSQL("delete from t_sync_task_record where f_id in (select f_id from t_sync_task_record_can_del_view)");
                LogEx.w(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "上传任务", "已删除行数=", delRowCount,  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2);
                refreshUI();
                // The explicit return still passes through the finally block, which logs the total
                // time.
                return;
            } catch (Exception e) {
                LogEx.e(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", e);
            }finally {
                LogEx.d(TAG, getLogMoreInfo(),"cleanSyncTaskRecords", "END",  "总耗时(ms)=", (SystemClock.elapsedRealtime() - startTicks));
            }
        }

        //region 清理无效的数据
        private void cleanDeletedData() {
            final long startTicks = SystemClock.elapsedRealtime();
            try {
                long startTicks2 = SystemClock.elapsedRealtime();
                // Picks each table whose stored CREATE statement contains the text IsDelete
                // anywhere. This is a substring match on the SQL text, not a check of column
                // names.
                List<String> tableNameList = DBHelper.getStringList(DBHelper.getCursorByArgs("select distinct name\n" +
                        "from sqlite_master\n" +
                        "where type = 'table'\n" +
                        "  and sql like '%IsDelete%';"));
                LogEx.w(TAG, getLogMoreInfo(),"cleanDeletedData", "表数量=", tableNameList.size(),  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2);
                refreshUI();
                // The deletes for all listed tables are issued inside one
                // DBHelper.runInTransaction call rather than as separate calls.
                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        final long startTicks2 = SystemClock.elapsedRealtime();
                        int hadDeletedCount = 0;
                        StringBuilder tempSql = new StringBuilder();
                        for (String tableName : tableNameList) {
                            // One builder is reused per table and cleared before each statement is
                            // built.
                            tempSql.delete(0, tempSql.length());
                            tempSql.append("delete from ").append(tableName).append(" where IsDelete = 1");
                            // Sums execSQL's return values, which this code treats as the number
                            // of deleted rows.
                            hadDeletedCount += DBHelper.execSQL(tempSql.toString());
                        }
                        LogEx.w(TAG, getLogMoreInfo(),"cleanDeletedData", "hadDeletedCount=", hadDeletedCount,  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2);
                    }
                });
            } catch (Exception e) {
                LogEx.e(TAG, getLogMoreInfo(),"cleanDeletedData", e);
            }finally {
                LogEx.d(TAG, getLogMoreInfo(),"cleanDeletedData", "END",  "总耗时(ms)=", (SystemClock.elapsedRealtime() - startTicks));
            }
        }

        @Deprecated
        private int cleanDeletedData_getNeedDeleteRowCount(List<String> tableNameList) {
            final long startTicks = SystemClock.elapsedRealtime();
            StringBuilder longSql = new StringBuilder();
            longSql.append("select ");
            for (String tableName : tableNameList) {
                longSql.append("(select COUNT(0) from ").append(tableName).append(" where IsDelete = 1)+");
            }
            longSql.append("0");//加了+以后必须再加一个数字, 否则会出错
            final long buildTicks = SystemClock.elapsedRealtime() - startTicks;
            final int needDelRowCount = DBHelper.getIntByArgs(longSql.toString());
            LogEx.w(TAG, getLogMoreInfo(),"表数量=", tableNameList.size(), "方式2:拼接成长SQL一次查询",  "longSql.length=", longSql.length(), "拼接耗时(ms)=", buildTicks,  "获取所有可以删除的数据行数量=", needDelRowCount,  "拼接查询总耗时(ms)=", (SystemClock.elapsedRealtime() - startTicks));
            // Empties the builder and shrinks its capacity once the count has been read, releasing
            // the possibly long SQL text.
            longSql.delete(0, longSql.length());
            longSql.trimToSize();

            return needDelRowCount;
        }

        /**
         * If p is instr's 1-based position of '_BAK_', the year is taken from characters p+5..p+8,
         * the month from p+9..p+10 and the day from p+11..p+12. These are joined as yyyy-MM-dd and
         * compared with 30 days before now. When the assembled text is not a valid date, date()
         * yields NULL and the table is not selected.
         */
        private void cleanBackupOldTable() {
            final long startTicks = SystemClock.elapsedRealtime();
            try {
                long startTicks2 = SystemClock.elapsedRealtime();
                // 表名中_BAK_后面是yyyyMMdd格式的备份日期, 取出超过30天的备份表
                List<String> tableNameList = DBHelper.getStringList(DBHelper.getCursorByArgs("select name\n" +
                        "from sqlite_master\n" +
                        "where type = 'table'\n" +
                        "  and name like '%_BAK_%'\n" +
                        "  and date(substr(name, instr(name, '_BAK_') + 5, 4) || '-' || substr(name, instr(name, '_BAK_') + 9, 2) || '-' ||\n" +
                        "           substr(name, instr(name, '_BAK_') + 11, 2))\n" +
                        "    < date('now', '-30 day');"));
                LogEx.w(TAG, getLogMoreInfo(),"cleanBackupOldTable", "表数量=", tableNameList.size(),  "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2, tableNameList);
                refreshUI();
                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        final long startTicks2 = SystemClock.elapsedRealtime();
                        int hadDroppedCount = 0;
                        StringBuilder tempSql = new StringBuilder();
                        // Drops each listed table in one runInTransaction call. The counter goes
                        // up only after execSQL returns, so it reflects drops that did not throw.
                        for (String tableName : tableNameList) {
                            tempSql.delete(0, tempSql.length());
                            tempSql.append("drop table ").append(tableName);
                            DBHelper.execSQL(tempSql.toString());
                            hadDroppedCount++;
                        }
                        LogEx.w(TAG, getLogMoreInfo(),"cleanBackupOldTable", "耗时(ms)=", SystemClock.elapsedRealtime() - startTicks2,  "已删除的表数量=", hadDroppedCount);
                    }
                });
            } catch (Exception e) {
                LogEx.e(TAG, getLogMoreInfo(),"cleanBackupOldTable", e);
            }finally {
                LogEx.d(TAG, getLogMoreInfo(),"cleanBackupOldTable", "总耗时(ms)=", (SystemClock.elapsedRealtime() - startTicks));
            }
        }
        //endregion

        //region 清理已上传成功的历史数据
        private final StringBuilder mTempSql = new StringBuilder();
        private void cleanUploadedData() {
            final long startTicks = SystemClock.elapsedRealtime();
            try {
                // Drops and recreates the view, so the current definition is always in effect. The
                // view lists TIDs of MS140_WorkRecord rows whose StartDateTime (first 10
                // characters read as a date) is more than 30 days before now.
                DBHelper.execSQL("DROP VIEW IF EXISTS MS140_WorkRecord_OLD_DATA_VIEW;");
                DBHelper.execSQL("CREATE VIEW IF NOT EXISTS MS140_WorkRecord_OLD_DATA_VIEW\n" +
                        "AS\n" +
                        "SELECT TID FROM MS140_WorkRecord\n" +
                        "WHERE date(substr(StartDateTime, 1, 10)) < date('now', '-30 day');");
                refreshUI();
                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        //region 清理MS140_WorkRecord表时, 二级相关表的数据
                        cleanUploadedData_WhereIn("TS52_WorkCPRCollectPhoto", "WorkCPRCollectID", "MS141_WorkCPRCollect", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                        cleanUploadedData_WhereIn("MS143_WorkCPRCollectScore", "WorkCPRCollectID", "MS141_WorkCPRCollect", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                        cleanUploadedData_WhereIn("MS141_WorkCPRCollect", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                        //endregion
                    }
                });
                // These single-table deletes run outside any runInTransaction call, each as its
                // own statement. A throw here skips every remaining delete in this method.
                cleanUploadedData_WhereIn("MS142_WorkRecordScore", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS188_AssetReviseRec", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS188_AssetReviseRec", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS189_AssetScoreRec", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS255_RepairVisit", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS288_CusLevelUpRecord", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS302_CompetingProductCus", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("TS140_SpecialProductSoldChangedDetail", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS262_CodeCount", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("TS136_CodeCountDetail", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("JML04_MustSellItemResult", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("TS141_WorkRecordInfo", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS350_WorkRecordSummary", "TID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereBeforeDate("MS19_VisitPlan", "VisitDate");
                cleanUploadedData_WhereBeforeDate("MS169_RouteUseRecord", "VisitDate");
                // MS99_CustomerBill is cleared twice: first by visit id against the old work
                // records, then by its own MakerDateTime.
                cleanUploadedData_WhereIn("MS99_CustomerBill", "VisitID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereBeforeDate("MS99_CustomerBill", "MakerDateTime");
                cleanUploadedData_WhereBeforeDate("MS38_CustomerTradeNote", "OptDate");
                cleanUploadedData_WhereBeforeDate("MS41_GPSAutoCollect", "CollectDateTime");

                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        cleanUploadedData_WhereBeforeDate("MS23_Visit", "StartDateTime");
                        // TS96 is matched through MS52_CPRCollect's CollectDate, so it has to run
                        // before MS52_CPRCollect is deleted on the next line.
                        cleanUploadedData_WhereBeforeDate("TS96_WorkCPRCollectScore", "CPRCollectID", "MS52_CPRCollect", "CollectDate");
                        cleanUploadedData_WhereBeforeDate("MS52_CPRCollect", "CollectDate");
                        cleanUploadedData_WhereBeforeDate("TS17_CPRCollectPhoto", "PhotoDateTime");
                    }
                });
                cleanUploadedData_WhereBeforeDate("TS05_BLLPic", "PhotoDateTime");
                // Detail rows are found through their parent sale notes' SaleDate, so they are
                // deleted before MS31_SaleNote.
                cleanUploadedData_WhereBeforeDate("TS09_SaleNoteDetail", "SaleNoteID", "MS31_SaleNote", "SaleDate");
                cleanUploadedData_WhereBeforeDate("MS31_SaleNote", "SaleDate");
                cleanUploadedData_WhereIn("MS290_AIOCRSend", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                cleanUploadedData_WhereIn("MS291_AIOCRResult", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");

                //region 清理MS315_WorkAIResult表时, 二级相关表的数据
                DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
                    @Override
                    public void runInTransaction() {
                        cleanUploadedData_WhereIn("TS124_AIOCRResultCPR", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                        // TS135 rows are found through MS315_WorkAIResult, so they go before MS315
                        // within the same transaction call.
                        cleanUploadedData_WhereIn("TS135_WorkAIResultDetail", "WorkAIResultID", "MS315_WorkAIResult", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                        cleanUploadedData_WhereIn("MS315_WorkAIResult", "WorkRecordID", "SELECT TID FROM MS140_WorkRecord_OLD_DATA_VIEW");
                    }
                });
                //endregion
            return;
            } catch (Exception e) {
                LogEx.e(TAG, getLogMoreInfo(),"cleanUploadedData", e);
            }finally {
                LogEx.d(TAG, getLogMoreInfo(),"cleanUploadedData", "总耗时(ms)=", (SystemClock.elapsedRealtime() - startTicks));
            }
        }

        /**
         * Two-level date filter. The second parameter is used as the column matched against the
         * parent TIDs. Example: ("TS09_SaleNoteDetail","SaleNoteID","MS31_SaleNote","SaleDate")
         * builds "DELETE FROM TS09_SaleNoteDetail WHERE SaleNoteID IN( SELECT TID FROM
         * MS31_SaleNote WHERE date(substr(SaleDate,1,10)) < date('now','-30 day'))".
         */
        private void cleanUploadedData_WhereBeforeDate(String tableName, String dateFieldName, String ID_tableName, String ID_fieldName) {
            cleanUploadedData_execSQL(tableName, ()-> mTempSql.append("DELETE FROM ").append(tableName).append(" WHERE ")
                    .append(dateFieldName)
                    .append(" IN( SELECT TID FROM ").append(ID_tableName)
                    .append(" WHERE date(substr(").append(ID_fieldName).append(",1,10)) < date('now','-30 day'))"));
        }

        /**
         * Reads the first 10 characters of the field as a date. Values that don't start with
         * yyyy-MM-dd give NULL and those rows are kept.
         */
        private void cleanUploadedData_WhereBeforeDate(String tableName, String fieldName) {
            cleanUploadedData_execSQL(tableName, ()-> mTempSql.append("DELETE FROM ").append(tableName).append(" WHERE date(substr(").append(fieldName).append(",1,10)) < date('now','-30 day')"));
        }

        /**
         * Two-level IN filter. Example:
         * ("TS52_WorkCPRCollectPhoto","WorkCPRCollectID","MS141_WorkCPRCollect","WorkRecordID",
         * old-view select) deletes photos whose collect TID belongs to a collect row of an old
         * work record.
         */
        private void cleanUploadedData_WhereIn(String tableName, String fieldName, String ID_tableName, String ID_fieldName, String whereField) {
            cleanUploadedData_execSQL(tableName, ()-> mTempSql.append("DELETE FROM ").append(tableName).append(" WHERE ")
                    .append(fieldName)
                    .append(" IN( SELECT TID FROM ").append(ID_tableName).append(" WHERE ").append(ID_fieldName).append(" IN( ").append(whereField).append(" ))"));
        }

        /**
         * One-level IN filter. whereField is pasted in as a complete subquery, such as the
         * old-work-record view select.
         */
        private void cleanUploadedData_WhereIn(String tableName, String fieldName, String whereField) {
            cleanUploadedData_execSQL(tableName, ()-> mTempSql.append("DELETE FROM ").append(tableName).append(" WHERE ").append(fieldName).append(" IN( ").append(whereField).append(" )"));
        }

        /**
         * Clears the shared builder, lets the generator append one statement, executes it, and
         * logs the time and row count padded to widths 4 and 5 for aligned columns. The generators
         * only append, so they must be run only through this method, after the builder has been
         * cleared.
         */
        private void cleanUploadedData_execSQL(String tableName, Runnable sqlGenerator) {
            final long startTicks = SystemClock.elapsedRealtime();
            mTempSql.delete(0, mTempSql.length());
            sqlGenerator.run();
            int delRowCount = DBHelper.execSQL(mTempSql.toString());
            LogEx.d(TAG, getLogMoreInfo(),  "cleanUploadedData", "耗时(ms)=", PrintUtils.padLeft(String.valueOf(SystemClock.elapsedRealtime() - startTicks), 4), "删除的行数量=", PrintUtils.padLeft(String.valueOf(delRowCount), 5), "表=", tableName);
            refreshUI();
        }
        //endregion

        private String getLogMoreInfo(){
            // Log prefix built from this task's hashCode and the current thread's name and id. On
            // the worker thread that name is "OldDataMigration".
            Thread thread = Thread.currentThread();
            return LogHelper.getDebugString(hashCode(), thread.getName(), thread.getId());
        }
    }
    //endregion

}
