/*
 * Stores visit summaries in TS98_VisitSummary, including a next visit date and a next visit task
 * code per customer. Besides saving, the DAO answers two queries. One finds which customers have a
 * next visit planned on a given day. The other finds what a customer's latest summary plans next,
 * with the task code turned into a label in the current language.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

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

    public void setCommonSummary(String str) {
        setValue("CommonSummary", str);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String str) {
        setValue("CustomerID", str);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getNextVisitDate() {
        return getValueNoNull("NextVisitDate");
    }

    public void setNextVisitDate(String str) {
        setValue("NextVisitDate", str);
    }

    public String getNextVisitTask() {
        return getValueNoNull("NextVisitTask");
    }

    public void setNextVisitTask(String str) {
        setValue("NextVisitTask", str);
    }

    public String getOtherSummary() {
        return getValueNoNull("OtherSummary");
    }

    public void setOtherSummary(String str) {
        setValue("OtherSummary", str);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    public String getVisitDateTime() {
        return getValueNoNull("VisitDateTime");
    }

    public void setVisitDateTime(String str) {
        setValue("VisitDateTime", str);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }

    public void setVisitID(String str) {
        setValue("VisitID", str);
    }
    public static class DAO extends BaseEntityDao<TS98_VisitSummaryEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Fixes the table name; unlike the TS136 save, it declares no checked exception.
         */
        public void save(TS98_VisitSummaryEntity visitSummaryEntity) {
            super.save(TABLE_NAME, visitSummaryEntity);
        }

        /**
         * Returns the distinct IDs of customers whose non-deleted summaries put NextVisitDate on
         * the same day as nextVisitDate. Only the first ten characters of each side are compared,
         * so values with different times of day still match, and a customer with several matching
         * summaries appears once.
         */
        @NonNull
        public static List<String> getMatchedCustomerIdList(String nextVisitDate) {
            return DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT\n" +
                    "\tCustomerID \n" +
                    "FROM\n" +
                    "\tTS98_VisitSummary \n" +
                    "WHERE\n" +
                    "\tIsDelete = 0 \n" +
                    "AND\n" +
                    "\tdate(substr(NextVisitDate,1,10))=date(substr(?1,1,10))",
                    new String[]{nextVisitDate}
            ));
        }

        /**
         * Returns at most one pair: the NextVisitDate of the customer's newest non-deleted summary
         * by VisitDateTime, and the C256 label of its NextVisitTask. The SCM04 conditions sit in
         * the LEFT JOIN's ON clause, so when no enabled row with ShowType null or 1 exists for the
         * current language, the date is still returned with a null label.
         */
        public static List<KeyValueEntity> getNextVisitDateAndNextVisitTask(String customerId) {
            // ?1 is bound to the language code and ?2 to the customer ID, in the order of the
            // array below.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("SELECT\n" +
                            "\tT.NextVisitDate,\n" +
                            "\tS.[Value]\n" +
                            "FROM\n" +
                            "\tTS98_VisitSummary AS T\n" +
                            "\tLEFT JOIN SCM04_LesseeKey AS S ON S.IsDelete = 0 \n" +
                            "\tAND S.IsEnabled = 1 \n" +
                            "\tAND (S.ShowType IS NULL OR S.ShowType = 1)\n" +
                            "\tAND S.CodeCategory = 'C256'\n" +
                            "\tAND S.LanguageKey = ?1 \n" +
                            "\tAND S.[KEY] = T.NextVisitTask \n" +
                            "WHERE\n" +
                            "\tT.IsDelete = 0 \n" +
                            "\tAND T.CustomerID = ?2 \n" +
                            "ORDER BY\n" +
                            "\tT.VisitDateTime DESC \n" +
                            "\tLIMIT 1",
                    new String[]{VSfaConfig.getLanguageCode(), customerId}
            ));
        }
    }
}
