/*
 * Wraps one row of the TS96_WorkCPRCollectScore table as string values keyed by column name, with
 * a getter and setter for CPRCollectID, the delete flag, QC score, self score and TID. Its nested
 * DAO writes a whole list of these entities into that table in one call.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 服务记录-评分表
 */
public class TS96_WorkCPRCollectScoreEntity extends BaseEntity {
    /**
     * Table name the nested DAO passes on to the inherited save.
     */
    public static final String TABLE_NAME = "TS96_WorkCPRCollectScore";//服务记录-评分表

    public String getCPRCollectID() {
        return getValueNoNull("CPRCollectID");
    }

    public void setCPRCollectID(String value) {
        setValue("CPRCollectID",value);
    }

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

    public static class DAO extends BaseEntityDao<TS96_WorkCPRCollectScoreEntity>
    {
        public DAO(Context context) { super(context);
        }
        /**
         * Takes a list rather than a single entity and passes it whole, together with this class's
         * table name, to the inherited save.
         */
        public void save(List<TS96_WorkCPRCollectScoreEntity> list) throws Exception
        {
            super.save(TABLE_NAME,list);
        }
    }
}
