/*
 * Keeps one work-day state row per date for the logged-in account in MS173_PersonDayDim.
 * saveUnCompletedState inserts an uncompleted row for today if none exists yet and queues it for
 * upload. finishWorkByDate later marks that date's rows completed, and isDateFinished reports
 * whether a completed row exists. Every account filter uses VSfaConfig.getLastLoginEntity().
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v010v.login.LoginEntity;

/**
 业代状态
 */

public class MS173_PersonDayDimEntity extends BaseEntity
{
    public static final String TABLE_NAME="MS173_PersonDayDim";
    public static class DAO extends BaseEntityDao<MS173_PersonDayDimEntity>
    {
        public DAO(Context context){super(context);}

        /**
         * 将指定日期的记录设置为已完成
         */
        public static void finishWorkByDate(String date){
            // Only the first 10 characters of WorkDate and of the argument are compared, so the
            // time part is ignored. Only rows of the current account are matched.
            try {
                // Bound arguments are out of textual order: the date fills ?1 and the account ID
                // fills ?2.
                DBHelper.execSQLByArgs("update MS173_PersonDayDim\n" +
                        "set IsCompleted = 1\n" +
                        "where IsDelete = 0\n" +
                        "  and AccountID = ?2\n" +
                        "  and date(substr(WorkDate, 1, 10)) = date(substr(?1, 1, 10));",date,
                        VSfaConfig.getLastLoginEntity().getAccountID());
            }catch (Exception e){
                // Failures are only logged; callers get no signal that the update did not happen.
                LogEx.e("MS173_PersonDayDim", "finishTodayWork",e);
            }
        }

        /**
         * Returns true only if a non-deleted, completed row for this account falls on the given
         * day.
         */
        public static boolean isDateFinished(String date){
            LoginEntity loginEntity = VSfaConfig.getLastLoginEntity();
            // Without a stored login there is no account to filter by, so false is returned
            // instead of querying.
            if(loginEntity == null){
                return false;
            }
            // The argument is passed to date() whole rather than cut to 10 characters, so it must
            // be a form SQLite's date() accepts.
            String sql = "SELECT\n" +
                    "\tcount(TID)\n" +
                    "FROM\n" +
                    "\t\"MS173_PersonDayDim\"\n" +
                    "WHERE\n" +
                    "\tIsDelete = 0\n" +
                    "AND AccountID = ?1\n" +
                    "AND IsCompleted = 1\n" +
                    "AND date(substr(WorkDate, 1, 10)) = date(?2)";
            String accountId = VSfaConfig.getLastLoginEntity().getAccountID();
            // The count arrives as a string; obj2int falls back to 0, so an unparsable result
            // counts as not finished.
            return Utils.obj2int(DBHelper.getStringByArgs(sql,accountId,date),0)>0;
        }

        @NonNull
        public static List<String> getWorkDateList(){
            // Runs the query held in the sql_get_work_days resource and returns its first column
            // as a list of strings.
            return DBHelper.getStringList(DBHelper.getCursor(R.string.sql_get_work_days));
        }
        /**
         * 当天尚无记录时，插入一条未完成的记录并创建上传数据
         */

        public static void saveUnCompletedState(String TID){
            try {
                String sql = "SELECT COUNT(0)\n" +
                        "FROM MS173_PersonDayDim\n" +
                        "WHERE IsDelete = 0\n" +
                        "  and AccountID = ?2\n" +
                        "  and date(substr(WorkDate, 1, 10)) = date(substr(?1, 1, 10));";
                // The existence check filters by AccountID, so only a row for today from the
                // current account blocks the insert.
                int itemCount = DBHelper.getIntByArgs(sql,VSfaInnerClock.getCurrentDateTime4DB(),
                        VSfaConfig.getLastLoginEntity().getAccountID());
                // A row for today already exists, so nothing is inserted and no upload is queued.
                if (itemCount>0)
                {
                    return;
                }
                // The new row starts with IsCompleted and IsPayCoin at 0; WorkDate stores the full
                // current date-time, and later queries keep only its first 10 characters.
                String sqlInsert = "insert into MS173_PersonDayDim (TID, IsDelete, WorkDate, AccountID, IsCompleted, IsPayCoin)\n" +
                        "values (?1, 0, ?2, ?3, 0, 0)";
                DBHelper.execSQLByArgs(sqlInsert,TID,VSfaInnerClock.getCurrentDateTime4DB(),VSfaConfig.getLastLoginEntity().getAccountID());
                // Queues the new row for sync under the caller's TID; it runs only after the
                // insert succeeds, because an exception skips to the catch.
                SyncTaskManager.createUploadData(TID, MS173_PersonDayDimEntity.TABLE_NAME, TID);
            }catch (Exception e){
                LogEx.e("MS173_PersonDayDim", "saveUnCompletedState",e);
            }

        }

        //region 脏数据清理
        /**
         * 清理重复数据
         */
        @Deprecated
        public static void clearDuplicatedData() {}
        //endregion
    }
}
