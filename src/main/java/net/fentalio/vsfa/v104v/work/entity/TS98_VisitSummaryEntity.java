/*
 * Maps rows of the TS98_VisitSummary table, whose getters all read through getValueNoNull. Its
 * nested DAO saves a summary and runs two raw SQL lookups through DBHelper. The static lookups
 * need no DAO instance: one finds customers whose next visit falls on a given day, and the other
 * fetches a customer's latest next-visit date together with its task label.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class TS98_VisitSummaryEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS98_VisitSummary";

    public String getCommonSummary() {
        return getValueNoNull("CommonSummary");
    }

    public void setCommonSummary(String s) {
        setValue("CommonSummary", s);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String s) {
        setValue("CustomerID", s);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String s) {
        setValue("IsDelete", s);
    }

    public String getNextVisitDate() {
        return getValueNoNull("NextVisitDate");
    }

    public void setNextVisitDate(String s) {
        setValue("NextVisitDate", s);
    }

    public String getNextVisitTask() {
        return getValueNoNull("NextVisitTask");
    }

    public void setNextVisitTask(String s) {
        setValue("NextVisitTask", s);
    }

    public String getOtherSummary() {
        return getValueNoNull("OtherSummary");
    }

    public void setOtherSummary(String s) {
        setValue("OtherSummary", s);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String s) {
        setValue("TID", s);
    }

    public String getVisitDateTime() {
        return getValueNoNull("VisitDateTime");
    }

    public void setVisitDateTime(String s) {
        setValue("VisitDateTime", s);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String s) {
        setValue("VisitID", s);
    }

    public static class DAO extends BaseEntityDao<TS98_VisitSummaryEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns distinct CustomerIDs of non-deleted summaries whose NextVisitDate falls on the
         * same day as the argument. Both sides are cut to their first ten characters and passed
         * through SQLite date(), so a stored value with a time part still matches an argument
         * sharing the same yyyy-MM-dd prefix. Text that date() cannot parse yields NULL and never
         * matches.
         */
        @NonNull
        public static List<String> getMatchedCustomerIdList(String yyyyMMdd10) {
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT\n" +
                    "\tCustomerID \n" +
                    "FROM\n" +
                    "\tTS98_VisitSummary \n" +
                    "WHERE\n" +
                    "\tIsDelete = 0 \n" +
                    "AND\n" +
                    "\tdate(substr(NextVisitDate,1,10))=date(substr(?1,1,10))", new String[]{yyyyMMdd10}));
        }

        /**
         * Picks the single non-deleted summary with the greatest VisitDateTime, compared as stored
         * text, and pairs its NextVisitDate with the NextVisitTask label from SCM04_LesseeKey in
         * the current language. The LEFT JOIN keeps the row with a NULL label when no enabled key
         * matches, and a customer with no summary gives an empty list. ?1 is the language code and
         * ?2 the customer ID, matching the argument array order.
         */
        public static List<KeyValueEntity> getNextVisitDateAndNextVisitTask(String customerId) {
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT\n" +
                            "\tT.NextVisitDate,\n" +
                            "\tS.[Value]\n" +
                            "FROM\n" +
                            "\tTS98_VisitSummary AS T\n" +
                            "\tLEFT JOIN SCM04_LesseeKey AS S ON S.IsDelete = 0 \n" +
                            "\tAND S.IsEnabled = 1 \n" +
                            "\tAND S.CodeCategory = 'C256'\n" +
                            "\tAND S.LanguageKey = ?1 \n" +
                            "\tAND S.[KEY] = T.NextVisitTask \n" +
                            "WHERE\n" +
                            "\tT.IsDelete = 0 \n" +
                            "\tAND T.CustomerID = ?2 \n" +
                            "ORDER BY\n" +
                            "\tT.VisitDateTime DESC \n" +
                            "\tLIMIT 1",
                    new String[]{VSfaConfig.getLanguageCode(), customerId}));
        }

        public void save(TS98_VisitSummaryEntity entity) {
            super.save(TABLE_NAME, entity);
        }

    }
}
