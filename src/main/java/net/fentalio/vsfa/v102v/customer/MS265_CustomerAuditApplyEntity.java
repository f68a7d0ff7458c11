/*
 * Holds one customer-change application row of the MS265_CustomerAuditApply table and moves
 * customer data between it and CustomerEntity. Each accessor reads or writes one column through
 * BaseEntity's keyed value store, so every key string must match the column name exactly as
 * written. The nested DAO copies a customer into a new pending application (convertFromMs07),
 * saves it, finds the newest pending application for a customer, and copies an application back
 * into a CustomerEntity (convertToMs07). The round trip depends on CustomerID carrying the
 * customer's TID from the first conversion to the second.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v102v.customer.jml.CustomerField;

/**
 * 客户修改申请
 * 做为一个中间表,用于修改客户
 */

public class MS265_CustomerAuditApplyEntity extends BaseEntity {
    /**
     * Table name shared by the column lookup in convertFromMs07, by save and by the
     * pending-application query, so changing it affects all three.
     */
    public static final String TABLE_NAME ="MS265_CustomerAuditApply";
    /**
     * AccountID is copied from the customer and then set to null by convertFromMs07, so a freshly
     * built application never carries it.
     */
    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getAccuracy() {
        return getValueNoNull("Accuracy");
    }

    public void setAccuracy(String Accuracy) {
        setValue("Accuracy", Accuracy);
    }

    public String getAddDate() {
        return getValueNoNull("AddDate");
    }

    public void setAddDate(String addDate) {
        setValue("AddDate", addDate);
    }

    public String getAddress() {
        return getValueNoNull("Address");
    }

    public void setAddress(String address) {
        setValue("Address", address);
    }

    /**
     * ApplyAccountID and ApplyPersonID are filled by convertFromMs07 from the last login entity,
     * not from the customer being copied.
     */
    public String getApplyAccountID() {
        return getValueNoNull("ApplyAccountID");
    }

    public void setApplyAccountID(String applyAccountID) {
        setValue("ApplyAccountID", applyAccountID);
    }

    public String getApplyDateTime() {
        return getValueNoNull("ApplyDateTime");
    }

    public void setApplyDateTime(String applyDateTime) {
        setValue("ApplyDateTime", applyDateTime);
    }

    public String getApplyPersonID() {
        return getValueNoNull("ApplyPersonID");
    }

    public void setApplyPersonID(String applyPersonID) {
        setValue("ApplyPersonID", applyPersonID);
    }

    public String getAuditAccountID() {
        return getValueNoNull("AuditAccountID");
    }

    public void setAuditAccountID(String auditAccountID) {
        setValue("AuditAccountID", auditAccountID);
    }

    public String getAuditDatetime() {
        return getValueNoNull("AuditDatetime");
    }

    public void setAuditDatetime(String auditDatetime) {
        setValue("AuditDatetime", auditDatetime);
    }

    public String getAuditPersonID() {
        return getValueNoNull("AuditPersonID");
    }

    public void setAuditPersonID(String auditPersonID) {
        setValue("AuditPersonID", auditPersonID);
    }

    public String getAuditReason() {
        return getValueNoNull("AuditReason");
    }

    public void setAuditReason(String auditReason) {
        setValue("AuditReason", auditReason);
    }

    /**
     * AuditState is "0" on every application built by convertFromMs07, and
     * getLastNoAuditEntityByCustomerId treats both null and 0 as pending, so a row whose state
     * becomes anything else drops out of that lookup.
     */
    public String getAuditState() {
        return getValueNoNull("AuditState");
    }

    public void setAuditState(String auditState) {
        setValue("AuditState", auditState);
    }

    public String getBlockID() {
        return getValueNoNull("BlockID");
    }

    public void setBlockID(String blockID) {
        setValue("BlockID", blockID);
    }

    public String getChainStore() {
        return getValueNoNull("ChainStore");
    }

    public void setChainStore(String ChainStore) {
        setValue("ChainStore", ChainStore);
    }

    public String getChannel() {
        return getValueNoNull("Channel");
    }

    public void setChannel(String channel) {
        setValue("Channel", channel);
    }

    public String getContactor() {
        return getValueNoNull("Contactor");
    }

    public void setContactor(String contactor) {
        setValue("Contactor", contactor);
    }

    public String getContactorDuty() {
        return getValueNoNull("ContactorDuty");
    }

