/*
 * Represents one row of MS99_CustomerBill as string values held in the BaseEntity key/value store,
 * with a nested DAO that writes a single entity to that table. Every getter reads through
 * getValueNoNull and every setter writes through setValue, each pair using the same literal key.
 * That key string is what ties a property to its column. Amounts such as ReceivableMoney,
 * PaidMoney and CurrentArrears, the status fields and the date-time fields are all plain strings,
 * leaving parsing and validation to callers. Records are built by calling setters and then passed
 * to DAO.save.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Unlike MS38_CustomerTradeNoteEntity, its getters use getValueNoNull rather than getValue. Code
 * that moves between the two classes should check what each base method returns for an unset
 * column.
 */
public class MS99_CustomerBillEntity extends BaseEntity {
    /**
     * Passed by DAO.save as the target table for every write from this class.
     */
    public static final String TABLE_NAME = "MS99_CustomerBill";
    /**
     * Offers only a single-entity save, with no list overload. Saving several bills through this
     * class therefore means calling save once per entity.
     */
    public static class DAO extends BaseEntityDao<MS99_CustomerBillEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Declares no checked exception, unlike the list save overloads in the other DAOs of this
         * package.
         */
        public void save(MS99_CustomerBillEntity entity) {
            save(TABLE_NAME, entity);
        }

    }
    public String getApprovalAccountID() {
        return getValueNoNull("ApprovalAccountID");
    }
    public void setApprovalAccountID(String value) {
        setValue("ApprovalAccountID",value);
    }

    public String getApprovalDateTime() {
        return getValueNoNull("ApprovalDateTime");
    }
    public void setApprovalDateTime(String value) {
        setValue("ApprovalDateTime",value);
    }

    public String getApprovalPersonID() {
        return getValueNoNull("ApprovalPersonID");
    }
    public void setApprovalPersonID(String value) {
        setValue("ApprovalPersonID",value);
    }

    public String getApprovalStatus() {
        return getValueNoNull("ApprovalStatus");
    }
    public void setApprovalStatus(String value) {
        setValue("ApprovalStatus",value);
    }

    public String getBusinessKey() {
        return getValueNoNull("BusinessKey");
    }
    public void setBusinessKey(String value) {
        setValue("BusinessKey",value);
    }

    public String getCollectionAccountID() {
        return getValueNoNull("CollectionAccountID");
    }
    public void setCollectionAccountID(String value) {
        setValue("CollectionAccountID",value);
    }

    public String getCollectionPersonID() {
        return getValueNoNull("CollectionPersonID");
    }
    public void setCollectionPersonID(String value) {
        setValue("CollectionPersonID",value);
    }

    /**
     * CurrentArrears, CurrentVerification, Verification, ReceivableMoney and PaidMoney are stored
     * as strings. Nothing in this class checks that they are numeric or keeps them consistent with
     * one another.
     */
    public String getCurrentArrears() {
        return getValueNoNull("CurrentArrears");
    }
    public void setCurrentArrears(String value) {
        setValue("CurrentArrears",value);
    }

    public String getCurrentVerification() {
        return getValueNoNull("CurrentVerification");
    }
    public void setCurrentVerification(String value) {
        setValue("CurrentVerification",value);
    }

    public String getCustomerBillNO() {
        return getValueNoNull("CustomerBillNO");
    }
    public void setCustomerBillNO(String value) {
        setValue("CustomerBillNO",value);
    }

    public String getCustomerBillStatus() {
        return getValueNoNull("CustomerBillStatus");
    }
    public void setCustomerBillStatus(String value) {
        setValue("CustomerBillStatus",value);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value) {
        setValue("CustomerID",value);
    }

    public String getDeliveryTaskID() {
        return getValueNoNull("DeliveryTaskID");
    }
    public void setDeliveryTaskID(String value) {
        setValue("DeliveryTaskID",value);
    }

    /**
     * The flag is stored verbatim as a string; this class never converts it to a boolean.
     */
    public String getIsAutomaticVerification() {
        return getValueNoNull("IsAutomaticVerification");
    }
    public void setIsAutomaticVerification(String value) {
        setValue("IsAutomaticVerification",value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete",value);
    }

    public String getMakerAccountID() {
        return getValueNoNull("MakerAccountID");
    }
    public void setMakerAccountID(String value) {
        setValue("MakerAccountID",value);
    }

    public String getMakerDateTime() {
        return getValueNoNull("MakerDateTime");
    }
    public void setMakerDateTime(String value) {
        setValue("MakerDateTime",value);
    }

    public String getMakerPersonName() {
        return getValueNoNull("MakerPersonName");
    }
    public void setMakerPersonName(String value) {
        setValue("MakerPersonName",value);
    }

    public String getModuleKey() {
        return getValueNoNull("ModuleKey");
    }
    public void setModuleKey(String value) {
        setValue("ModuleKey",value);
    }

    public String getModuleKeyID() {
        return getValueNoNull("ModuleKeyID");
    }
    public void setModuleKeyID(String value) {
        setValue("ModuleKeyID",value);
    }

    public String getNumberTypeKey() {
        return getValueNoNull("NumberTypeKey");
    }
    public void setNumberTypeKey(String value) {
        setValue("NumberTypeKey",value);
    }

    public String getOptAccountID() {
        return getValueNoNull("OptAccountID");
    }
    public void setOptAccountID(String value) {
        setValue("OptAccountID",value);
    }

    public String getOptDateTime() {
        return getValueNoNull("OptDateTime");
    }
    public void setOptDateTime(String value) {
        setValue("OptDateTime",value);
    }

    public String getOptPersonID() {
        return getValueNoNull("OptPersonID");
    }
    public void setOptPersonID(String value) {
        setValue("OptPersonID",value);
    }

    public String getPaidMoney() {
        return getValueNoNull("PaidMoney");
    }
    public void setPaidMoney(String value) {
        setValue("PaidMoney",value);
    }

    public String getPrivilege() {
        return getValueNoNull("Privilege");
    }
    public void setPrivilege(String value) {
        setValue("Privilege",value);
    }

    public String getReceivableMoney() {
        return getValueNoNull("ReceivableMoney");
    }
    public void setReceivableMoney(String value) {
        setValue("ReceivableMoney",value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark",value);
    }

    public String getSourceNumber() {
        return getValueNoNull("SourceNumber");
    }
    public void setSourceNumber(String value) {
        setValue("SourceNumber",value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID",value);
    }

    /**
     * The key is spelled VechileID in both the getter and the setter. Renaming it in only one
     * accessor would make reads and writes use different keys.
     */
    public String getVechileID() {
        return getValueNoNull("VechileID");
    }
    public void setVechileID(String value) {
        setValue("VechileID",value);
    }

    public String getVerification() {
        return getValueNoNull("Verification");
    }
    public void setVerification(String value) {
        setValue("Verification",value);
    }

    /**
     * The same holds for VerificationStauts: the getter and setter must keep the identical key
     * string, or values written will not be read back.
     */
    public String getVerificationStauts() {
        return getValueNoNull("VerificationStauts");
    }
    public void setVerificationStauts(String value) {
        setValue("VerificationStauts",value);
    }

    public String getVisitID() {
        return getValueNoNull("VisitID");
    }
    public void setVisitID(String value) {
        setValue("VisitID",value);
    }

}
