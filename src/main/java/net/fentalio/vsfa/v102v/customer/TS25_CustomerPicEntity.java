/*
 * Wraps rows of the customer photo table, with field values kept in BaseEntity under their column
 * names. Parcelable support lets an instance be rebuilt from a Parcel through CREATOR. The nested
 * DAO loads one customer's photos with a SQL string resource and saves entities into the table.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * 客户图片信息
 */
public class TS25_CustomerPicEntity extends BaseEntity implements Parcelable {
    public static final String TABLE_NAME = "TS25_CustomerPic";

    public TS25_CustomerPicEntity() {
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPhotoURL() {
        return getValue("PhotoURL");
    }

    public void setPhotoURL(String value) {
        setValue("PhotoURL", value);
    }

    public String getSequence() {
        return getValue("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public void setAiStatus(String value) {
        setValue("AiStatus", value);
    }

    public void setRemark(String value) {
        setValue("Remark", value);
    }

    /**
     * Rebuilds an entity from a Parcel by filling a fresh instance with
     * BaseEntity.setValues(Parcel). The cast narrows setValues's declared return type back to this
     * class.
     */
    public static final Parcelable.Creator<TS25_CustomerPicEntity> CREATOR = new Parcelable.Creator<TS25_CustomerPicEntity>() {
        @Override
        public TS25_CustomerPicEntity createFromParcel(Parcel in) {
            return (TS25_CustomerPicEntity) new TS25_CustomerPicEntity().setValues(in);
        }

        @Override
        public TS25_CustomerPicEntity[] newArray(int size) {
            return new TS25_CustomerPicEntity[size];
        }
    };

    public static class CustomerPicEntityDao extends BaseEntityDao<TS25_CustomerPicEntity>{

        public CustomerPicEntityDao(Context context) {
            super(context);
        }

        public List<TS25_CustomerPicEntity> getCustomerPhotosByID(String customerID) {
            // customerID is the only bind argument to the sql_get_customer_pics resource, so which
            // rows come back, such as whether deleted ones are included, is decided by that SQL.
            return getList(R.string.sql_get_customer_pics, new Object[]{customerID});
        }

        public void save(TS25_CustomerPicEntity entity) {
            // Passes this table's name to the inherited save overload.
            save(TABLE_NAME, entity);
        }
    }
}