    public void setContactorDuty(String ContactorDuty) {
        setValue("ContactorDuty", ContactorDuty);
    }

    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }

    public void setContactorPhone(String ContactorPhone) {
        setValue("ContactorPhone", ContactorPhone);
    }

    public String getContactorTel() {
        return getValueNoNull("ContactorTel");
    }

    public void setContactorTel(String ContactorTel) {
        setValue("ContactorTel", ContactorTel);
    }

    /**
     * CustomerID links the application back to its customer: it holds the customer's TID, while
     * this row's own TID is a separate UUID.
     */
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerLevelKey() {
        return getValueNoNull("CustomerLevelKey");
    }

    public void setCustomerLevelKey(String customerLevelKey) {
        setValue("CustomerLevelKey", customerLevelKey);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public String getCustomerNumber() {
        return getValueNoNull("CustomerNumber");
    }

    public void setCustomerNumber(String customerNumber) {
        setValue("CustomerNumber", customerNumber);
    }

    public String getCustomerTypeKey() {
        return getValueNoNull("CustomerTypeKey");
    }

    public void setCustomerTypeKey(String customerTypeKey) {
        setValue("CustomerTypeKey", customerTypeKey);
    }

    public String getCustormerCategoryKey() {
        return getValueNoNull("CustormerCategoryKey");
    }

    public void setCustormerCategoryKey(String CustormerCategoryKey) {
        setValue("CustormerCategoryKey", CustormerCategoryKey);
    }

    public String getCustormerImage() {
        return getValueNoNull("CustormerImage");
    }

    public void setCustormerImage(String custormerImage) {
        setValue("CustormerImage", custormerImage);
    }

    public String getDealerID() {
        return getValueNoNull("DealerID");
    }

    public void setDealerID(String dealerID) {
        setValue("DealerID", dealerID);
    }

    public String getF01() {
        return getValueNoNull("F01");
    }

    public void setF01(String f01) {
        setValue("F01", f01);
    }

    public String getF02() {
        return getValueNoNull("F02");
    }

    public void setF02(String f02) {
        setValue("F02", f02);
    }

    public String getF03() {
        return getValueNoNull("F03");
    }

    public void setF03(String f03) {
        setValue("F03", f03);
    }

    public String getF04() {
        return getValueNoNull("F04");
    }

    public void setF04(String f04) {
        setValue("F04", f04);
    }

    public String getF05() {
        return getValueNoNull("F05");
    }

    public void setF05(String f05) {
        setValue("F05", f05);
    }

    public String getF11() {
        return getValueNoNull("F11");
    }

    public void setF11(String f11) {
        setValue("F11", f11);
    }

    public String getF12() {
        return getValueNoNull("F12");
    }

    public void setF12(String f12) {
        setValue("F12", f12);
    }

    public String getF13() {
        return getValueNoNull("F13");
    }

    public void setF13(String f13) {
        setValue("F13", f13);
    }

    public String getF14() {
        return getValueNoNull("F14");
    }

    public void setF14(String f14) {
        setValue("F14", f14);
    }

    public String getF15() {
        return getValueNoNull("F15");
    }

    public void setF15(String f15) {
        setValue("F15", f15);
    }

    public String getF16() {
        return getValueNoNull("F16");
    }

    public void setF16(String f16) {
        setValue("F16", f16);
    }

    public String getF17() {
        return getValueNoNull("F17");
    }

    public void setF17(String f17) {
        setValue("F17", f17);
    }

    public String getF18() {
        return getValueNoNull("F18");
    }

    public void setF18(String f18) {
        setValue("F18", f18);
    }

    public String getF19() {
        return getValueNoNull("F19");
    }

    public void setF19(String f19) {
        setValue("F19", f19);
    }

    public String getF21() {
        return getValueNoNull("F21");
    }

    public void setF21(String f21) {
        setValue("F21", f21);
    }

    public String getF22() {
        return getValueNoNull("F22");
    }

    public void setF22(String f22) {
        setValue("F22", f22);
    }

    public String getF23() {
        return getValueNoNull("F23");
    }

    public void setF23(String f23) {
        setValue("F23", f23);
    }

    public String getF24() {
        return getValueNoNull("F24");
    }

    public void setF24(String f24) {
        setValue("F24", f24);
    }

    public String getF25() {
        return getValueNoNull("F25");
    }

    public void setF25(String f25) {
        setValue("F25", f25);
    }

    public String getFax() {
        return getValueNoNull("Fax");
    }

    public void setFax(String fax) {
        setValue("Fax", fax);
    }

    /**
     * IsDelete is copied unchanged from the customer in convertFromMs07, and only rows with
     * IsDelete=0 are found by getLastNoAuditEntityByCustomerId.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public String getLAT() {
        return getValueNoNull("LAT");
    }

    public void setLAT(String lat) {
        setValue("LAT", lat);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void setLNG(String lng) {
        setValue("LNG", lng);
    }

    public String getOrgID() {
        return getValueNoNull("OrgID");
    }

    public void setOrgID(String orgID) {
        setValue("OrgID", orgID);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }

    public String getStateRegionID() {
        return getValueNoNull("StateRegionID");
    }

    public void setStateRegionID(String stateRegionID) {
        setValue("StateRegionID", stateRegionID);
    }

    public String getStatusDateTime() {
        return getValueNoNull("StatusDateTime");
    }

    public void setStatusDateTime(String statusDateTime) {
        setValue("StatusDateTime", statusDateTime);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    /**
     * TID is this row's own key, and convertFromMs07 gives each application a new random UUID, so
     * two conversions of the same customer produce two different keys.
     */
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Data access for the application table; the two conversion methods are static and need no DAO
     * instance, while save and the query go through the BaseEntityDao built from a Context.
     */
    public static class DAO extends BaseEntityDao<MS265_CustomerAuditApplyEntity> {
        public DAO(Context ctx) {
            super(ctx);
        }

        /**
         * 通过客户的数据实体转换为MS265_CustomerAuditApply的数据实体
         * @param ms06CustomerEntity 客户的数据实体
         * @return MS265_CustomerAuditApply的中间实体
         */
        public static MS265_CustomerAuditApplyEntity convertFromMs07(CustomerEntity ms06CustomerEntity) {
            // The copy is driven by the MS265 column list, so only columns the customer entity
            // also holds carry real data; a column the customer lacks gets whatever
            // CustomerEntity.getValue returns for that name.
            MS265_CustomerAuditApplyEntity ms265CustomerAuditApplyEntity = new MS265_CustomerAuditApplyEntity();
            for (String name:DBHelper.getColumnNameList(TABLE_NAME)) {
                ms265CustomerAuditApplyEntity.setValue(name,ms06CustomerEntity.getValue(name));
            }
            // These assignments run after the copy loop on purpose: the loop may already have
            // written the customer's TID, apply fields or audit fields, and each later set
            // overwrites that value. For a customer with TID "C1", the result has a new UUID as
            // TID and "C1" as CustomerID.
            ms265CustomerAuditApplyEntity.setTID(RandomUtils.getRrandomUUID());
            //自行设置的字段,客户之前的ID,目的是为保存之后能查询回来
            ms265CustomerAuditApplyEntity.setCustomerID(ms06CustomerEntity.getTID());
            // Applicant identity comes from VSfaConfig.getLastLoginEntity(), which must return a
            // non-null entity here; it is called once for each of the two fields.
            ms265CustomerAuditApplyEntity.setApplyPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            ms265CustomerAuditApplyEntity.setApplyAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
            // ApplyDateTime is the column the pending lookup sorts on, so among several pending
            // applications for one customer the one with the latest timestamp is returned.
            ms265CustomerAuditApplyEntity.setApplyDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            ms265CustomerAuditApplyEntity.setAuditState("0");//设置为为未审核状态,通过这个字段查询审核队列
            // Audit results and the OrgID, AccountID and DealerID values copied from the customer
            // are cleared, which leaves a pending application with no reviewer and no owner data.
            ms265CustomerAuditApplyEntity.setAuditReason(null);
            ms265CustomerAuditApplyEntity.setAuditPersonID(null);
            ms265CustomerAuditApplyEntity.setAuditAccountID(null);
            ms265CustomerAuditApplyEntity.setAuditDatetime(null);
            ms265CustomerAuditApplyEntity.setOrgID(null);
            ms265CustomerAuditApplyEntity.setAccountID(null);
            ms265CustomerAuditApplyEntity.setDealerID(null);

            return ms265CustomerAuditApplyEntity;
        }

        /**
         * Reverses convertFromMs07 for the fields listed by CustomerField.CustomerFileDao: each
         * field name is read from the application and written under the same name into a new
         * CustomerEntity. The field list is loaded through the application instance on every call.
         * Continuing the example, an application with CustomerID "C1" yields a customer whose TID
         * is "C1" again, whatever TID the field loop copied.
         */
        public static CustomerEntity convertToMs07(MS265_CustomerAuditApplyEntity ms265CustomerAuditApplyEntity) {
            CustomerEntity ms06CustomerEntity = new CustomerEntity();
            CustomerField.CustomerFileDao mCustomerFileDao = new CustomerField.CustomerFileDao(VSfaApplication.getInstance());
            List<CustomerField> customerFieldList = mCustomerFileDao.getFieldNames();
            //两个表有很多字段相同
            for (CustomerField name:customerFieldList) {
                String fieldName = name.getFieldName();
                // Field names come from the customer field list, not from this table's columns, so
                // a name this table lacks is set to whatever getValue returns for it.
                ms06CustomerEntity.setValue(fieldName,ms265CustomerAuditApplyEntity.getValue(fieldName));
            }
            //保存的时候不能产生新的数据,设置之前的ID
            ms06CustomerEntity.setTID(ms265CustomerAuditApplyEntity.getCustomerID());
            return ms06CustomerEntity;
        }


        /**
         * Fixes the table to TABLE_NAME and delegates to BaseEntityDao.save.
         */
        public void save(MS265_CustomerAuditApplyEntity entity) {
            super.save(MS265_CustomerAuditApplyEntity.TABLE_NAME,entity);
        }


        /**
         * Returns the most recent pending application for a customer, or null when none matches,
         * as the annotation marks. The filter keeps non-deleted rows whose AuditState is null or 0
         * and whose CustomerID equals the argument, orders them by ApplyDateTime newest first and
         * keeps one row; with pending applications at 09:00 and 10:00, the 10:00 one is returned.
         */
        @Nullable
        public MS265_CustomerAuditApplyEntity getLastNoAuditEntityByCustomerId(String customerId){
            // customerId is bound as parameter ?1 rather than concatenated into the SQL text.
            return getItemByArgs("SELECT * FROM "+TABLE_NAME+" WHERE IsDelete=0 AND (AuditState IS NULL OR AuditState = 0) AND CustomerID = ?1 ORDER BY ApplyDateTime DESC LIMIT 1;",customerId);
        }
    }



}
