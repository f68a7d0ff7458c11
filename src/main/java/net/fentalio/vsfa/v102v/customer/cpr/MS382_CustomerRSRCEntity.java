/*
 * Maps one row of the MS382_CustomerRSRC table onto a BaseEntity whose values are held by column
 * name rather than in Java fields. The nested DAO hands the table name to the generic
 * BaseEntityDao2, and the accessors move values in and out of the entity's value store. Every
 * column is typed as a String, including coordinates, dates and flags, so parsing and formatting
 * are left to callers.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

/**
 * Declares no fields of its own; all state lives in the BaseEntity value store under the
 * column-name strings used by the accessors below.
 */
public class MS382_CustomerRSRCEntity extends BaseEntity
{
    /**
     * Binds BaseEntityDao2 to this entity type; the only table-specific information it supplies is
     * the name returned by getTableName.
     */
    public static class DAO extends BaseEntityDao2<MS382_CustomerRSRCEntity>
    {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the class constant rather than anything read from an entity, so every DAO
         * instance addresses the same table.
         */
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
    /**
     * Shared by the DAO; it has to match the table name in the local database for DAO operations
     * to reach these rows.
     */
    public static final String TABLE_NAME = "MS382_CustomerRSRC";
    /**
     * Creates an entity with no columns set; values appear only once a setter or the base class
     * fills them.
     */
    public MS382_CustomerRSRCEntity() {
    }

    /**
     * Each getter reads through getValueNoNull and each setter writes through setValue, both under
     * a key spelled exactly like the method suffix, so a column rename means changing the string
     * in both methods of the pair.
     */
    public String getAccuracy() {
        return getValueNoNull("Accuracy");
    }
    public void setAccuracy(String value) {
        setValue("Accuracy", value);
    }

    public String getAddDate() {
        return getValueNoNull("AddDate");
    }
    public void setAddDate(String value) {
        setValue("AddDate", value);
    }

    public String getAddress() {
        return getValueNoNull("Address");
    }
    public void setAddress(String value) {
        setValue("Address", value);
    }

    public String getChainStore() {
        return getValueNoNull("ChainStore");
    }
    public void setChainStore(String value) {
        setValue("ChainStore", value);
    }

    public String getChannel() {
        return getValueNoNull("Channel");
    }
    public void setChannel(String value) {
        setValue("Channel", value);
    }

    public String getChargePerson() {
        return getValueNoNull("ChargePerson");
    }
    public void setChargePerson(String value) {
        setValue("ChargePerson", value);
    }

    public String getConfirmStatus() {
        return getValueNoNull("ConfirmStatus");
    }
    public void setConfirmStatus(String value) {
        setValue("ConfirmStatus", value);
    }

    public String getContactor() {
        return getValueNoNull("Contactor");
    }
    public void setContactor(String value) {
        setValue("Contactor", value);
    }

    public String getContactorDuty() {
        return getValueNoNull("ContactorDuty");
    }
    public void setContactorDuty(String value) {
        setValue("ContactorDuty", value);
    }

    public String getContactorPhone() {
        return getValueNoNull("ContactorPhone");
    }
    public void setContactorPhone(String value) {
        setValue("ContactorPhone", value);
    }

    public String getContactorTel() {
        return getValueNoNull("ContactorTel");
    }
    public void setContactorTel(String value) {
        setValue("ContactorTel", value);
    }

    public String getCustomerArea() {
        return getValueNoNull("CustomerArea");
    }
    public void setCustomerArea(String value) {
        setValue("CustomerArea", value);
    }

    public String getCustomerLevelKey() {
        return getValueNoNull("CustomerLevelKey");
    }
    public void setCustomerLevelKey(String value) {
        setValue("CustomerLevelKey", value);
    }

    public String getCustomerName() {
        return getValueNoNull("CustomerName");
    }
    public void setCustomerName(String value) {
        setValue("CustomerName", value);
    }

    public String getCustomerNumber() {
        return getValueNoNull("CustomerNumber");
    }
    public void setCustomerNumber(String value) {
        setValue("CustomerNumber", value);
    }

    public String getCustomerTypeKey() {
        return getValueNoNull("CustomerTypeKey");
    }
    public void setCustomerTypeKey(String value) {
        setValue("CustomerTypeKey", value);
    }

    /**
     * The key is CustormerImage as spelled here; the getter and setter use the same string, and
     * both must keep it for them to address the same column.
     */
    public String getCustormerImage() {
        return getValueNoNull("CustormerImage");
    }
    public void setCustormerImage(String value) {
        setValue("CustormerImage", value);
    }

    public String getDenselyStore() {
        return getValueNoNull("DenselyStore");
    }
    public void setDenselyStore(String value) {
        setValue("DenselyStore", value);
    }

    public String getHousePrices() {
        return getValueNoNull("HousePrices");
    }
    public void setHousePrices(String value) {
        setValue("HousePrices", value);
    }

    public String getHumanTraffic() {
        return getValueNoNull("HumanTraffic");
    }
    public void setHumanTraffic(String value) {
        setValue("HumanTraffic", value);
    }

    /**
     * The delete flag is a string like every other column, so callers compare it as text rather
     * than as a boolean.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * LAT and LNG are stored as text, so any caller that needs numbers must parse the returned
     * string itself.
     */
    public String getLAT() {
        return getValueNoNull("LAT");
    }
    public void setLAT(String value) {
        setValue("LAT", value);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }
    public void setLNG(String value) {
        setValue("LNG", value);
    }

    public String getRemark() {
        return getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSource() {
        return getValueNoNull("Source");
    }
    public void setSource(String value) {
        setValue("Source", value);
    }

    public String getSourceID() {
        return getValueNoNull("SourceID");
    }
    public void setSourceID(String value) {
        setValue("SourceID", value);
    }

    public String getSpendingPower() {
        return getValueNoNull("SpendingPower");
    }
    public void setSpendingPower(String value) {
        setValue("SpendingPower", value);
    }

    public String getStateRegionID() {
        return getValueNoNull("StateRegionID");
    }
    public void setStateRegionID(String value) {
        setValue("StateRegionID", value);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }
    public void setStatusKey(String value) {
        setValue("StatusKey", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    public void setConvenient(String value) {
        setValue("Convenient", value);
    }
}
