/*
 * Holds one row of MS142_WorkRecordScore as column values keyed by name. It has typed setters for
 * the score, status, validity, delete flag, timing and work record columns, and getters only for
 * SelfScore and TID. Its DAO writes an entity to the table named by TABLE_NAME through the base
 * save.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS142_WorkRecordScoreEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS142_WorkRecordScore";

    public String getSelfScore() {
        return getValue("SelfScore");
    }

    public void setSelfScore(String mSelfScore) {
        setValue("SelfScore", mSelfScore);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String mTID) {
        setValue("TID", mTID);
    }

    public void setEndDateTime(String mEndDateTime) {
        setValue("EndDateTime", mEndDateTime);
    }

    public void setFactScore(String mFactScore) {
        setValue("FactScore", mFactScore);
    }

    public void setIsDelete(String mIsDelete) {
        setValue("IsDelete", mIsDelete);
    }

    public void setIsQcCheck(String mIsQcCheck) {
        setValue("IsQcCheck", mIsQcCheck);
    }

    public void setIsValid(String mIsValid) {
        setValue("IsValid", mIsValid);
    }

    public void setScoreStatus(String mScoreStatus) {
        setValue("ScoreStatus", mScoreStatus);
    }

    public void setStartDateTime(String mStartDateTime) {
        setValue("StartDateTime", mStartDateTime);
    }

    public void setWorkRecordID(String mWorkRecordID) {
        setValue("WorkRecordID", mWorkRecordID);
    }


    public static class DAO extends BaseEntityDao<MS142_WorkRecordScoreEntity> {


        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME so the base class knows which table to write; this DAO has no query
         * methods for reading scores back.
         */
        public void save(MS142_WorkRecordScoreEntity entity) {
            super.save(TABLE_NAME, entity);
        }

    }

}
