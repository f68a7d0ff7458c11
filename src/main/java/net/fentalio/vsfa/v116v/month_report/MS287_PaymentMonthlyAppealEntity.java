/*
 * Wraps one row of the MS287_PaymentMonthlyAppeal table as a column-keyed entity. Every accessor
 * reads a named column through getValueNoNull or writes it through setValue, always as a String.
 * The nested DAO loads the appeal that is linked to a monthly payment row and saves entities into
 * the table named by TABLE_NAME.
 */
package net.fentalio.vsfa.v116v.month_report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS287_PaymentMonthlyAppealEntity extends BaseEntity {

    /**
     * DAO.save writes to this name, so it must stay equal to the table named in the DAO's select
     * query.
     */
    public static final String TABLE_NAME = "MS287_PaymentMonthlyAppeal";
    public String getAppealDateTime(){
        return getValueNoNull("AppealDateTime");
    }

    public void setAppealDateTime(String appealdatetime){
        setValue("AppealDateTime", appealdatetime);
    }

    public String getAppealPersonID(){
        return getValueNoNull("AppealPersonID");
    }

    public void setAppealPersonID(String appealpersonid){
        setValue("AppealPersonID", appealpersonid);
    }

    public String getAppealRemark(){
        return getValueNoNull("AppealRemark");
    }

    public void setAppealRemark(String appealremark){
        setValue("AppealRemark", appealremark);
    }

    public String getAppealStatus(){
        return getValueNoNull("AppealStatus");
    }

    public void setAppealStatus(String appealstatus){
        setValue("AppealStatus", appealstatus);
    }

    public String getAuditAccountID(){
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String auditaccountid){
        setValue("AuditAccountID", auditaccountid);
    }

    public String getAuditDate(){
        return getValueNoNull("AuditDate");
    }

    public void setAuditDate(String auditdate){
        setValue("AuditDate", auditdate);
    }

    public String getAuditPersonID(){
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String auditpersonid){
        setValue("AuditPersonID", auditpersonid);
    }

    public String getAuditPersonName(){
        return getValueNoNull("AuditPersonName");
    }

    public void setAuditPersonName(String auditpersonname){
        setValue("AuditPersonName", auditpersonname);
    }

    public String getAuditRemark(){
        return getValueNoNull("AuditRemark");
    }

    public void setAuditRemark(String auditremark){
        setValue("AuditRemark", auditremark);
    }

    /**
     * Coin is kept as text here; callers convert it themselves if they need arithmetic.
     */
    public String getCoin(){
        return getValueNoNull("Coin");
    }

    public void setCoin(String coin){
        setValue("Coin", coin);
    }

    public String getIsDelete(){
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isdelete){
        setValue("IsDelete", isdelete);
    }

    /**
     * Holds the TID of the MS285_PaymentMonthly row that this appeal belongs to; getItemByMS285Id
     * looks appeals up by this column.
     */
    public String getMS285ID(){
        return getValueNoNull("MS285ID");
    }

    public void setMS285ID(String ms285id){
        setValue("MS285ID", ms285id);
    }

    public String getTID(){
        return getValueNoNull("TID");
    }

    public void setTID(String tid) { setValue("TID", tid);}

    /**
     * Data access for appeal rows, bound to a Context in the same way as the other BaseEntityDao
     * subclasses.
     */
    public static class DAO extends BaseEntityDao<MS287_PaymentMonthlyAppealEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Binds ms285ID to ?1 and skips rows whose IsDelete is not 0. The result is whatever
         * getItemByArgs returns for this select.
         */
        public MS287_PaymentMonthlyAppealEntity getItemByMS285Id(String ms285ID){
            return getItemByArgs("select *\n" +
                    "from MS287_PaymentMonthlyAppeal\n" +
                    "where IsDelete = 0\n" +
                    "  and MS285ID = ?1" , new String[]{ms285ID});
        }
        /**
         * Delegates to the base save with the fixed TABLE_NAME, so callers never pass a table name
         * themselves.
         */
        public void save(MS287_PaymentMonthlyAppealEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }
}
