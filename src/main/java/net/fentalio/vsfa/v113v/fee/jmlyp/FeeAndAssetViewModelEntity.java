/*
 * View-model row for a customer's fee agreements and special fees, built by the nested DAO from a
 * UNION over the agreement and special-fee tables. Instance methods derive display values from it:
 * the dealer name from TS69 and MS07, and this month's payment application, loaded lazily from
 * MS311 by the agreement TID and cached in fields. They also turn status codes into labels and
 * check whether the agreement can be paid. The caches are filled on first successful read and
 * never cleared, so an instance keeps showing the MS311 values it first saw.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.MS311_FeePlayApplyEntity;
import net.fentalio.vsfa.v113v.fee.jmlmp.RS124_Block_AccountEntity;

public class FeeAndAssetViewModelEntity extends BaseEntity {
    /**
     * Apply date cut to its first 16 characters; stays null until getCurrentMonthPayTime finds an
     * MS311 row.
     */
    private String mCurrentMonthPayTime;
    private String mCurrentMonthPayStatus;
    /**
     * 可能为null或者空字符串
     */
    private String mCurrentMonthPayApplyPersonID = null;
    /**
     * Filled by getMS311_FeePlayApplyEntity; while no row exists it stays null and the lookup
     * repeats on every call.
     */
    private MS311_FeePlayApplyEntity mMS311_FeePlayApplyEntity;

    public String getFeeType() {
        return getValueNoNull("FeeType");
    }

    /**
     * Uses the MS07 customer name when TS69.DealerID matches a live customer, and otherwise the
     * DealerName stored on the TS69 row. The result is wrapped in a fixed-colour font tag and
     * parsed by Html.fromHtml. A missing row still yields a styled CharSequence, because
     * valueOfNoNull replaces the null before formatting.
     */
    @Nullable
    public CharSequence convertView_JMLMP_getDealerInfo() {
        return Html.fromHtml(String.format("<font color=\"#323232\">%1$s</font>"
                , TextUtils.valueOfNoNull(DBHelper.getStringByArgs(" select CASE" +
                        "           WHEN M.CustomerName IS NOT NULL" +
                        "               THEN M.CustomerName" +
                        "           ELSE T.DealerName" +
                        "           END AS DealerName" +
                        " from TS69_FeePaymentDtl T" +
                        "         LEFT JOIN MS07_Customer M" +
                        "                   ON M.IsDelete = 0" +
                        "                       AND M.TID = T.DealerID" +
                        " where T.IsDelete = 0" +
                        "  AND T.FeeAgreementID = ?1" +
                        " ;", new String[]{getTID()}))));
    }

    @NonNull
    public String getCurrentMonthPayApplyPersonID() {
        // Once no MS311 row is found, the field is set to "" and never looked up again. A null
        // from getApplyPersonID leaves it null, so the lookup repeats on the next call.
        if (mCurrentMonthPayApplyPersonID == null) {
            if (getMS311_FeePlayApplyEntity() != null)
                mCurrentMonthPayApplyPersonID = getMS311_FeePlayApplyEntity().getApplyPersonID();
            else
                mCurrentMonthPayApplyPersonID = "";
        }
        return mCurrentMonthPayApplyPersonID;
    }

    @Nullable
    public String getCurrentMonthPayStatusKey() {
        // Stays null, and is re-read on each call, until an MS311 row with an audit result is
        // found.
        if (mCurrentMonthPayStatus == null && getMS311_FeePlayApplyEntity() != null)
            mCurrentMonthPayStatus = getMS311_FeePlayApplyEntity().getAuditResult();
        return mCurrentMonthPayStatus;
    }

    /**
     * Maps audit codes 01 to 04 to their labels. Any other code gets "未知" with the raw key
     * appended; a null key gives "未知null", since string concatenation turns null into the text
     * "null".
     */
    public String getCurrentMonthPayStatusName() {
        final String key = getCurrentMonthPayStatusKey();
        switch (TextUtils.valueOfNoNull(key)) {
            case "01":
                return "待审核";
            case "02":
                return "审核通过";
            case "03":
                return "审核不通过";
            case "04":
                return "无效";
            default:
                return "未知" + key;
        }

    }

    @Nullable
    public String getCurrentMonthPayTime() {
        // A value in the "yyyy-MM-dd HH:mm:ss SSS" layout is cut to "yyyy-MM-dd HH:mm". Values
        // shorter than 16 characters are kept whole.
        if (mCurrentMonthPayTime == null && getMS311_FeePlayApplyEntity() != null) {
            String applyDate = getMS311_FeePlayApplyEntity().getApplyDate();
            mCurrentMonthPayTime = applyDate;
            // Checks for null before calling length, so a missing apply date stays null instead of
            // throwing.
            if (mCurrentMonthPayTime != null && applyDate.length() >= 16)
                mCurrentMonthPayTime = mCurrentMonthPayTime.substring(0, 16);
        }
        return mCurrentMonthPayTime;
    }

    public String getFeeStatus() {
        return getValueNoNull("FeeStatus");
    }

    public CharSequence getCusBossSignature() {
        return getValueNoNull("CusBossSignature");
    }

    public CharSequence getFeeObjecs() {
        return "";
    }

    public String getFeeFlagKey() {
        return getValueNoNull("FeeFlagKey");
    }

    public CharSequence getFeeNumber() {
        return getValueNoNull("FeeNumber");
    }

    public Object getCustomerName() {
        // Returns fixed text saying that the customer name cannot be shown yet, not a value read
        // from the row.
        return "暂不支持显示客户名称";
    }

    public Object getTargetSocre() {
        return null;
    }

    /**
     * The DAO query sets SpecialType to '' for MS174 rows and copies it from MS355 for special-fee
     * rows, so only rows from the special-fee branch can be true here.
     */
    public boolean isSpecialFee() {
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getValue("SpecialType"));
    }

    /**
     * Works in two stages. The first maps the status to an index and rejects everything but 05, 07
     * and 08 without touching the database. The second builds date bounds, runs the eligibility
     * SQL, and returns true only when this row's TID is among the TIDs that query returns.
     */
    public boolean isStatusCanPay() {
        String feeStatus = TextUtils.valueOfNoNull(getFeeStatus());
        int statusIndex;
        switch (feeStatus) {
            case "05":
                statusIndex = 0;
                break;
            case "07":
                statusIndex = 1;
                break;
            case "08":
                statusIndex = 2;
                break;
            case "01":
                statusIndex = 3;
                break;
            case "02":
                statusIndex = 4;
                break;
            case "03":
                statusIndex = 5;
                break;
            case "04":
                statusIndex = 6;
                break;
            case "06":
                statusIndex = 7;
                break;
            default:
                statusIndex = -1;
        }
        // only statuses "05", "07" and "08" may be paid out
        switch (statusIndex) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                return false;
        }

        // First day of the previous month, keeping the current time of day. For any day d of month
        // M, setting the day to 1 and then subtracting one month gives the 1st of M-1.
        Calendar calendarStart = VSfaInnerClock.getCurrentCalendar();
        calendarStart.set(Calendar.DAY_OF_MONTH, 1);
        calendarStart.add(Calendar.MONTH,-1);
        String monthStart = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendarStart);

        // Last day of the previous month: the 1st of the current month minus one day.
        Calendar calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String startData = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);

        // First day of the current month, despite the name monthEnd.
        calendar = VSfaInnerClock.getCurrentCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String monthEnd = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar);

        // The main-server setting isStatusCanPaySQL can replace the built-in query; the fallback
        // below is used only when that setting is blank.
        String validTable = CM01_LesseeCM.getValueOnlyFromMainServer("isStatusCanPaySQL");
        if (TextUtils.isEmptyOrOnlyWhiteSpace(validTable)) {
            // In the fallback, %1$s, %3$s and %4$s line up with the first, third and fourth
            // entries of the argument array below: monthStart, monthEnd and the current DB time.
            // %2$s (startData) is not used. All comparisons use only the first 10 characters, the
            // date part. Status 05 qualifies if the agreement started before this month. Statuses
            // 08 and 07 also need EndDate, or FactEndDate for 07, to fall between the 1st of last
            // month and now.
            validTable = "" +
                    "select TID\n" +
                    "from ms174_feeagreement MS174\n" +
                    "where (MS174.FeeStatus = '05' AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10)))\n" +
                    "   OR (\n" +
                    "        MS174.FeeStatus = '08'\n" +
                    "        AND date(substr(MS174.EndDate, 1, 10)) between date(substr('%1$s', 1, 10)) and date(substr('%4$s', 1, 10))\n" +
                    "        AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10))\n" +
                    "    )\n" +
                    "   OR (\n" +
                    "        MS174.FeeStatus = '07'\n" +
                    "        AND date(substr(MS174.FactEndDate, 1, 10)) between date(substr('%1$s', 1, 10)) and date(substr('%4$s', 1, 10))\n" +
                    "        AND date(substr(MS174.StartDate, 1, 10)) < date(substr('%3$s', 1, 10))\n" +
                    "    );";
        }

        // Reads every qualifying TID and then tests membership with contains, comparing against
        // this row's TID as an exact string.
        return DBHelper.getStringList(DBHelper.getCursor(validTable, new Object[]{
                monthStart
                , startData
                , monthEnd
                , VSfaInnerClock.getCurrentDateTime4DB()
        })).contains(getTID());
    }

    public boolean isTheSameDealer() {
        // Compares the dealer on this agreement's TS69 row with the dealer of the current
        // account's block. A missing TS69 row logs a warning and returns false.
        TS69_FeePaymentDtlEntity ts69 = new TS69_FeePaymentDtlEntity.DAO(VSfaApplication.getInstance()).getByMs174Id(getTID());
        if (ts69 == null) {
            LogEx.w(getClass().getSimpleName(), "铺货时从ts69拿不到对应协议的数据", "MS174.TID=", getTID());
            return false;
        }
        String dealerID = ts69.getDealerID();
        String myDealerID = RS124_Block_AccountEntity.DAO.getCurrentAccountBlockDealerID();
        if (dealerID.equals(myDealerID))
            return true;
        // On a mismatch it logs both dealer IDs, showing an explicit marker when the TS69 dealer
        // ID is blank.
        LogEx.w(getClass().getSimpleName(), "此协议不允许费用发放 因为 协议的所属经销商 不是 自己所属的经销商",
                "MS174.ID=", getTID(),
                "MS174.Number=", getFeeNumber(),
                "协议的经销商ID=", TextUtils.isEmptyOrOnlyWhiteSpace(dealerID) ? "ts69.DealerID=空" : dealerID,
                "自己的经销商ID=RS124.MS320.DealerID=", myDealerID);
        return false;
    }

    public boolean is高势能协议店() {
        // True only when FeeType is exactly "02". Special-fee rows get FeeType '' from the DAO
        // query, so they are always false here.
        return "02".equals(getFeeType());
    }

    public String getStartDate() {
        return getValueNoNull("StartDate");
    }

    @NonNull
    public String getEndDate() {
        return getValueNoNull("EndDate");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    @Nullable
    public MS311_FeePlayApplyEntity getMS311_FeePlayApplyEntity() {
        // Fetches the MS311 row whose key is this agreement's TID. The result is cached only when
        // it is not null.
        if (mMS311_FeePlayApplyEntity == null)
            mMS311_FeePlayApplyEntity = new MS311_FeePlayApplyEntity.DAO(VSfaApplication.getInstance()).getItem(getTID());
        return mMS311_FeePlayApplyEntity;
    }

    public static class DAO extends BaseEntityDao<FeeAndAssetViewModelEntity> {
        public DAO() {
            super(VSfaApplication.getInstance());
        }

        /**
         * The day offset is added to today, so a negative value looks back; -14 puts the cutoff 14
         * days ago. The valid status keys are joined with "','" inside the quotes, so a list [a,
         * b] becomes IN ('a','b'). Agreements with FeeType 04 are left out. Rows in a valid status
         * always appear, and others only if signed on or after the cutoff date. Each special fee
         * is folded into one row, using the earliest SingDate and StartDate and the latest EndDate
         * of its linked agreements. Sorting puts StatusIndex 1, the non-valid statuses, first,
         * then newest SingDate.
         */
        public List<FeeAndAssetViewModelEntity> getList4jmlyp(String customerID, int fewDaysAgoFeeDisplayTimeRange) {
            Calendar fewDaysAgo = VSfaInnerClock.getCurrentCalendar();
            fewDaysAgo.add(Calendar.DATE, fewDaysAgoFeeDisplayTimeRange);
            final String fewDaysAgoStr = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", fewDaysAgo);

            return getListByArgs(String.format("" +
                    "select TID\n" +
                    "     , FeeNumber\n" +
                    "     , FeeType\n" +
                    "     , FeeFlagKey\n" +
                    "     , CustomerID\n" +
                    "     , FeeStatus\n" +
                    "     , SpecialType\n" +
                    "     , StartDate\n" +
                    "     , EndDate\n" +
                    "     , CusBossSignature\n" +
                    "from (\n" +
                    "         SELECT TID\n" +
                    "              , FeeNumber\n" +
                    "              , FeeType\n" +
                    "              , FeeFlagKey\n" +
                    "              , CustomerID\n" +
                    "              , FeeStatus\n" +
                    "              , '' AS                                             SpecialType\n" +
                    "              , SingDate\n" +
                    "              , StartDate\n" +
                    "              , EndDate\n" +
                    "              , CusBossSignature\n" +
                    "              , CASE WHEN FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                    "         FROM MS174_FeeAgreement AS MS174\n" +
                    "         WHERE IsDelete = 0\n" +
                    "           and CustomerID = ?1\n" +
                    "           and (FeeType is null OR FeeType <> '04')\n" +
                    "           and (FeeStatus in ('%1$s')\n" +
                    "             or (FeeStatus not in ('%1$s') and date(substr(SingDate, 1, 10)) >= date(substr(?2, 1, 10))))\n" +
                    "         union all\n" +
                    "         select SF.TID\n" +
                    "              , SF.FeeNumber\n" +
                    "              , '' AS FeeType\n" +
                    "              , '' AS FeeFlagKey\n" +
                    "              , SF.CustomerID\n" +
                    "              , SF.FeeStatus\n" +
                    "              , SF.SpecialType\n" +
                    "              , MIN(FA.SingDate)  AS                                 SingDate\n" +
                    "              , MIN(FA.StartDate) AS                                 StartDate\n" +
                    "              , MAX(FA.EndDate)   AS                                 EndDate\n" +
                    "              , MAX(FA.CusBossSignature)   AS                        CusBossSignature\n" +
                    "              , CASE WHEN SF.FeeStatus in ('%1$s') THEN 0 ELSE 1 END StatusIndex\n" +
                    "         from MS355_SpecialFee SF\n" +
                    "                  INNER JOIN RS154_SpecialFee_Fee RS\n" +
                    "                             ON RS.IsDelete = 0\n" +
                    "                                 AND RS.SpecialFeeID = SF.TID\n" +
                    "                  INNER JOIN MS174_FeeAgreement FA\n" +
                    "                             ON FA.IsDelete = 0\n" +
                    "                                 AND FA.TID = RS.FeeAgreementID\n" +
                    "         where SF.IsDelete = 0\n" +
                    "           and SF.CustomerID = ?1\n" +
                    "           and (SF.FeeStatus in ('%1$s')\n" +
                    "             or (SF.FeeStatus not in ('%1$s') and date(substr(SingDate, 1, 10)) >= date(substr(?2, 1, 10))))\n" +
                    "         GROUP BY SF.TID\n" +
                    "     )\n" +
                    "ORDER BY StatusIndex desc,\n" +
                    "         SingDate DESC;", android.text.TextUtils.join("','", MS174_FeeAgreementEntity.DAO.getValidFeeStatusKeyList4ShowOnly())), new String[]{customerID, fewDaysAgoStr});
        }

        public List<FeeAndAssetViewModelEntity> getList4jmlyp(String customerID) {
            int defaultFewDaysAgoFeeDisplayTimeRange = -14;
            // Reads the InvalidFeeDisplayTimeRange setting and falls back to -14, a two-week
            // look-back, when it is not configured.
            int fewDaysAgoFeeDisplayTimeRange = CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer("InvalidFeeDisplayTimeRange", defaultFewDaysAgoFeeDisplayTimeRange);
            return getList4jmlyp(customerID, fewDaysAgoFeeDisplayTimeRange);
        }
    }
}
