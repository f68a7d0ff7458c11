/*
 * Wraps one customer photo row as a key-value entity whose getters and setters read and write
 * named columns (CustomerID, Sequence, PhotoURL, IsDelete, TID) through the base entity store, and
 * lets it pass between Android components as a Parcelable. The nested data-access class loads one
 * customer's photos with a query stored as a string resource. It writes entities into the
 * TS25_CustomerPic table, and both of its write methods go through the same base save call and
 * return that call's string result.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class CustomerPicEntity extends BaseEntity implements Parcelable {
    //CustomerID,Sequence,PhotoURL,IsDelete
    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String CustomerID) {
        setValue("CustomerID", CustomerID);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getPhotoURL() {
        return getValue("PhotoURL");
    }

    public void setPhotoURL(String PhotoURL) {
        setValue("PhotoURL", PhotoURL);
    }

    public String getSequence() {
        return getValue("Sequence");
    }

    public void setSequence(String Sequence) {
        setValue("Sequence", Sequence);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Unparcelling creates an empty entity and lets the base class's setValues fill it from the
     * parcel; the result is cast back, so setValues must return an object of this class.
     */
    public static final Creator<CustomerPicEntity> CREATOR = new Creator<CustomerPicEntity>() {
        @Override
        public CustomerPicEntity createFromParcel(Parcel source) {
            return (CustomerPicEntity)new CustomerPicEntity().setValues(source);
        }

        @Override
        public CustomerPicEntity[] newArray(int size) {
            return new CustomerPicEntity[size];
        }
    };

    public static class CustomerPicEntityDao extends BaseEntityDao<CustomerPicEntity> {
        public static final String TABLE_NAME = "TS25_CustomerPic";

        public CustomerPicEntityDao(Context context) {
            super(context);
        }

        /**
         * The customer ID fills the argument of the query held in the sql_get_customer_pics string
         * resource.
         */
        public List<CustomerPicEntity> getCustomerPhotosByID(String customerID) {
            return getList(R.string.sql_get_customer_pics,customerID);
        }

        /**
         * Only the entity itself reaches the save call; the other two arguments do not affect what
         * is written.
         */
        public String saveCustomerPic(CustomerPicEntity ent,String customerID,String support_customerPhotosCount) {

            return save(TABLE_NAME, ent);

        }
        /**
         * No separate update or delete statement is issued here: whatever values were set on the
         * entity beforehand, IsDelete included, are written by the same save used for a new
         * picture.
         */
        public String updateOrDeleteById(CustomerPicEntity mCustomerPicEntity) {
            return save(TABLE_NAME, mCustomerPicEntity);
        }
    }
}
