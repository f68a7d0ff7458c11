/*
 * Keeps one summary row per work record in MS350_WorkRecordSummary, with every column read and
 * written as a string by name. The nested DAO has two static entry points. save2db builds a
 * summary from a work record, its optional score row and its optional code-count row, saves it
 * locally and queues it for upload. getMaxScore reads back the highest SelfScore that such rows
 * hold for one customer over the last 90 days. Both use the process-wide application instance and
 * the last logged-in account, not state held in a DAO.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.math.BigDecimal;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Every getter reads through getValueNoNull and every setter through setValue, keyed by the column
 * name, so counts and scores are kept as strings too.
 */
public class MS350_WorkRecordSummaryEntity extends BaseEntity {
    /**
     * Passed to save and named in the upload queue entry; the SQL in getMaxScore spells the same
     * table name literally, so a rename must change both.
     */
    public static final String TABLE_NAME = "MS350_WorkRecordSummary";

    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String str) {
        setValue("AccountID", str);
    }

    public String getCodeCoinScore() {
        return getValueNoNull("CodeCoinScore");
    }

    public void setCodeCoinScore(String str) {
        setValue("CodeCoinScore", str);
    }

    public String getCodeCount() {
        return getValueNoNull("CodeCount");
    }

    public void setCodeCount(String str) {
        setValue("CodeCount", str);
    }

    public String getCoinScore() {
        return getValueNoNull("CoinScore");
    }

    public void setCoinScore(String str) {
        setValue("CoinScore", str);
    }

    public String getCusCodeCount() {
        return getValueNoNull("CusCodeCount");
    }

    public void setCusCodeCount(String str) {
        setValue("CusCodeCount", str);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String str) {
        setValue("CustomerID", str);
    }

    public String getDiDuiCodeCount() {
        return getValueNoNull("DiDuiCodeCount");
    }

    public void setDiDuiCodeCount(String str) {
        setValue("DiDuiCodeCount", str);
    }

    public String getDisPlayCodeCount() {
        return getValueNoNull("DisPlayCodeCount");
    }

    public void setDisPlayCodeCount(String str) {
        setValue("DisPlayCodeCount", str);
    }

    public String getDisPlayCodeScore() {
        return getValueNoNull("DisPlayCodeScore");
    }

    public void setDisPlayCodeScore(String str) {
        setValue("DisPlayCodeScore", str);
    }

    public String getExpandCodeCount() {
        return getValueNoNull("ExpandCodeCount");
    }

    public void setExpandCodeCount(String str) {
        setValue("ExpandCodeCount", str);
    }

    public String getExpandScore() {
        return getValueNoNull("ExpandScore");
    }

    public void setExpandScore(String str) {
        setValue("ExpandScore", str);
    }

    public String getFactScore() {
        return getValueNoNull("FactScore");
    }

    public void setFactScore(String str) {
        setValue("FactScore", str);
    }

    public String getFeeScore() {
        return getValueNoNull("FeeScore");
    }

    public void setFeeScore(String str) {
        setValue("FeeScore", str);
    }

    public String getIsCanPayCoin() {
        return getValueNoNull("IsCanPayCoin");
    }

    public void setIsCanPayCoin(String str) {
        setValue("IsCanPayCoin", str);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getIsOutLine() {
        return getValueNoNull("IsOutLine");
    }

    public void setIsOutLine(String str) {
        setValue("IsOutLine", str);
    }

    public String getOtherCoinScore() {
        return getValueNoNull("OtherCoinScore");
    }

    public void setOtherCoinScore(String str) {
        setValue("OtherCoinScore", str);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String str) {
        setValue("PersonID", str);
    }

    public String getPrevCodeCount() {
        return getValueNoNull("PrevCodeCount");
    }

    public void setPrevCodeCount(String str) {
        setValue("PrevCodeCount", str);
    }

    public String getSelfScore() {
        return getValueNoNull("SelfScore");
    }

    public void setSelfScore(String str) {
        setValue("SelfScore", str);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    public String getWorkDate() {
        return getValueNoNull("WorkDate");
    }

    public void setWorkDate(String str) {
        setValue("WorkDate", str);
    }

    public String getWorkTemplateID() {
        return getValueNoNull("WorkTemplateID");
    }

    public void setWorkTemplateID(String str) {
        setValue("WorkTemplateID", str);
    }
    /**
     * Neither static uses DAO instance state; save2db creates its own DAO from the application
     * instance for the write.
     */
    public static class DAO extends BaseEntityDao<MS350_WorkRecordSummaryEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the largest SelfScore, compared as a REAL, among non-deleted summaries of the
         * logged-in account for customerId whose WorkDate lies within 90 days before the
         * inner-clock date. Only the first ten characters of WorkDate and of the clock value are
         * compared, so the time of day is ignored: a row dated 90 days back still counts and one
         * 91 days back does not. TS141 save2db compares a new score against this value, and a
         * summary already saved for the same record would be part of it.
         */
        public static BigDecimal getMaxScore(String customerId) {
            // The argument order must match the numbered placeholders: ?1 account, ?2 customer, ?3
            // current date-time; IsDelete = 0 leaves soft-deleted rows out of the maximum.
            return Utils.obj2BigDecimal(DBHelper.getStringByArgs("select MAX(CAST(SelfScore AS REAL))\n" +
                    "from MS350_WorkRecordSummary\n" +
                    "where IsDelete = 0\n" +
                    "  and AccountID = ?1\n" +
                    "  and CustomerID = ?2\n" +
                    "  and date(substr(WorkDate, 1, 10)) >= date(date(substr(?3, 1, 10)), '-90 day');",
                    new String[]{
                            VSfaConfig.getLastLoginEntity().getAccountID(),
                            customerId,
                            VSfaInnerClock.getCurrentDateTime4DB()}));
        }

        /**
         * Keys and context come from ms140, scores from ms142 and the code count from sc262 when
         * those are present, and the remaining numeric columns get fixed starting values; returns
         * the entity as saved.
         */
        public static MS350_WorkRecordSummaryEntity save2db(MS140_WorkRecordEntity ms140, @Nullable MS142_WorkRecordScoreEntity ms142, @Nullable MS262_CodeCountEntity sc262) {
            MS350_WorkRecordSummaryEntity summaryEntity = new MS350_WorkRecordSummaryEntity();
            summaryEntity.setIsDelete("0");
            // The summary reuses the work record's TID as its own key, and the upload entry refers
            // to that same key.
            summaryEntity.setTID(ms140.getTID());
            summaryEntity.setAccountID(ms140.getAccountID());
            summaryEntity.setPersonID(ms140.getPersonID());
            summaryEntity.setCustomerID(ms140.getCustomerID());
            summaryEntity.setWorkDate(ms140.getWorkDate());
            summaryEntity.setWorkTemplateID(ms140.getWorkTemplateID());
            summaryEntity.setIsOutLine(ms140.getIsOutLine());

            // A missing ms142 or sc262 only logs a warning with the work record's TID; the
            // matching columns are then left unset and the row is still saved.
            if (ms142 != null) {
                summaryEntity.setSelfScore(ms142.getSelfScore());
                summaryEntity.setFactScore(ms142.getFactScore());
            } else {
                LogEx.w("MS350_WorkRecordSummary", "DAO."+"Save2DB", "理论上MS142不应该为NULL", "MS140.TID=", ms140.getTID());
            }
            if (sc262 != null) {
                summaryEntity.setCodeCount(sc262.getCodeCount());
            } else {
                LogEx.w("MS350_WorkRecordSummary", "DAO."+"Save2DB", "理论上MS262不应该为NULL", "MS140.TID=", ms140.getTID());
            }
            // Coin, expand, customer and DiDui counters start at "0", while the six columns below
            // are given null explicitly.
            summaryEntity.setIsCanPayCoin("0");
            summaryEntity.setCoinScore("0");
            summaryEntity.setExpandScore("0");
            summaryEntity.setExpandCodeCount("0");

            summaryEntity.setCusCodeCount("0");
            summaryEntity.setDiDuiCodeCount("0");

            summaryEntity.setCodeCoinScore(null);
            summaryEntity.setOtherCoinScore(null);
            summaryEntity.setPrevCodeCount(null);
            summaryEntity.setFeeScore(null);
            summaryEntity.setDisPlayCodeScore(null);
            summaryEntity.setDisPlayCodeCount(null);
            // The local save comes first, then the row is registered with SyncTaskManager under
            // ms140's TID, so the upload entry is made only after the save call returns.
            new MS350_WorkRecordSummaryEntity.DAO(VSfaApplication.getInstance()).save(TABLE_NAME, summaryEntity);
            SyncTaskManager.createUploadData(ms140.getTID(), TABLE_NAME, summaryEntity.getTID());
            return summaryEntity;
        }
    }
}
