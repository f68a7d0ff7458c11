/*
 * Row wrapper for the MS300_PaymentMonthly table, with string accessors keyed by column name. The
 * nested DAO also offers a static query that totals TotalCoin per month for the last-logged-in
 * person.
 */
package net.fentalio.vsfa.v118v.money_report;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

@SuppressWarnings("unused")
public class MS300_PaymentMonthlyEntity extends BaseEntity
{
    /**
     * Name of the table the accessors describe. The query below names it literally rather than
     * through this constant.
     */
    public static final String TABLE_NAME = "MS300_PaymentMonthly";

    public String getIsDelete() { return this.getValueNoNull("IsDelete"); }
    public void setIsDelete(String IsDelete) { this.setValue("IsDelete", IsDelete); }

    public String getMonthCode() { return this.getValueNoNull("MonthCode"); }
    public void setMonthCode(String MonthCode) { this.setValue("MonthCode", MonthCode); }

    public String getMonthName() { return this.getValueNoNull("MonthName"); }
    public void setMonthName(String MonthName) { this.setValue("MonthName", MonthName); }

    public String getPayPersonID() { return this.getValueNoNull("PayPersonID"); }
    public void setPayPersonID(String PayPersonID) { this.setValue("PayPersonID", PayPersonID); }

    public String getPersonID() { return this.getValueNoNull("PersonID"); }
    public void setPersonID(String PersonID) { this.setValue("PersonID", PersonID); }

    public String getPersonName() { return this.getValueNoNull("PersonName"); }
    public void setPersonName(String PersonName) { this.setValue("PersonName", PersonName); }

    public String getTID() { return this.getValueNoNull("TID"); }
    public void setTID(String TID) { this.setValue("TID", TID); }

    public String getTotalCoin() { return this.getValueNoNull("TotalCoin"); }
    public void setTotalCoin(String TotalCoin) { this.setValue("TotalCoin", TotalCoin); }

    public String getYearCode() { return this.getValueNoNull("YearCode"); }
    public void setYearCode(String YearCode) { this.setValue("YearCode", YearCode); }

    public static class DAO extends BaseEntityDao<MS300_PaymentMonthlyEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        @NonNull
        public static List<KeyValueEntity> getTotalIncomeList()
        {
            // Selects rows that are not deleted and whose PersonID matches the numbered parameter
            // ?1, bound to the last-login person's ID. It sums TotalCoin per MonthCode and
            // MonthName, newest code first, and each KeyValueEntity pairs a month name with its
            // sum. For example, rows (code 3, 10), (code 3, 5) and (code 2, 7) give month 3 → 15
            // and then month 2 → 7. A code stored under two different names yields two entries.
            // The call requires a last-login entity to exist.
            return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs("select MonthName, sum(TotalCoin)\n" +
                            "from MS300_PaymentMonthly\n" +
                            "where IsDelete = 0\n" +
                            "  and PersonID = ?1\n" +
                            "group by MonthCode, MonthName\n" +
                            "order by MonthCode desc;",
                    VSfaConfig.getLastLoginEntity().getPersonID()));
        }
    }
}
