/*
 * Maps one row of the MS257_WorkTask table onto BaseEntity's named-field storage, with each getter
 * and setter reading or writing one column by name. The nested DAO loads rows through a query kept
 * as a string resource. For a single task it also counts distinct customers twice, once from
 * TS102_WorkTaskDetail and once from TS103_WorkTaskExec, and both counts apply only while the task
 * row has IsDelete=0. TaskStatus wraps those two counts and turns them into a visit status code of
 * 1, 2 or 3.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS257_WorkTaskEntity extends BaseEntity {
    /**
     * Also spliced as a literal table name into the SQL built in DAO.getTaskStatus, so changing it
     * changes that query too.
     */
    public static final String TABLE_NAME = "MS257_WorkTask";

    public String getEndDate()
    {
        return getValueNoNull("EndDate");
    }

    public void setEndDate(String value)
    {
        setValue("EndDate", value);
    }

    public String getExecAccountID()
    {
        return getValueNoNull("ExecAccountID");
    }

    public void setExecAccountID(String value)
    {
        setValue("ExecAccountID", value);
    }

    public String getExecAccountName()
    {
        return getValueNoNull("ExecAccountName");
    }

    public void setExecAccountName(String value)
    {
        setValue("ExecAccountName", value);
    }

    public String getExecPersonID()
    {
        return getValueNoNull("ExecPersonID");
    }

    public void setExecPersonID(String value)
    {
        setValue("ExecPersonID", value);
    }

    public String getExecPersonName()
    {
        return getValueNoNull("ExecPersonName");
    }

    public void setExecPersonName(String value)
    {
        setValue("ExecPersonName", value);
    }

    public String getExecVehicleID()
    {
        return getValueNoNull("ExecVehicleID");
    }

    public void setExecVehicleID(String value)
    {
        setValue("ExecVehicleID", value);
    }

    public String getExecVehicleName()
    {
        return getValueNoNull("ExecVehicleName");
    }

    public void setExecVehicleName(String value)
    {
        setValue("ExecVehicleName", value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public String getOptAccountID()
    {
        return getValueNoNull("OptAccountID");
    }

    public void setOptAccountID(String value)
    {
        setValue("OptAccountID", value);
    }

    public String getOptDateTime()
    {
        return getValueNoNull("OptDateTime");
    }

    public void setOptDateTime(String value)
    {
        setValue("OptDateTime", value);
    }

    public String getOptPersonID()
    {
        return getValueNoNull("OptPersonID");
    }

    public void setOptPersonID(String value)
    {
        setValue("OptPersonID", value);
    }

    public String getOptPersonName()
    {
        return getValueNoNull("OptPersonName");
    }

    public void setOptPersonName(String value)
    {
        setValue("OptPersonName", value);
    }

    public String getRemark()
    {
        return getValueNoNull("Remark");
    }

    public void setRemark(String value)
    {
        setValue("Remark", value);
    }

    public String getStartDate()
    {
        return getValueNoNull("StartDate");
    }

    public void setStartDate(String value)
    {
        setValue("StartDate", value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getTaskName()
    {
        return getValueNoNull("TaskName");
    }

    public void setTaskName(String value)
    {
        setValue("TaskName", value);
    }

    public String getTaskNumber()
    {
        return getValueNoNull("TaskNumber");
    }

    public void setTaskNumber(String value)
    {
        setValue("TaskNumber", value);
    }

    public String getTaskStatusKey()
    {
        return getValueNoNull("TaskStatusKey");
    }

    public String getTaskTypeKey()
    {
        return getValueNoNull("TaskTypeKey");
    }

    public void setTaskTypeKey(String value)
    {
        setValue("TaskTypeKey", value);
    }

    public static class DAO extends BaseEntityDao<MS257_WorkTaskEntity>{
        public DAO(Context context) {
            super(context);
        }

        public List<MS257_WorkTaskEntity> getList()
        {
            // The SQL text lives in the sql_get_valid_work_task_list resource, and its one bound
            // argument is the current time as given by VSfaInnerClock.getCurrentDateTime4DB, so
            // the result can differ from call to call.
            return getListByArgs(R.string.sql_get_valid_work_task_list, new String[]{VSfaInnerClock.getCurrentDateTime4DB()});
        }

        @NonNull
        public TaskStatus getTaskStatus(String tID) {
            // Builds a one-row, two-column result from two scalar subqueries; ?1 appears in both
            // but binds the single tID argument. Each subquery joins through the task row with
            // IsDelete=0, so an unknown or deleted task gives 0 for both counts, and DISTINCT
            // CustomerID counts a repeated customer once.
            Map<String, String> map = DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT\n" +
                    "\t( SELECT COUNT(DISTINCT T.CustomerID) FROM TS102_WorkTaskDetail AS T INNER JOIN "+ MS257_WorkTaskEntity.TABLE_NAME +" AS M ON M.IsDelete=0 AND M.TID = T.WorkTaskID AND M.TID = ?1 ) AS TotalCount,\n" +
                    "\t( SELECT COUNT(DISTINCT T.CustomerID) FROM " + TS103_WorkTaskExecEntity.TABLE_NAME + " AS T INNER JOIN "+ MS257_WorkTaskEntity.TABLE_NAME +" AS M ON M.IsDelete=0 AND M.TID = T.WorkTaskID AND M.TID = ?1 ) AS CurrentCount", new String[]{tID}));
            // TotalCount comes from the map's first key and CurrentCount from its first value,
            // which lines up with the two columns only if getStringMap keys on the first column
            // and stores the second as its value; obj2int gets 0 as its default, and an empty map
            // makes iterator().next() throw NoSuchElementException.
            return new TaskStatus(
                    Utils.obj2int(map.keySet().iterator().next(), 0),
                    Utils.obj2int(map.values().iterator().next(), 0)
            );
        }
    }

    /**
     * Holder for the two counts from getTaskStatus; the fields are public and mutable, so
     * getVisitStatusCode reflects their values at call time.
     */
    public static class TaskStatus{

        public TaskStatus(int TotalCount, int CurrentCount){
            this.TotalCount = TotalCount;
            this.CurrentCount = CurrentCount;
        }

        public int TotalCount;
        public int CurrentCount;
        public int getVisitStatusCode() {
            // 2: nothing visited yet, 3: all customers visited, 1: partly visited
            if(TotalCount == 0)
                return 2;
            // A task with no customers in its detail table returns 2 before CurrentCount is looked
            // at, so counts (0, 4) give 2. Otherwise, for TotalCount 5, CurrentCount 0 gives 2, 3
            // gives 1, and 5 or more gives 3; the >= covers CurrentCount above TotalCount,
            // possible because the two counts come from different tables.
            if(CurrentCount == 0)
                return 2;
            if(CurrentCount >= TotalCount)
                return 3;
            return 1;
        }
    }
}
