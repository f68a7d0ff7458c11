/*
 * Wraps a row of the TS28_PayDetail table as a key/value entity, with a nested Dao that reads and
 * saves such rows. Every accessor goes through getValue or setValue with a column-name key. The
 * getters and setters cover different columns, so some fields can only be written and others only
 * read here. Both read queries come from string resources and take the current database-format
 * time as their only argument.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class TS28_PayDetail_Entity extends BaseEntity {
    public static class Dao extends BaseEntityDao<TS28_PayDetail_Entity> {
        public Dao(Context context) {
            super(context);
        }
        /**
         * The SQL is the string resource named like the method, and its one bound argument is the
         * current time, so results depend on the clock at call time.
         */
        @NonNull public List<String> getAllPayCustomerIdList() {
            return DBHelper.getStringList(DBHelper.getCursor(R.string.getAllPayCustomerIdList, new Object[]{VSfaInnerClock.getCurrentDateTime4DB()}));
        }
        /**
         * The same time argument is bound here, and getList maps each returned row to an entity.
         */
        public List<TS28_PayDetail_Entity> getAllPayList() {
            return getList(R.string.getAllPayList, new Object[]{VSfaInnerClock.getCurrentDateTime4DB()});
        }
        /**
         * The table name is fixed here, so callers pass only the entity.
         */
        public void save(TS28_PayDetail_Entity cP04_customerTaskEntity) {
            save("TS28_PayDetail", cP04_customerTaskEntity);
        }
    }

    //--------------------getProperty Begin-----------------------------------------------------
    public String getCashTypeKey() {
        // Each getter returns the stored String for its key exactly as written; keys are
        // case-sensitive column names.
        return getValue("CashTypeKey");
    }
    public String getCashTypeKeyValue() {
        return getValue("CashTypeKeyValue");
    }
    /**
     * CurrentNodeName, EndTime's partner StartTime aside, and PayNumByTrue have getters but no
     * setters in this class, so they come only from stored rows.
     */
    public String getCurrentNodeName() {
        return getValue("CurrentNodeName");
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }
    public String getCustomerName() {
        return getValue("CustomerName");
    }

    public String getEndTime() {
        return getValue("EndTime");
    }
    public String getLastPayStatus() {
        return getValue("LastPayStatus");
    }

    public String getPayName() {
        return getValue("PayName");
    }

    public String getPayNum() {
        return getValue("PayNum");
    }

    public String getPayNumByTrue() {
        return getValue("PayNumByTrue");
    }
    public String getPayTypeKey() {
        return getValue("PayTypeKey");
    }
    /**
     * This reads "PayTypeKeyValue", while setPayType writes "PayType", so a value set with
     * setPayType does not come back through this getter.
     */
    public String getPayTypeValue() {
        return getValue("PayTypeKeyValue");
    }
    public String getProductID() {
        return getValue("ProductID");
    }
    public String getProductNum() {
        return getValue("ProductNum");
    }

    public String getStartTime() {
        return getValue("StartTime");
    }
    public String getTID() {
        return getValue("TID");
    }
    /**
     * Reads the "Value" column, not a column named Type.
     */
    public String getType() {
        return getValue("Value");
    }

    //--------------------setProperty Begin-----------------------------------------------------
    public void setAccountID(String accountID) {
        // AccountID, GPSAddress, IsCompleted, IsDelete, LAT, LNG, LastOpDateTime, PayID, PayType
        // and PersonID can only be written here; no getter reads them back.
        setValue("AccountID", accountID);
    }
    public void setCashTypeKey(String cashTypeKey) {
        setValue("CashTypeKey", cashTypeKey);
    }
    public void setCustomerID(String customerID) {
        setValue("CustomerID", customerID);
    }
    public void setEndTime(String endTime) {
        setValue("EndTime", endTime);
    }
    public void setGPSAddress(String gPSAddress) {
        setValue("GPSAddress", gPSAddress);
    }
    public void setIsCompleted(String isCompleted) {
        setValue("IsCompleted", isCompleted);
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }
    /**
     * Coordinates are stored as plain strings, with no parsing or range check.
     */
    public void setLAT(String lAT) {
        setValue("LAT", lAT);
    }
    public void setLNG(String lNG) {
        setValue("LNG", lNG);
    }
    public void setLastOpDateTime(String lastOpDateTime) {
        setValue("LastOpDateTime", lastOpDateTime);
    }
    public void setLastPayStatus(String lastPayStatus) {
        setValue("LastPayStatus", lastPayStatus);
    }
    public void setPayID(String payID) {
        setValue("PayID", payID);
    }
    public void setPayName(String payName) {
        setValue("PayName", payName);
    }
    /**
     * Stored as text with no numeric check; getPayNumByTrue reads a separate column that this
     * setter does not touch.
     */
    public void setPayNum(String payNum) {
        setValue("PayNum", payNum);
    }
    public void setPayType(String payType) {
        setValue("PayType", payType);
    }

    public void setPersonID(String personID) {
        setValue("PersonID", personID);
    }
    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }
    public void setProductNum(String productNum) {
        setValue("ProductNum", productNum);
    }
    public void setStartTime(String startTime) {
        setValue("StartTime", startTime);
    }
    /**
     * TID is stored exactly as given, with no check for empty or duplicate values.
     */
    public void setTID(String tID) {
        setValue("TID", tID);
    }
}
