/*
 * Records facts about one work record in TS141_WorkRecordInfo. They show how its self score ranks
 * against the recent maximum and the customer maximum, and whether it was a self visit at what
 * rate. save2db works these out from the work record, its optional score row and a visit rate,
 * then saves the row and queues it for upload. The recent maximum comes from MS350 summaries and
 * the customer maximum from MS170_CustomerDimEntity.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v102v.customer.MS170_CustomerDimEntity;

public class TS141_WorkRecordInfoEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS141_WorkRecordInfo";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getIsRepeatVisitInCycle() {
        return getValueNoNull("IsRepeatVisitInCycle");
    }

    public void setIsRepeatVisitInCycle(String str) {
        setValue("IsRepeatVisitInCycle", str);
    }

    public String getIsSelfVisit() {
        return getValueNoNull("IsSelfVisit");
    }

    public void setIsSelfVisit(String str) {
        setValue("IsSelfVisit", str);
    }

    public String getScoreCompareCus() {
        return getValueNoNull("ScoreCompareCus");
    }

    public void setScoreCompareCus(String str) {
        setValue("ScoreCompareCus", str);
    }

    public String getScoreCompareSelf() {
        return getValueNoNull("ScoreCompareSelf");
    }

    public void setScoreCompareSelf(String str) {
        setValue("ScoreCompareSelf", str);
    }

    public String getSelfVisitRate() {
        return getValueNoNull("SelfVisitRate");
    }

    public void setSelfVisitRate(String str) {
        setValue("SelfVisitRate", str);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String str) {
        setValue("WorkRecordID", str);
    }
    public static class DAO extends BaseEntityDao<TS141_WorkRecordInfoEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Both TID and WorkRecordID are ms140's TID, so this row shares its key with the work
         * record and its MS350 summary.
         */
        public static void save2db(MS140_WorkRecordEntity ms140, @Nullable MS142_WorkRecordScoreEntity ms142, int selfVisitRate) {
            TS141_WorkRecordInfoEntity recordInfo = new TS141_WorkRecordInfoEntity();
            recordInfo.setTID(ms140.getTID());
            recordInfo.setIsDelete("0");
            recordInfo.setWorkRecordID(ms140.getTID());

            // The comparisons run only when ms142 exists; without it both compare columns stay
            // unset and nothing is logged.
            if (ms142 != null) {
                BigDecimal selfScore = Utils.obj2BigDecimal(ms142.getSelfScore());
                // The 90-day maximum is filtered by the logged-in account, not by ms140's
                // AccountID.
                BigDecimal myCusMaxScore = MS350_WorkRecordSummaryEntity.DAO.getMaxScore(ms140.getCustomerID());
                // BigDecimal compareTo ignores scale, so 90.0 against 90 gives 0 and stores "2"; a
                // score of 85 against a maximum of 90 stores "1", and 95 stores "3".
                int compareResult = selfScore.compareTo(myCusMaxScore);
                recordInfo.setScoreCompareSelf(
                        compareResult < 0 ? "1" : //小于
                                compareResult == 0 ? "2" : //等于
                                        "3"//大于
                );
                LogEx.d(TABLE_NAME, "TS141.ScoreCompareSelf", "myCusMaxScore=", myCusMaxScore, "compareResult=", compareResult);

                // The second comparison uses the customer-wide maximum, taken from a cache or the
                // database, with the same 1/2/3 encoding.
                BigDecimal cusMaxScore = MS170_CustomerDimEntity.DAO.getMaxScoreFromCachedOrDB(ms140.getCustomerID());
                compareResult = selfScore.compareTo(cusMaxScore);
                recordInfo.setScoreCompareCus(
                        compareResult < 0 ? "1" : //小于
                                compareResult == 0 ? "2" : //等于
                                        "3"//大于
                );
                LogEx.d(TABLE_NAME, "TS141.ScoreCompareCus", "MS170.cusMaxScore=", cusMaxScore, "compareResult=", compareResult);
            }

            // Only a positive rate marks a self visit, so 80 gives IsSelfVisit "1" and
            // SelfVisitRate "80"; 0 logs an error with the account ID, and a negative rate such as
            // -1 leaves both columns unset.
            if (selfVisitRate > 0) {
                recordInfo.setIsSelfVisit("1");
                recordInfo.setSelfVisitRate(TextUtils.valueOfNoNull(selfVisitRate));
            } else if (selfVisitRate == 0) {
                LogEx.e(TABLE_NAME, "理论上不应该存在selfVisitRate==0的情况,要么-1,要么>0才对!", selfVisitRate,VSfaConfig.getLastLoginEntity().getAccountID());
            }

            recordInfo.setIsRepeatVisitInCycle(null);

            // The row is saved before its upload entry is created under ms140's TID, in the same
            // order as the MS350 summary.
            new TS141_WorkRecordInfoEntity.DAO(VSfaApplication.getInstance()).save(TABLE_NAME, recordInfo);
            SyncTaskManager.createUploadData(ms140.getTID(), TABLE_NAME, recordInfo.getTID());
        }
    }
}
