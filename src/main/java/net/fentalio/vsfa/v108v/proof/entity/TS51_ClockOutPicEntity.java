/*
 * Keeps one clock-out photo row of table TS51_ClockOutPic as a BaseEntity whose fields are stored
 * by column key through getValue and setValue, and lets it travel between components as a
 * Parcelable. The nested DAO loads all photos of one clock-out through a SQL string resource and
 * saves lists of rows into the same table. A failed save is turned into an unchecked exception.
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

public class TS51_ClockOutPicEntity extends BaseEntity implements Parcelable {
    public static final String TABLE_NAME = "TS51_ClockOutPic";

    public static final Creator<TS51_ClockOutPicEntity> CREATOR = new Creator<TS51_ClockOutPicEntity>() {
        @Override
        public TS51_ClockOutPicEntity createFromParcel(Parcel in) {
            // Rebuilds the entity by reading the parcel's values into a fresh instance. The cast
            // is needed because setValues is not declared to return this subclass.
            return ((TS51_ClockOutPicEntity) new TS51_ClockOutPicEntity().setValues(in));
        }

        @Override
        public TS51_ClockOutPicEntity[] newArray(int size) {
            return new TS51_ClockOutPicEntity[size];
        }
    };
    public String getPhotoURL() {
        // The value is kept under the key "PhotocURL", which both this getter and setPhotoURL use.
        return getValue("PhotocURL");
    }
    public void setPhotoURL(String sign_pic_children_id) {
        setValue("PhotocURL", sign_pic_children_id);
    }
    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public void setClockOutID(String clockOutID) {
        setValue("ClockOutID", clockOutID);
    }

    public void setIsDelete(String isDelete) { setValue("IsDelete", isDelete); }

    public void setPhotoDateTime(String photoDateTime) { setValue("PhotoDateTime", photoDateTime); }

    public static class ClockOutPicDao extends BaseEntityDao<TS51_ClockOutPicEntity> {

        public ClockOutPicDao(Context context) {
            super(context);
        }

        public List<TS51_ClockOutPicEntity> getClockOutPhotosByID(String ClockOutID) {
            // Runs the query in resource sql_get_clockout_pics with the clock-out id as its one
            // argument and maps each returned row to an entity.
            return getList(R.string.sql_get_clockout_pics, ClockOutID);
        }

        public void save(List<TS51_ClockOutPicEntity> TS51_ClockOutPic) {
            try {
                // Any failure is logged as a warning and passed on, so the caller can tell
                // whether the rows were stored.
                save(TABLE_NAME, TS51_ClockOutPic);
            } catch (Exception ex) {
                LogEx.w("保存举证图片异常", ex);
                throw new RuntimeException(ex);
            }
        }
    }
}
