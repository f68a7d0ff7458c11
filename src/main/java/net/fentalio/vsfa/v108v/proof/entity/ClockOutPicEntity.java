/*
 * Holds one clock-out photo row, reading and writing its columns through the key-value store of
 * BaseEntity. It rebuilds entities from a Parcel by passing the Parcel to setValues. The nested
 * DAO loads the photos for one ID through a SQL string resource and writes lists into the
 * TS51_ClockOutPic table.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.R;

public class ClockOutPicEntity extends BaseEntity implements Parcelable {

    public static final Creator<ClockOutPicEntity> CREATOR = new Creator<ClockOutPicEntity>() {
        @Override
        public ClockOutPicEntity createFromParcel(Parcel source) {
            // Builds an empty entity and casts the result of setValues back to ClockOutPicEntity.
            return (ClockOutPicEntity) new ClockOutPicEntity().setValues(source);
        }

        @Override
        public ClockOutPicEntity[] newArray(int size) {
            return new ClockOutPicEntity[size];
        }
    };

    public String getPhotoURL() {
        // The getter and setter share the key "PhotocURL"; changing one without the other breaks
        // the round trip.
        return getValue("PhotocURL");
    }

    public void setPhotoURL(String s) {
        setValue("PhotocURL", s);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String s) {
        setValue("TID", s);
    }

    public void setClockOutID(String s) {
        setValue("ClockOutID", s);
    }

    public void setIsDelete(String s) {
        setValue("IsDelete", s);
    }

    public void setPhotoDateTime(String s) {
        setValue("PhotoDateTime", s);
    }

    public static class ClockOutPicDao extends BaseEntityDao<ClockOutPicEntity> {

        public static final String table_name = "TS51_ClockOutPic";

        public ClockOutPicDao(Context context) {
            super(context);
        }

        public List<ClockOutPicEntity> getClockOutPhotosByID(String id) {
            // The ID is the only bound argument of the query.
            return this.getList(R.string.sql_get_clockout_pics, new Object[]{id});
        }

        /**
         * Any exception is logged as a warning and rethrown unchecked, so callers see that the save
         * failed.
         */
        public void save(List<ClockOutPicEntity> entities) {
            try {
                // Delegates to the base save with this class's table name.
                save(table_name, entities);
            } catch (Exception e) {
                LogEx.w("保存举证图片异常", e);
                throw new RuntimeException(e);
            }
        }
    }


}
