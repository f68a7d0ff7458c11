/*
 * Row entity for table JML220_QiHuaWorkPersonID, holding a person's rate and score for a work
 * record, with a delete flag and a TID. Each property is stored through BaseEntity setValue under
 * its column name and read with getValueNoNull. Unlike the TS126 entity, its DAO extends
 * BaseEntityDao2 and supplies the table through getTableName instead of passing it to save.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class JML220_QiHuaWorkPersonIDEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML220_QiHuaWorkPersonID";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }

    public String getRate() {
        return getValueNoNull("Rate");
    }

    public void setRate(String Rate) {
        setValue("Rate", Rate);
    }

    public String getScore() {
        return getValueNoNull("Score");
    }

    public void setScore(String Score) {
        setValue("Score", Score);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Links this row to a work record by that record's ID.
     */
    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String WorkRecordID) {
        setValue("WorkRecordID", WorkRecordID);
    }

    public static class DAO extends BaseEntityDao2<JML220_QiHuaWorkPersonIDEntity> {
        public DAO(Context context) {
            super(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
}
