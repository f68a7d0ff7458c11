/*
 * Maps one delivery-note row of table MS166_DeliveryNote onto a BaseEntity value map, with a typed
 * getter and setter per column that go through getValue and setValue under the column's name. The
 * constructor stamps a new note with defaults from the last login, the serial-number source and
 * the inner clock. The nested Dao finds a note by visit and saves a note under TABLE_NAME. A
 * caller builds the entity, fills the columns the constructor leaves unset through the setters,
 * then passes it to Dao.save.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 *配送单
 */
public class MS166_DeliveryNoteEntity extends BaseEntity
{
    /**
     * Table name the Dao passes to the base save, so every save from this class targets this
     * table.
     */
    public  static final String TABLE_NAME="MS166_DeliveryNote";

    /**
     * Fills the defaults for a new delivery note. TID is the given tid, or a fresh random UUID
     * when none is given.
     */
    public  MS166_DeliveryNoteEntity(String tid)
    {
        // Empty counts as absent, so both null and "" get a new UUID. A whitespace-only tid such
        // as " " is not empty and is kept as given.
        setTID(tid == null || tid.isEmpty() ? RandomUtils.getRrandomUUID() : tid);
        // New notes start not deleted. The flag is the string "0", written through setValue
        // directly because this class has no IsDelete setter.
        setValue("IsDelete","0");
        setDeliveryNumber(VSfaConfig.getSerialNumber());
        // getLastLoginEntity() is dereferenced here and on the next two lines without a check, so
        // a note can only be built once a login entity exists; otherwise a NullPointerException is
        // thrown.
        setAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
        setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
        setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
        // The note is dated when it is constructed, not when it is saved. A note built now and
        // saved later keeps this earlier time unless setDeliveryDateTime is called again.
        setDeliveryDateTime(VSfaInnerClock.getCurrentDateTime4DB());
        // Fixed codes written on every new note, whichever tid is passed.
        setNumberTypeKey("01");
        setDeliverySource("1");
    }

    /**
     * Getters in this class read through getValue, not the getValueNoNull used by the sibling
     * entities; each returns what is stored under the key it names.
     */
    public String getAccountID() {
        return  getValue("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID", accountID);
    }

    public String getClearChange() {
        return  getValue("ClearChange");
    }

    public void setClearChange(String clearChange) {
        setValue("ClearChange", clearChange);
    }

    /**
     * The key string is CollectionStauts exactly as written. Renaming the getter leaves the key
     * unchanged, but editing the string changes which column is read and written.
     */
    public String getCollectionStauts() {
        return  getValue("CollectionStauts");
    }

    public void setCollectionStauts(String collectionStauts) {
        setValue("CollectionStauts", collectionStauts);
    }

    public String getCustomerID() {
        return  getValue("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }

    public String getCustomerName() {
        return  getValue("CustomerName");
    }

    public void setCustomerName(String customerName) {
        setValue("CustomerName", customerName);
    }

    public String getDeliveryDateTime() {
        return  getValue("DeliveryDateTime");
    }

    public void setDeliveryDateTime(String deliveryDateTime) {
        setValue("DeliveryDateTime", deliveryDateTime);
    }

    public String getDeliveryNoteStatus() {
        return  getValue("DeliveryNoteStatus");
    }

    public void setDeliveryNoteStatus(String deliveryNoteStatus) {
        setValue("DeliveryNoteStatus", deliveryNoteStatus);
    }

    public String getDeliveryNumber() {
        return  getValue("DeliveryNumber");
    }

    public void setDeliveryNumber(String deliveryNumber) {
        setValue("DeliveryNumber", deliveryNumber);
    }

    public String getDeliveryOrderID() {
        return  getValue("DeliveryOrderID");
    }

    public void setDeliveryOrderID(String deliveryOrderID) {
        setValue("DeliveryOrderID", deliveryOrderID);
    }

    public String getDeliverySource() {
        return  getValue("DeliverySource");
    }

    public void setDeliverySource(String deliverySource) {
        setValue("DeliverySource", deliverySource);
    }

    public String getIsPrint() {
        return  getValue("IsPrint");
    }

    public void setIsPrint(String isPrint) {
        setValue("IsPrint", isPrint);
    }

    public String getNumberTypeKey() {
        return  getValue("NumberTypeKey");
    }

    public void setNumberTypeKey(String numberTypeKey) {
        setValue("NumberTypeKey", numberTypeKey);
    }

    public String getPersonID() {
        return  getValue("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }

    public String getPersonName() {
        return  getValue("PersonName");
    }

    public void setPersonName(String personName) {
        setValue("PersonName", personName);
    }

    public String getPrivilege() {
        return  getValue("Privilege");
    }

    public void setPrivilege(String privilege) {
        setValue("Privilege", privilege);
    }

    public String getReceivable() {
        return  getValue("Receivable");
    }

    public void setReceivable(String receivable) {
        setValue("Receivable", receivable);
    }

    public String getTID() {
        return  getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getTotalSum() {
        return  getValue("TotalSum");
    }

    public void setTotalSum(String totalSum) {
        setValue("TotalSum", totalSum);
    }

    public String getVehicleID() {
        return  getValue("VehicleID");
    }

    public void setVehicleID(String vehicleID) {
        setValue("VehicleID", vehicleID);
    }

    public String getVerification() {
        return  getValue("Verification");
    }

    public void setVerification(String verification) {
        setValue("Verification", verification);
    }
    public String getVisitID() {
        return  getValue("VisitID");
    }

    public void setVisitID(String visitID) {
        setValue("VisitID", visitID);
    }

    public String getWarehouseID() {
        return  getValue("WarehouseID");
    }

    public void setWarehouseID(String warehouseID) {
        setValue("WarehouseID", warehouseID);
    }

    /**
     * Data access for delivery notes; the Context goes straight to BaseEntityDao.
     */
    public static class Dao extends BaseEntityDao<MS166_DeliveryNoteEntity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * 查询出对应拜访ID的配送单
         * @param visitID
         * @return 配送单实体
         */
        public MS166_DeliveryNoteEntity findDeliveryNoteForVisitID(String visitID){
            // The query text comes from the string resource and is bound with visitID as its only
            // argument.
            List<MS166_DeliveryNoteEntity> list = getList(R.string.sql_findDeliveryNoteForVisitID,new Object[]{visitID});
            // No match yields null rather than an exception, so callers must null-check. When
            // several notes share the visit, only the first row returned is used and the rest are
            // ignored.
            if(list.isEmpty()){
                return null;
            }else{
                return list.get(0);
            }
        }


        public String save(MS166_DeliveryNoteEntity entity) {
            // Saves into TABLE_NAME and returns whatever String the base save returns.
            return super.save(TABLE_NAME,entity);
        }
    }
}
