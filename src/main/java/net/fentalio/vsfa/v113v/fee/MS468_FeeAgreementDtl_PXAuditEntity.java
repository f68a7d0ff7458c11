/*
 * Models a row of the item audit table through column-keyed getters and setters. Its DAO finds an
 * agreement's audit row with status key 01 or 02 whose PutChangeDate falls in the current month,
 * and it saves lists of rows.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS468_FeeAgreementDtl_PXAuditEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS468_FeeAgreementDtl_PXAudit";

      /**
     * 主键
     */
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

      /**
     * 是否删除
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

      /**
     * 操作人账号ID
     */
    public String getAccountID() {
        return getValueNoNull("AccountID");
    }
    public void setAccountID(String value) {
        setValue("AccountID", value);
    }

      /**
     * 操作人ID
     */
    public String getPersonID() {
        return getValueNoNull("PersonID");
    }
    public void setPersonID(String value) {
        setValue("PersonID", value);
    }

      /**
     * 操作人名字
     */
    public String getPersonName() {
        return getValueNoNull("PersonName");
    }
    public void setPersonName(String value) {
        setValue("PersonName", value);
    }

      /**
     * 费用申请ID
     */
    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }
    public void setFeeAgreementID(String value) {
        setValue("FeeAgreementID", value);
    }

      /**
     * 费用申请详情ID
     */
    public String getFeeItemID() {
        return getValueNoNull("FeeItemID");
    }
    public void setFeeItemID(String value) {
        setValue("FeeItemID", value);
    }

      /**
     * 审核操作方式
     */
    public String getAuditStatusKey() {
        return getValueNoNull("AuditStatusKey");
    }
    public void setAuditStatusKey(String value) {
        setValue("AuditStatusKey", value);
    }

      /**
     * 审核前详情Json
     */
    public String getBeforeData() {
        return getValueNoNull("BeforeData");
    }
    public void setBeforeData(String value) {
        setValue("BeforeData", value);
    }

      /**
     * 审核后详情Json
     */
    public String getAfterData() {
        return getValueNoNull("AfterData");
    }
    public void setAfterData(String value) {
        setValue("AfterData", value);
    }

    public String getPutChangeDate() {
        return getValueNoNull("PutChangeDate");
    }
    public void setPutChangeDate(String value) {
        setValue("PutChangeDate", value);
    }

      /**
     * 所长/渠道审核人ID
     */
    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }
    public void setAuditAccountID(String value) {
        setValue("AuditAccountID", value);
    }

      /**
     * 审核人ID
     */
    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }
    public void setAuditPersonID(String value) {
        setValue("AuditPersonID", value);
    }

      /**
     * 审核时间
     */
    public String getAuditDateTime() {
        return getValueNoNull("AuditDateTime");
    }
    public void setAuditDateTime(String value) {
        setValue("AuditDateTime", value);
    }

      /**
     * 审核内容
     */
    public String getAuditContent() {
        return getValueNoNull("AuditContent");
    }
    public void setAuditContent(String value) {
        setValue("AuditContent", value);
    }


    public static class DAO extends BaseEntityDao<MS468_FeeAgreementDtl_PXAuditEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Builds the first and last day of the current month from the app's inner clock and
         * compares only the date part, so the whole month is covered whatever the time of day.
         */
        public MS468_FeeAgreementDtl_PXAuditEntity getItemByMs174Id(String FeeAgreementID) {
            Calendar dateS = VSfaInnerClock.getCurrentCalendar();
            // Only the day is changed and the time of day stays current, which does no harm
            // because the query keeps just the first ten characters.
            dateS.set(Calendar.DAY_OF_MONTH, 1);
            Calendar dateE = VSfaInnerClock.getCurrentCalendar();
            // getActualMaximum follows the month's real length, so dateE becomes day 30 in a
            // 30-day month and day 31 in a 31-day month.
            dateE.set(Calendar.DAY_OF_MONTH, dateE.getActualMaximum(Calendar.DAY_OF_MONTH));
            // substr(x, 1, 10) keeps the yyyy-MM-dd part of both the stored PutChangeDate and the
            // bound values, so SQLite date() compares whole days and BETWEEN includes both the
            // first and the last day.
            String sql = "SELECT * " +
                    " FROM MS468_FeeAgreementDtl_PXAudit " +
                    " WHERE IsDelete=0 " +
                    " AND AuditStatusKey IN('01','02') " +
                    " AND FeeAgreementID=?1 AND date(substr(PutChangeDate, 1, 10)) BETWEEN date(substr(?2, 1, 10)) AND date(substr(?3, 1, 10))" ;
            // ?1 is the agreement ID and ?2 and ?3 are the formatted month bounds; the full
            // timestamp format is passed, but only its date prefix matters to the query.
            return super.getItemByArgs(sql, FeeAgreementID,
                    DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", dateS),
                    DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", dateE));
        }

        /**
         * Writes all the given rows to this entity's table; any failure is thrown to the caller.
         */
        public void save(List<MS468_FeeAgreementDtl_PXAuditEntity> entityList) throws Exception {
            super.save(TABLE_NAME, entityList);
        }
    }
}
