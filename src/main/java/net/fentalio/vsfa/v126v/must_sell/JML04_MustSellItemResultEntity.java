/*
 * A row of the JML04_MustSellItemResult table, holding for one work record and one must-sell item
 * the target, reached and difference values for both count and score. Every property is a string
 * that is read and written under a column key of the same name through BaseEntity's value store.
 * The nested DAO saves rows into the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v126v.must_sell;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class JML04_MustSellItemResultEntity extends BaseEntity {

    /**
     * save2db in MustSellDiffInfoModel passes this same name as a literal when it queues uploads,
     * so the two strings must stay equal.
     */
    public static final String TABLE_NAME = "JML04_MustSellItemResult";

    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String Channel) {
        setValue("Channel", Channel);
    }

    /**
     * MustSellDiffInfoModel fills this with ReachCount minus TargetCount, rounded by getRoundPoint
     * with COUNT_SCALE. DiffScore is the score counterpart, rounded with SCORE_SCALE.
     */
    public String getDiffCount() {
        return getValueNoNull("DiffCount");
    }

    public void setDiffCount(String DiffCount) {
        setValue("DiffCount", DiffCount);
    }

    public String getDiffScore() {
        return getValueNoNull("DiffScore");
    }

    public void setDiffScore(String DiffScore) {
        setValue("DiffScore", DiffScore);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getItemCode() {
        return getValueNoNull("ItemCode");
    }

    public void setItemCode(String ItemCode) {
        setValue("ItemCode", ItemCode);
    }

    public String getReachCount() {
        return getValueNoNull("ReachCount");
    }

    public void setReachCount(String ReachCount) {
        setValue("ReachCount", ReachCount);
    }

    public String getReachScore() {
        return getValueNoNull("ReachScore");
    }

    public void setReachScore(String ReachScore) {
        setValue("ReachScore", ReachScore);
    }

    /**
     * Built from the work record ID and the row's position in the standard list, so each item of
     * one record gets its own key.
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getTargetCount() {
        return getValueNoNull("TargetCount");
    }

    public void setTargetCount(String TargetCount) {
        setValue("TargetCount", TargetCount);
    }

    public String getTargetScore() {
        return getValueNoNull("TargetScore");
    }

    public void setTargetScore(String TargetScore) {
        setValue("TargetScore", TargetScore);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String WorkRecordID) {
        setValue("WorkRecordID", WorkRecordID);
    }

    public static class  DAO extends BaseEntityDao<JML04_MustSellItemResultEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Always writes under TABLE_NAME; callers supply only the entity.
         */
        public void save(JML04_MustSellItemResultEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }

}
