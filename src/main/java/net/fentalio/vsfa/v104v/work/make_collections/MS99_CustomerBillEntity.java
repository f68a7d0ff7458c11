/*
 * Maps one customer bill record to a BaseEntity in which every column is a string stored under its
 * column name. All getters here read through getValueNoNull, and all setters write through
 * setValue. The nested DAO saves one bill per call to the live table or its history table. It also
 * looks up a single undeleted bill for a visit under fixed ModuleKey and ApprovalStatus
 * conditions. Callers set fields, then pass the entity to a DAO built from an Android Context.
 */
package net.fentalio.vsfa.v104v.work.make_collections;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * The accessors differ only in their key strings, so a new column needs a getter and setter keyed
 * by its exact column name.
 */
public class MS99_CustomerBillEntity extends BaseEntity {
    /**
     * The DAO's save and getItemByVisitId4HongChong use this same table name as literals.
     */
    public static final String TABLE_NAME = "MS99_CustomerBill";
    /**
     * Matches the literal that DAO.saveHistory writes to.
     */
    public static final String TABLE_NAME_HISTORY = "MS99_CustomerBill_History";

    public String getApprovalAccountID() {
        return this.getValueNoNull("ApprovalAccountID");
    }

    public void setApprovalAccountID(String value) {
        this.setValue("ApprovalAccountID", value);
    }

    public String getApprovalDateTime() {
        return this.getValueNoNull("ApprovalDateTime");
    }

    public void setApprovalDateTime(String value) {
        this.setValue("ApprovalDateTime", value);
    }

    public String getApprovalPersonID() {
        return this.getValueNoNull("ApprovalPersonID");
    }

    public void setApprovalPersonID(String value) {
        this.setValue("ApprovalPersonID", value);
    }

    /**
     * The DAO lookup excludes bills whose ApprovalStatus is 3, so this value decides whether a
     * bill can be found for its visit.
     */
    public String getApprovalStatus() {
        return this.getValueNoNull("ApprovalStatus");
    }

    public void setApprovalStatus(String value) {
        this.setValue("ApprovalStatus", value);
    }

    public String getBillType() {
        return this.getValueNoNull("BillType");
    }

    public void setBillType(String value) {
        this.setValue("BillType", value);
    }

    public String getBusinessKey() {
        return this.getValueNoNull("BusinessKey");
    }

    public void setBusinessKey(String value) {
        this.setValue("BusinessKey", value);
    }

    public String getCollectionAccountID() {
        return this.getValueNoNull("CollectionAccountID");
    }

    public void setCollectionAccountID(String value) {
        this.setValue("CollectionAccountID", value);
    }

    public String getCollectionPersonID() {
        return this.getValueNoNull("CollectionPersonID");
    }

    public void setCollectionPersonID(String value) {
        this.setValue("CollectionPersonID", value);
    }

    /**
     * CurrentArrears, like every amount in this class, comes back as text, so callers parse it
     * before any arithmetic.
     */
    public String getCurrentArrears() {
        return this.getValueNoNull("CurrentArrears");
    }

    public void setCurrentArrears(String value) {
        this.setValue("CurrentArrears", value);
    }

    public String getCurrentVerification() {
        return this.getValueNoNull("CurrentVerification");
    }

    public void setCurrentVerification(String value) {
        this.setValue("CurrentVerification", value);
    }

    public String getCustomerBillNO() {
        return this.getValueNoNull("CustomerBillNO");
    }

    public void setCustomerBillNO(String value) {
        this.setValue("CustomerBillNO", value);
    }

    public String getCustomerBillStatus() {
        return this.getValueNoNull("CustomerBillStatus");
    }

    public void setCustomerBillStatus(String value) {
        this.setValue("CustomerBillStatus", value);
    }

    public String getCustomerID() {
        return this.getValueNoNull("CustomerID");
    }

    public void setCustomerID(String value) {
        this.setValue("CustomerID", value);
    }

    public String getDeliveryTaskID() {
        return this.getValueNoNull("DeliveryTaskID");
    }

    public void setDeliveryTaskID(String value) {
        this.setValue("DeliveryTaskID", value);
    }

    public String getIsAutomaticVerification() {
        return this.getValueNoNull("IsAutomaticVerification");
    }

    public void setIsAutomaticVerification(String value) {
        this.setValue("IsAutomaticVerification", value);
    }

    /**
     * The DAO lookup filters on IsDelete = 0, so a bill stored with any other value here is not
     * returned by getItemByVisitId4HongChong.
     */
    public String getIsDelete() {
        return this.getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        this.setValue("IsDelete", value);
    }

    public String getMakerAccountID() {
        return this.getValueNoNull("MakerAccountID");
    }

    public void setMakerAccountID(String value) {
        this.setValue("MakerAccountID", value);
    }

    public String getMakerDateTime() {
        return this.getValueNoNull("MakerDateTime");
    }

    public void setMakerDateTime(String value) {
        this.setValue("MakerDateTime", value);
    }

    public String getMakerPersonName() {
        return this.getValueNoNull("MakerPersonName");
    }

