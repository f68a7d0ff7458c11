/*
 * Data access for task records in t_sync_task_record. It offers a static bulk status repair, a
 * static insert-or-replace write of a task's column values, and instance lookups that pass a where
 * clause or string resource id, with its arguments, straight to BaseEntityDao.
 */
package com.sylatia.datasync2.dbaccess;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

public class SyncTaskInfoDAO extends BaseEntityDao<SyncTaskInfo> {
    public SyncTaskInfoDAO(@NonNull Context context) {
        super(context);
    }

    static final String table_name = "t_sync_task_record";

    /**
     * Marks every non-deleted task still in the doing status (1) as failed (3) and stores the
     * given message on each one; rows whose f_is_delete is null count as not deleted. The status
     * codes are spliced into the SQL text, while the message goes through valueOfNoNull and is
     * bound as ?1. The number of changed rows is only logged.
     */
    public static void checkTaskDoingStatus(String responseMessage1) {
        int doingStatusRowCount = DBHelper.execSQLByArgs("UPDATE " + table_name + "\n" +
                  "SET f_status = "+ SyncTaskInfo.TASK_STATUS_OF_DONEFAIL + ",f_response_message = ?1\n" +
                "WHERE\n" +
                "f_status = " + SyncTaskInfo.TASK_STATUS_OF_DOING + "\n" +
                "AND (f_is_delete = 0 OR f_is_delete IS NULL)", TextUtils.valueOfNoNull(responseMessage1));
        LogEx.i("FixTaskDoingStatus",responseMessage1, doingStatusRowCount);
    }

    public static void saveOrUpdate(SyncTaskInfo task) {
        DBHelper.insertOrReplace(table_name, task.getValues());
    }

    public SyncTaskInfo getTask(String where, String... args) {
        return super.getItemByArgs(where, args);
    }

    public List<SyncTaskInfo> getTaskList(String where, String... args) {
        return super.getListByArgs(where, args);
    }

    public List<SyncTaskInfo> getTaskList(int resID, String... args) {
        return super.getListByArgs(resID, args);
    }
}
