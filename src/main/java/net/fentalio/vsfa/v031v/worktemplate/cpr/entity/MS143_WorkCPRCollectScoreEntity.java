/*
 * Maps one row of the MS143_WorkCPRCollectScore table, with the same pattern as the other
 * entities: named string columns read by getValueNoNull and written by setValue. The nested DAO
 * saves lists under TABLE_NAME. Scores are held as strings, so callers convert them to numbers
 * themselves.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS143_WorkCPRCollectScoreEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS143_WorkCPRCollectScore";

    public static class DAO extends BaseEntityDao<MS143_WorkCPRCollectScoreEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Delegates to the base save with this table's name; exceptions propagate to the caller.
         */
        public void save(List<MS143_WorkCPRCollectScoreEntity> systemCodeDetails) throws Exception {
            super.save(TABLE_NAME, systemCodeDetails);
        }
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }
    public String getQCItemValue() {
        return getValueNoNull("QCItemValue");
    }

    public void setQCItemValue(String value) {
        setValue("QCItemValue", value);
    }
    /**
     * QCScore and SelfScore are kept as text; nothing here checks that they are numeric.
     */
    public String getQCScore() {
        return getValueNoNull("QCScore");
    }

    public void setQCScore(String value) {
        setValue("QCScore", value);
    }
    public String getSelfScore() {
        return getValueNoNull("SelfScore");
    }
    public void setSelfScore(String value) {
        setValue("SelfScore", value);
    }
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }
    public String getWorkCPRCollectID() {
        return getValueNoNull("WorkCPRCollectID");
    }

    public void setWorkCPRCollectID(String value) {
        setValue("WorkCPRCollectID", value);
    }

}
