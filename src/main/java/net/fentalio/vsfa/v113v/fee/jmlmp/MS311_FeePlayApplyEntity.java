/*
 * Maps rows of the MS311_FeePlayApply table to an entity whose getters and setters read and write
 * columns by name, and adds a nested DAO that queries those rows. The DAO links each apply row to
 * fee agreements through TS132_FeePlayApplyFeeID rows whose FeePlayApplyID equals the apply's TID,
 * and its queries keep only rows with IsDelete 0 on both sides. Some queries use the current month
 * from VSfaInnerClock in yyyyMM form, and others take a monthID from the caller. Two calendar
 * helpers compute the month before the current one and the month two before it. Deleting sets
 * IsDelete to 1.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * Every accessor stores and reads its value under a literal column-name key, so each key must
 * match the table's column name exactly or the value is lost on save and load.
 */
public class MS311_FeePlayApplyEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS311_FeePlayApply";

    public String getApplyDate() {
        return getValueNoNull("ApplyDate");
    }

    public void setApplyDate(String val) {
        setValue("ApplyDate", val);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String val) {
        setValue("ApplyPersonID", val);
    }

    public String getApplyPersonName() {
        return getValueNoNull("ApplyPersonName");
    }

    public void setApplyPersonName(String val) {
        setValue("ApplyPersonName", val);
    }

    public String getApplyRemark() {
        return getValueNoNull("ApplyRemark");
    }

    public void setApplyRemark(String val) {
        setValue("ApplyRemark", val);
    }

    public String getAuditDate() {
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String val) {
        setValue("AuditDate", val);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String val) {
        setValue("AuditPersonID", val);
    }

    public String getAuditPersonName() {
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(String val) {
        setValue("AuditPersonName", val);
    }

    public String getAuditRemark() {
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String val) {
        setValue("AuditRemark", val);
    }

    public String getAuditResult() {
        return getValueNoNull("AuditResult");
    }

    public void setAuditResult(String val) {
        setValue("AuditResult", val);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String val) {
        setValue("CustomerID", val);
    }

    /**
     * The DAO queries treat 0 as a live row, and deleteByMs311Id writes 1.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String val) {
        setValue("IsDelete", val);
    }

    /**
     * MonthID is compared as yyyyMM text in getItem and getCurrentFeePayCount4JMLMP, and as an
     * integer through CAST in the LH queries, so a text-versus-number difference does not block a
     * match there.
     */
    public String getMonthID() {
        return getValueNoNull("MonthID");
    }

    public void setMonthID(String val) {
        setValue("MonthID", val);
    }

    /**
     * This is the key that TS132_FeePlayApplyFeeID rows point to through FeePlayApplyID.
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String val) {
        setValue("TID", val);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String val) {
        setValue("WorkRecordID", val);
    }

    public static class DAO extends BaseEntityDao<MS311_FeePlayApplyEntity> {
        public static final String PATTERN_MONTH_ID = "yyyyMM";

        public DAO(Context context) {
            super(context);
        }

        @Nullable
        public MS311_FeePlayApplyEntity getItem(String feeAgreementID) {
            // Starts from the fee link rows and joins to the apply for the current month. ?1 is
            // the current yyyyMM month and ?2 is the fee agreement ID, which is the reverse of the
            // placeholder order in the count queries. The result is null when nothing matches.
            return super.getItemByArgs("select m.*\n" +
                    "from TS132_FeePlayApplyFeeID t\n" +
                    "         inner join MS311_FeePlayApply m\n" +
                    "                    on m.IsDelete = 0\n" +
                    "                        and m.TID = t.FeePlayApplyID\n" +
                    "                        and m.MonthID = ?1\n" +
                    "where t.IsDelete = 0\n" +
                    "  and t.FeeAgreementID = ?2;", new String[]{VSfaInnerClock.getCurrentDateTime("yyyyMM"), feeAgreementID});
        }

        /**
         * Both save overloads pass TABLE_NAME so that BaseEntityDao writes to this table.
         */
        public void save(MS311_FeePlayApplyEntity data) {
            super.save(TABLE_NAME, data);
        }

        public void save(List<MS311_FeePlayApplyEntity> dataList) throws Exception {
            super.save(TABLE_NAME, dataList);
        }

        //统计该费用在当前月份(MonthID)下审核结果为01或02的有效申请数
        public static int getCurrentFeePayCount4JMLMP(String feeAgreementID) {
            // count(0) comes back as a string, and obj2int turns it into an int, giving 0 when no
            // row matches. ?1 is the fee ID and ?2 the current yyyyMM month. Rows whose
            // AuditResult is anything other than 01 or 02 are excluded.
            return Utils.obj2int(DBHelper.getStringByArgs("select count(0)\n" +
                    "from ms311_feeplayapply a\n" +
                    "         inner join ts132_feeplayapplyfeeid b\n" +
                    "                    on b.IsDelete = 0\n" +
                    "                        and b.FeePlayApplyID = a.TID\n" +
                    "                        and b.FeeAgreementID = ?1\n" +
                    "where a.IsDelete = 0\n" +
                    "  and a.AuditResult in ('01', '02')\n" +
                    "  and a.MonthID = ?2;", new String[]{feeAgreementID, VSfaInnerClock.getCurrentDateTime("yyyyMM")}));
        }

        //统计该费用在申请日期为当前月份的审核结果为01或02的有效申请数
        public static int getCurrentFeePayCount4JXPJ(String feeAgreementID) {
            // Instead of MonthID, this compares the first seven characters of ApplyDate with the
            // first seven of the current DB-format time. It therefore counts applies by the month
            // in which they were made. This works only when both strings begin with the same
            // year-and-month layout.
            return Utils.obj2int(DBHelper.getStringByArgs("select count(0)\n" +
                    "from ms311_feeplayapply a\n" +
                    "         inner join ts132_feeplayapplyfeeid b\n" +
                    "                    on b.IsDelete = 0\n" +
                    "                        and b.FeePlayApplyID = a.TID\n" +
                    "                        and b.FeeAgreementID = ?1\n" +
                    "where a.IsDelete = 0\n" +
                    "  and a.AuditResult in ('01', '02')\n" +
                    "  and substr(a.ApplyDate,1,7)=substr(?2,1,7)", new String[]{feeAgreementID, VSfaInnerClock.getCurrentDateTime4DB()}));
        }

        /**
         * 获取该费用在指定月份下有效申请单的TID
         */
        @Nullable
        public static String getCurrentFeePayTid4LH(String feeAgreementID, String monthID) {
            // Casting both sides to INTEGER lets a monthID passed as text match a stored yyyyMM
            // value of the same number. The result is the TID of a live apply for that fee and
            // month, or null when there is none.
            return DBHelper.getStringByArgs("select a.TID\n" +
                    "from ms311_feeplayapply a\n" +
                    "         inner join ts132_feeplayapplyfeeid b\n" +
                    "                    on b.IsDelete = 0\n" +
                    "                        and b.FeePlayApplyID = a.TID\n" +
                    "                        and b.FeeAgreementID = ?1\n" +
                    "where a.IsDelete = 0\n" +
                    "  and CAST(a.MonthID AS INTEGER) = CAST(?2 AS INTEGER);", new String[]{feeAgreementID, monthID});
        }

        /**
         * Formats the calendar from getDefaultPayMonthIdAsCalendar4LH as yyyyMM, which gives the
         * month before the current one.
         */
        public static String getDefaultPayMonthId4LH() {
            return DateTimeUtils.getFormatedDateTime("yyyyMM", getDefaultPayMonthIdAsCalendar4LH());
        }

        public static Calendar getDefaultPayMonthIdAsCalendar4LH() {
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Pinning the calendar to midnight on day 1 before the add makes the result the first
            // instant of the previous month, and in January the add rolls back to December of the
            // prior year.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            return calendar;
        }

        public static Calendar getCouldSelectedPayMonthIdAsCalendar4LH() {
            Calendar calendar = VSfaInnerClock.getCurrentCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Uses the same normalization as the default month but steps back two months, so in
            // January this gives November of the prior year.
            calendar.add(Calendar.MONTH, -2);
            return calendar;
        }

        public static boolean isCanNotEdit4LH(String feeAgreementID, String monthID) {
            // Runs the same join and month match as getCurrentFeePayTid4LH but reads the
            // AuditResult instead of the TID.
            String auditResult = DBHelper.getStringByArgs("select a.AuditResult\n" +
                    "from ms311_feeplayapply a\n" +
                    "         inner join ts132_feeplayapplyfeeid b\n" +
                    "                    on b.IsDelete = 0\n" +
                    "                        and b.FeePlayApplyID = a.TID\n" +
                    "                        and b.FeeAgreementID = ?1\n" +
                    "where a.IsDelete = 0\n" +
                    "  and CAST(a.MonthID AS INTEGER) = CAST(?2 AS INTEGER);", new String[]{feeAgreementID, monthID});
            // When no live apply exists for that month, or its result is blank, editing is
            // allowed.
            if (TextUtils.isEmptyOrOnlyWhiteSpace(auditResult)) {
                return false;
            }
            // Any non-blank result other than 01 locks editing. For example, 02 returns true and
            // 01 returns false.
            return !"01".equals(auditResult);
        }

        @Nullable
        public MS311_FeePlayApplyEntity getItemByMs311Id(String ms311Id) {
            // Looks up by TID alone with no IsDelete filter, so a soft-deleted apply is still
            // returned.
            return super.getItemByArgs("select * from MS311_FeePlayApply where TID = ?1;", new String[]{ms311Id});
        }

        public static String deleteByMs311Id(String TID) {
            // Only the apply row is flagged here, and its TS132 link rows are flagged by
            // TS132_FeePlayApplyFeeIDEntity.DAO.deleteByMs311Id. The method returns the same TID
            // that was passed in.
            DBHelper.execSQLByArgs("update MS311_FeePlayApply set IsDelete = 1 where TID = ?1", new Object[]{TID});
            return TID;
        }
    }
}
