/*
 * Maps rows of the TS102_WorkTaskDetail table onto text getters and setters over BaseEntity's
 * column values. The nested DAO loads the detail rows of one work task.
 */
package net.fentalio.vsfa.v031v.worktemplate.type09;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS102_WorkTaskDetailEntity extends BaseEntity {

    public static final String TABLE_NAME = "TS102_WorkTaskDetail";

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getWorkTaskID() {
        return getValueNoNull("WorkTaskID");
    }

    public void setWorkTaskID(String value) {
        setValue("WorkTaskID", value);
    }

    public static class DAO extends BaseEntityDao<TS102_WorkTaskDetailEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns only rows whose IsDelete is 0 and whose WorkTaskID matches. The ?1 placeholder
         * takes the first element of the argument array.
         */
        public List<TS102_WorkTaskDetailEntity> getListById(String workTaskID) {
            return getListByArgs("SELECT * FROM TS102_WorkTaskDetail WHERE IsDelete=0 AND WorkTaskID=?1", new String[]{workTaskID});
        }
    }
}
