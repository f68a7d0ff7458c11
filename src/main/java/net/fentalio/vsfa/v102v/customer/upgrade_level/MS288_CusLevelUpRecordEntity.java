/*
 * Maps a row of MS288_CusLevelUpRecord, one customer level-upgrade application with its apply and
 * audit columns, onto BaseEntity's string-keyed values. The manager's save fills one record per
 * visit and writes it through DAO.save, which passes TABLE_NAME to BaseEntityDao. The fragment
 * does not use this class to detect a pending application; it counts rows with AuditStatus '01' by
 * raw SQL. Column names in these accessors must match those used in that query and in the upload
 * task.
 */
package net.fentalio.vsfa.v102v.customer.upgrade_level;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

@SuppressWarnings("unused")
public class MS288_CusLevelUpRecordEntity extends BaseEntity {
  /**
   * Must match the table name the manager passes as a literal string when queuing the upload task
   * for this row.
   */
  public static final String TABLE_NAME = "MS288_CusLevelUpRecord";

  public String getApplyDateTime() {
    return getValueNoNull("ApplyDateTime");
  }

  public void setApplyDateTime(String value) {
    setValue("ApplyDateTime", value);
  }

  public String getApplyRemark() {
    return getValueNoNull("ApplyRemark");
  }

  public void setApplyRemark(String value) {
    setValue("ApplyRemark", value);
  }

  public String getAuditAccountID() {
    return getValueNoNull("AuditAccountID");
  }

  public void setAuditAccountID(String value) {
    setValue("AuditAccountID", value);
  }

  public String getAuditDate() {
    return getValueNoNull("AuditDate");
  }

  public void setAuditDate(String value) {
    setValue("AuditDate", value);
  }

  public String getAuditPersonID() {
    return getValueNoNull("AuditPersonID");
  }

  public void setAuditPersonID(String value) {
    setValue("AuditPersonID", value);
  }

  public String getAuditPersonName() {
    return getValueNoNull("AuditPersonName");
  }

  public void setAuditPersonName(String value) {
    setValue("AuditPersonName", value);
  }

  public String getAuditRemark() {
    return getValueNoNull("AuditRemark");
  }

  public void setAuditRemark(String value) {
    setValue("AuditRemark", value);
  }

  /**
   * The manager writes '01' on new applications, and the fragment's pending check queries that
   * same value, so changing one without the other breaks the already-applied notice.
   */
  public String getAuditStatus() {
    return getValueNoNull("AuditStatus");
  }

  public void setAuditStatus(String value) {
    setValue("AuditStatus", value);
  }

  public String getCustomerID() {
    return getValueNoNull("CustomerID");
  }

  public void setCustomerID(String value) {
    setValue("CustomerID", value);
  }

  public String getCustomerLevelKey() {
    return getValueNoNull("CustomerLevelKey");
  }

  public void setCustomerLevelKey(String value) {
    setValue("CustomerLevelKey", value);
  }

  public String getIsDelete() {
    return getValueNoNull("IsDelete");
  }

  public void setIsDelete(String value) {
    setValue("IsDelete", value);
  }

  /**
   * Set by the manager to the visit record ID; the TS123_CusLevelUpPic rows store this value in
   * MS288ID.
   */
  public String getTID() {
    return getValueNoNull("TID");
  }

  public void setTID(String value) {
    setValue("TID", value);
  }

  /**
   * Holds the selected condition's display value from CM21_CusLevelUp.
   */
  public String getUpTag() {
    return getValueNoNull("UpTag");
  }

  public void setUpTag(String value) {
    setValue("UpTag", value);
  }

  /**
   * Setter only; the manager fills it with the visit record ID.
   */
  public void setWorkRecordID(String value) {
    setValue("WorkRecordID", value);
  }

  public static class DAO extends BaseEntityDao<MS288_CusLevelUpRecordEntity> {
    public DAO(Context context) {
      super(context);
    }

    public void save(MS288_CusLevelUpRecordEntity entity) {
      super.save(TABLE_NAME, entity);
    }
  }
}
