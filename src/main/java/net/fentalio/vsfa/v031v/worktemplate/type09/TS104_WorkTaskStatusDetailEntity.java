/*
 * Maps one row of the TS104_WorkTaskStatusDetail table onto BaseEntity's named-field storage, with
 * one getter and setter per column. A row holds a status key tied to a work task by WorkTaskID,
 * along with operator account, person and time fields and an IsDelete flag. The nested DAO's only
 * method of its own writes an entity into this table.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS104_WorkTaskStatusDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS104_WorkTaskStatusDetail";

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

    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getTaskStatusKey()
    {
        return getValueNoNull("TaskStatusKey");
    }

    public void setTaskStatusKey(String value)
    {
        setValue("TaskStatusKey", value);
    }

    public String getWorkTaskID()
    {
        return getValueNoNull("WorkTaskID");
    }

    public void setWorkTaskID(String value)
    {
        setValue("WorkTaskID", value);
    }

    public static class DAO extends BaseEntityDao<TS104_WorkTaskStatusDetailEntity>{
        public DAO(Context context) {
            super(context);
        }

        public void save(TS104_WorkTaskStatusDetailEntity entity){
            // Passes this class's TABLE_NAME so the base save writes into
            // TS104_WorkTaskStatusDetail rather than any other table.
            super.save(TABLE_NAME, entity);
        }
    }
}
