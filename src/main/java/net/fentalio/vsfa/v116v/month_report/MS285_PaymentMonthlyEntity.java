/*
 * Maps rows of the MS285_PaymentMonthly table to an entity whose getters and setters read and
 * write named columns, and provides DAOs that query that table. DAO holds the shared queries, each
 * taking a payment type; DAO_XLSB and DAO_JiFenCoin fix that type to their own code and forward to
 * DAO. Queries filtered by user take the person ID from the last login entity at call time,
 * matching PersonID for the user's own records and PayPersonID for the SH variants. The static
 * count checks go straight to DBHelper and need no DAO instance.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class MS285_PaymentMonthlyEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS285_PaymentMonthly";

    public String getConfirmDateTime(){return getValueNoNull("ConfirmDateTime");}
    public void setConfirmDateTime(String val){setValue("ConfirmDateTime",val);}
    public String getConfirmStatus(){return getValueNoNull("ConfirmStatus");}
    public void setConfirmStatus(String val){setValue("ConfirmStatus",val);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String val){setValue("IsDelete",val);}
    public String getIsUndo(){return getValueNoNull("IsUndo");}
    public void setIsUndo(String val){setValue("IsUndo",val);}
    public String getLastPayStatusTime(){return getValueNoNull("LastPayStatusTime");}
    public void setLastPayStatusTime(String val){setValue("LastPayStatusTime",val);}
    public String getMonthCode(){return getValueNoNull("MonthCode");}
    public void setMonthCode(String val){setValue("MonthCode",val);}
    public String getMonthName(){return getValueNoNull("MonthName");}
    public void setMonthName(String val){setValue("MonthName",val);}
    public String getPayPersonID(){return getValueNoNull("PayPersonID");}
    public void setPayPersonID(String val){setValue("PayPersonID",val);}
    public String getPayStatusKey(){return getValueNoNull("PayStatusKey");}
    public void setPayStatusKey(String val){setValue("PayStatusKey",val);}
    public String getPaymentType(){return getValueNoNull("PaymentType");}
    public void setPaymentType(String val){setValue("PaymentType",val);}
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String val){setValue("PersonID",val);}
    public String getPersonName(){return getValueNoNull("PersonName");}
    public void setPersonName(String val){setValue("PersonName",val);}
    public String getProofStatus(){return getValueNoNull("ProofStatus");}
    public void setProofStatus(String val){setValue("ProofStatus",val);}
    public String getRefuseRemark(){return getValueNoNull("RefuseRemark");}
    public void setRefuseRemark(String val){setValue("RefuseRemark",val);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String val){setValue("TID",val);}
    public String getTotalCoin(){return getValueNoNull("TotalCoin");}
    public void setTotalCoin(String val){setValue("TotalCoin",val);}
    public String getYearCode(){return getValueNoNull("YearCode");}
    public void setYearCode(String val){setValue("YearCode",val);}

    public static class DAO extends BaseEntityDao<MS285_PaymentMonthlyEntity> {
        public DAO(@NonNull Context context) {
            super(context);
        }

        /**
         * True when the logged-in person has at least one non-deleted record of this payment type
         * with ConfirmStatus 1. The count comes back as a string and is converted by obj2int with
         * a default of 0.
         */
        public static boolean isHadUnConfirmItem(String paymentType) {
            return Utils.obj2int(DBHelper.getStringByArgs("select count(TID)\n" +
                    "from MS285_PaymentMonthly\n" +
                    "where IsDelete = 0\n" +
                    "  and PaymentType = ?1\n" +
                    "  and ConfirmStatus = 1\n" +
                    "  and PersonID = ?2", new String[]{paymentType, VSfaConfig.getLastLoginEntity().getPersonID()}), 0) > 0;
        }

        /**
         * True only when exactly one row has this TID with ConfirmStatus 2.
         */
        public static boolean isHadAppeal(String tid) {
            return Utils.obj2int(DBHelper.getStringByArgs("select count(TID) from MS285_PaymentMonthly where ConfirmStatus = 2 and TID=?1", new String[]{tid}), 0) == 1;
        }

        /**
         * Same check for ConfirmStatus 3; the detail screen uses it to hide both action buttons.
         */
        public static boolean isHadReceived(String tid) {
            return Utils.obj2int(DBHelper.getStringByArgs("select count(TID) from MS285_PaymentMonthly where ConfirmStatus = 3 and TID=?1", new String[]{tid}), 0) == 1;
        }

        /**
         * Returns the record with this TID, or null when none matches.
         */
        @Nullable
        public MS285_PaymentMonthlyEntity getItemByTid(String tid) {
            return getItemByArgs("SELECT * FROM MS285_PaymentMonthly WHERE TID=?1", new String[]{tid});
        }

        /**
         * Non-deleted records for one month whose PayPersonID is the logged-in person, sorted by
         * PersonName. The placeholders are numbered, so ?1 is monthCode, ?2 the person ID and ?3
         * the payment type, following the array order rather than the order they appear in the
         * SQL.
         */
        public List<MS285_PaymentMonthlyEntity> getLisForSHByMonthCode(String paymentType, String monthCode) {
            return super.getListByArgs("SELECT *\n" +
                    "FROM MS285_PaymentMonthly\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND PaymentType = ?3\n" +
                    "  AND MonthCode = ?1\n" +
                    "  AND PayPersonID = ?2\n" +
                    "order by PersonName;", new String[]{TextUtils.valueOfNoNull(monthCode), VSfaConfig.getLastLoginEntity().getPersonID(), paymentType});
        }

        /**
         * The logged-in person's own records for one year, newest MonthCode first; ?1 binds the
         * year, ?2 the payment type and ?3 the person ID.
         */
        public List<MS285_PaymentMonthlyEntity> getListByYear(String paymentType, int selectYear) {
            return super.getListByArgs("SELECT *\n" +
                    "FROM MS285_PaymentMonthly\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND PaymentType = ?2\n" +
                    "  and YearCode = ?1\n" +
                    "  and PersonID = ?3\n" +
                    "order by MonthCode desc;", new String[]{String.valueOf(selectYear), paymentType, VSfaConfig.getLastLoginEntity().getPersonID()});
        }

        /**
         * Collapses the year's PayPersonID records into one row per MonthCode: TotalCoin is summed
         * and ConfirmStatus takes the lowest value in the month, so a month with rows at status 1
         * and 3 reports 1. Only these three columns are selected.
         */
        @NonNull
        public List<MS285_PaymentMonthlyEntity> getListForSHByYear(String paymentType, int selectYear) {
            return super.getListByArgs("SELECT MonthCode, SUM(TotalCoin) AS TotalCoin, MIN(ConfirmStatus) AS ConfirmStatus\n" +
                    "FROM MS285_PaymentMonthly\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND PaymentType = ?3\n" +
                    "  AND YearCode = ?1\n" +
                    "  AND PayPersonID = ?2\n" +
                    "group by MonthCode\n" +
                    "order by MonthCode desc;", new String[]{String.valueOf(selectYear), VSfaConfig.getLastLoginEntity().getPersonID(), paymentType});
        }
    }

    public static class DAO_XLSB extends DAO {
        /**
         * Payment type code bound into every query this DAO forwards.
         */
        private static final String CurrentPaymentType = "01";

        public DAO_XLSB(Context context) {
            super(context);
        }

        public static boolean isHadUnConfirmItem() {
            return DAO.isHadUnConfirmItem(CurrentPaymentType);
        }

        /**
         * Returns false without querying.
         */
        public static boolean isHadUnConfirmItemForSH() {
            return false;
        }

        public List<MS285_PaymentMonthlyEntity> getLisForSHByMonthCode(String monthCode) {
            return super.getLisForSHByMonthCode(CurrentPaymentType, TextUtils.valueOfNoNull(monthCode));
        }

        @NonNull
        public List<MS285_PaymentMonthlyEntity> getListByYear(int selectYear) {
            return super.getListByYear(CurrentPaymentType, selectYear);
        }

        @NonNull
        public List<MS285_PaymentMonthlyEntity> getListForSHByYear(int selectYear) {
            return super.getListForSHByYear(CurrentPaymentType, selectYear);
        }
    }

    public static class DAO_JiFenCoin extends DAO {
        private static final String CurrentPaymentType = "02";

        public DAO_JiFenCoin(Context context) {
            super(context);
        }

        public static boolean isHadUnConfirmItem() {
            return DAO.isHadUnConfirmItem(CurrentPaymentType);
        }

        /**
         * Counts the logged-in payer's non-deleted records of this payment type for which the
         * condition ProofStatus = 2 OR PayStatusKey in ('02','03') does not evaluate to 1, and
         * reports whether any exist.
         */
        public static boolean isHadUnConfirmItemForSH() {
            return Utils.obj2int(DBHelper.getStringByArgs("select count(TID)\n" +
                    "from MS285_PaymentMonthly\n" +
                    "where IsDelete = 0\n" +
                    "  and PaymentType = ?1\n" +
                    "  AND PayPersonID = ?2\n" +
                    "  and (\n" +
                    "              ProofStatus = 2\n" +
                    "              OR PayStatusKey in ('02','03')\n" +
                    "          ) != 1\n", new String[]{CurrentPaymentType, VSfaConfig.getLastLoginEntity().getPersonID()}), 0) > 0;
        }

        /**
         * Same count, narrowed to one MonthCode bound as ?3.
         */
        public static boolean isHadUnConfirmItemForSH(String monthCode) {
            return Utils.obj2int(DBHelper.getStringByArgs("select count(TID)\n" +
                    "from MS285_PaymentMonthly\n" +
                    "where IsDelete = 0\n" +
                    "  and PaymentType = ?1\n" +
                    "  AND PayPersonID = ?2\n" +
                    "  and MonthCode = ?3\n" +
                    "  and (\n" +
                    "              ProofStatus = 2\n" +
                    "              OR PayStatusKey in ('02','03')\n" +
                    "          ) != 1\n", new String[]{CurrentPaymentType, VSfaConfig.getLastLoginEntity().getPersonID(), monthCode}), 0) > 0;
        }

        public List<MS285_PaymentMonthlyEntity> getLisForSHByMonthCode(String monthCode) {
            return super.getLisForSHByMonthCode(CurrentPaymentType, TextUtils.valueOfNoNull(monthCode));
        }

        @NonNull
        public List<MS285_PaymentMonthlyEntity> getListByYear(int selectYear) {
            return super.getListByYear(CurrentPaymentType, selectYear);
        }

        @NonNull
        public List<MS285_PaymentMonthlyEntity> getListForSHByYear(int selectYear) {
            return super.getListForSHByYear(CurrentPaymentType, selectYear);
        }
    }
}
