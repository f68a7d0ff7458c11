/*
 * Wraps one row of the TS95_WorkRecordScore table as string values keyed by column name, with a
 * getter and setter for the delete flag, QC score, self score, TID and VisitID, plus a nested DAO
 * that writes one entity at a time into that table.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 服务记录-评分表
 */
public class TS95_WorkRecordScoreEntity extends BaseEntity {
    /**
     * Table name the nested DAO hands to the inherited save, so every row from this class lands in
     * this table.
     */
    public static final String TABLE_NAME = "TS95_WorkRecordScore";//服务记录-评分表

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public String getQCScore() {
        return getValueNoNull("QCScore");
    }

    public void setQCScore(String value) {
        setValue("QCScore",value);
    }

    public String getSelfScore() {
        return getValueNoNull("SelfScore");
    }

    public void setSelfScore(String value) {
        setValue("SelfScore",value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID",value);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String value) {
        setValue("VisitID",value);
    }

    public static class DAO extends BaseEntityDao<TS95_WorkRecordScoreEntity>
    {
        public DAO(Context context) { super(context);
        }
        /**
         * Takes a single entity and supplies this class's table name, so callers never pass the
         * table themselves.
         */
        public void save(TS95_WorkRecordScoreEntity entity) throws Exception
        {
            super.save(TABLE_NAME,entity);
        }
    }
}
