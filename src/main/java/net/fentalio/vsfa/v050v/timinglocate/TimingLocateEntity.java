/*
 * Holds one automatically collected location sample as named string fields over the framework's
 * base entity. It saves the sample to the table that the config class also queries for the newest
 * collection time.
 */
package net.fentalio.vsfa.v050v.timinglocate;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TimingLocateEntity extends BaseEntity {
    /**
     * isStartTime orders this table by CollectDateTime to find the last sample and parses that
     * value as a database date-time, so values written here must fit that form.
     */
    public static final String TABLE_NAME = "MS41_GPSAutoCollect";
    public String getAccountID() {
        return  getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        this.setValue("AccountID", accountID);
    }

    public String getAccuracy() {
        return  getValueNoNull("Accuracy");
    }

    public void setAccuracy(String accuracy) {
        this.setValue("Accuracy", accuracy);
    }

    public String getAddress() {
        return  getValueNoNull("Address");
    }

    public void setAddress(String address) {
        this.setValue("Address", address);
    }

    public String getCollectDateTime() {
        // Read back by the config class as the time of the last sample; the next run is computed
        // from it.
        return getValueNoNull("CollectDateTime");
    }

    public void setCollectDateTime(String collectDateTime) {
        this.setValue("CollectDateTime", collectDateTime);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        this.setValue("IsDelete", isDelete);
    }

    public String getLAT() {
        return getValueNoNull("LAT");
    }

    public void setLAT(String LAT) {
        this.setValue("LAT", LAT);
    }

    public String getLNG() {
        return getValueNoNull("LNG");
    }

    public void  setLNG(String LNG) {
        this.setValue("LNG", LNG);
    }

    public String getPhoneModel() {
        return getValueNoNull("PhoneModel");
    }

    public void setPhoneModel(String phoneModel) {
        this.setValue("PhoneModel", phoneModel);
    }

    public String getPrecision() {
        return getValueNoNull("Precision");
    }

    public void setPrecision(String precision) {
        this.setValue("Precision", precision);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        this.setValue("TID", TID);
    }

    /**
     * Dao bound to a Context; save always targets TABLE_NAME, so callers need not pass the table.
     */
    public static class Dao extends BaseEntityDao<TimingLocateEntity> {

        public Dao(Context context) {
            super(context);
        }

        public void save(TimingLocateEntity entity) {
            super.save(TABLE_NAME,entity);
        }
    }
}
