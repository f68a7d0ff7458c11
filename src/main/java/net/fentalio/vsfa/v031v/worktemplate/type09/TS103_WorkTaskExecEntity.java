/*
 * Maps one row of the TS103_WorkTaskExec table onto BaseEntity's named-field storage, one column
 * per getter and setter. Its WorkTaskID is the column that MS257_WorkTaskEntity's getTaskStatus
 * joins to a task's TID when counting executed customers. The nested DAO lists the distinct
 * customers that have rows with IsDelete=0 for a task and saves an entity into this table.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

public class TS103_WorkTaskExecEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS103_WorkTaskExec";

    public String getCustomerID()
    {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value)
    {
        setValue("CustomerID", value);
    }

    public String getCustomerName()
    {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String value)
    {
        setValue("CustomerName", value);
    }

    public String getEndDateTime()
    {
        return getValueNoNull("EndDateTime");
    }

    public void setEndDateTime(String value)
    {
        setValue("EndDateTime", value);
    }

    public String getExecDate()
    {
        return getValueNoNull("ExecDate");
    }

    public void setExecDate(String value)
    {
        setValue("ExecDate", value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public String getStartDateTime()
    {
        return getValueNoNull("StartDateTime");
    }

    public void setStartDateTime(String value)
    {
        setValue("StartDateTime", value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getVisitID()
    {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String value)
    {
        setValue("VisitID", value);
    }

    public String getWorkTaskID()
    {
        return getValueNoNull("WorkTaskID");
    }

    public void setWorkTaskID(String value)
    {
        setValue("WorkTaskID", value);
    }

    public static class DAO extends BaseEntityDao<TS103_WorkTaskExecEntity>{
        public DAO(Context context) {
            super(context);
        }

        @NonNull
        public List<String> getHadVisitedCustomerIdListByTaskId(String tID) {
            // ?1 binds the task ID matched against WorkTaskID; rows with IsDelete other than 0 are
            // skipped, and DISTINCT returns each customer once even when it has several rows.
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT CustomerID FROM "+TABLE_NAME+" WHERE IsDelete=0 AND WorkTaskID=?1",   new String[]{tID}));
        }

        public void save(@NonNull TS103_WorkTaskExecEntity entity) {
            // Passes this class's TABLE_NAME so the base save writes into TS103_WorkTaskExec.
            super.save(TABLE_NAME, entity);
        }
    }

}