    public void setMakerPersonName(String value) {
        this.setValue("MakerPersonName", value);
    }

    /**
     * The DAO lookup matches ModuleKey against 10, so bills stored with any other value are never
     * returned there.
     */
    public String getModuleKey() {
        return this.getValueNoNull("ModuleKey");
    }

    public void setModuleKey(String value) {
        this.setValue("ModuleKey", value);
    }

    public String getModuleKeyID() {
        return this.getValueNoNull("ModuleKeyID");
    }

    public void setModuleKeyID(String value) {
        this.setValue("ModuleKeyID", value);
    }

    public String getNumberTypeKey() {
        return this.getValueNoNull("NumberTypeKey");
    }

    public void setNumberTypeKey(String value) {
        this.setValue("NumberTypeKey", value);
    }

    public String getOptAccountID() {
        return this.getValueNoNull("OptAccountID");
    }

    public void setOptAccountID(String value) {
        this.setValue("OptAccountID", value);
    }

    public String getOptDateTime() {
        return this.getValueNoNull("OptDateTime");
    }

    public void setOptDateTime(String value) {
        this.setValue("OptDateTime", value);
    }

    public String getOptPersonID() {
        return this.getValueNoNull("OptPersonID");
    }

    public void setOptPersonID(String value) {
        this.setValue("OptPersonID", value);
    }

    public String getPaidMoney() {
        return this.getValueNoNull("PaidMoney");
    }

    public void setPaidMoney(String value) {
        this.setValue("PaidMoney", value);
    }

    public String getPrePayment() {
        return this.getValueNoNull("PrePayment");
    }

    public void setPrePayment(String value) {
        this.setValue("PrePayment", value);
    }

    public String getPrivilege() {
        return this.getValueNoNull("Privilege");
    }

    public void setPrivilege(String value) {
        this.setValue("Privilege", value);
    }

    public String getReceivableMoney() {
        return this.getValueNoNull("ReceivableMoney");
    }

    public void setReceivableMoney(String value) {
        this.setValue("ReceivableMoney", value);
    }

    public String getRemark() {
        return this.getValueNoNull("Remark");
    }

    public void setRemark(String value) {
        this.setValue("Remark", value);
    }

    public String getSourceNumber() {
        return this.getValueNoNull("SourceNumber");
    }

    public void setSourceNumber(String value) {
        this.setValue("SourceNumber", value);
    }

    public String getTID() {
        return this.getValueNoNull("TID");
    }

    public void setTID(String value) {
        this.setValue("TID", value);
    }

    /**
     * The getter and setter share the key "VechileID" exactly as spelled, so changing it in one
     * and not the other would split reads from writes.
     */
    public String getVechileID() {
        return this.getValueNoNull("VechileID");
    }

    public void setVechileID(String value) {
        this.setValue("VechileID", value);
    }

    public String getVerification() {
        return this.getValueNoNull("Verification");
    }

    public void setVerification(String value) {
        this.setValue("Verification", value);
    }

    /**
     * The same shared-key rule holds for "VerificationStauts": both accessors must keep the
     * identical string.
     */
    public String getVerificationStauts() {
        return this.getValueNoNull("VerificationStauts");
    }

    public void setVerificationStauts(String value) {
        this.setValue("VerificationStauts", value);
    }

    /**
     * VisitID is the column that the DAO lookup binds its argument to.
     */
    public String getVisitID() {
        return this.getValueNoNull("VisitID");
    }

    public void setVisitID(String value) {
        this.setValue("VisitID", value);
    }

    /**
     * Stores the int as decimal text, so 12 becomes "12".
     */
    public void setDataVersion(int value) {
        this.setValue("DataVersion", String.valueOf(value));
    }

    public void setOptDate(String value) {
        this.setValue("OptDate", value);
    }

    /**
     * Each method fixes its table name, so callers choose only between live and history storage.
     */
    public static class DAO extends BaseEntityDao<MS99_CustomerBillEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Saves one bill to the history table; unlike the trade note DAO's saveHistory, it takes a
         * single model rather than a list.
         */
        public void saveHistory(MS99_CustomerBillEntity model) {
            this.save("MS99_CustomerBill_History", model);
        }

        /**
         * Saves the bill to the live table, which is the one getItemByVisitId4HongChong reads.
         */
        public void save(MS99_CustomerBillEntity model) {
            this.save("MS99_CustomerBill", model);
        }

        /**
         * Returns one bill for the given visit where IsDelete = 0, ModuleKey = 10 and
         * ApprovalStatus is not 3. For example, an undeleted bill for the visit with
         * ApprovalStatus 3 is skipped. The visit id is bound to ?1 as given, without the
         * TextUtils.valueOfNoNull step that the trade note list query applies.
         */
        public MS99_CustomerBillEntity getItemByVisitId4HongChong(String visitId) {
            return this.getItemByArgs("select *\nfrom MS99_CustomerBill\nwhere IsDelete = 0\n  and ModuleKey = 10\n  and ApprovalStatus<>3\n  and VisitID = ?1;", new String[]{visitId});
        }
    }
}
