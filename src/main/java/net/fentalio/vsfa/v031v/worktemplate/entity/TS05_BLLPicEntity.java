/*
 * Represents one row of TS05_BLLPic, with its photo columns read and written by name, and lets it
 * travel in a Parcel. AiStatus lists the AI status codes for source-level checks. The DAO writes
 * to the fixed table, and CREATOR rebuilds an entity from a Parcel.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS05_BLLPicEntity extends BaseEntity implements Parcelable {
    public static final String TABLE_NAME = "TS05_BLLPic";

    /**
     * With SOURCE retention the annotation exists only for source checks such as lint; at runtime
     * the codes are plain strings and nothing rejects other values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            AiStatus.Status_01_OK,
            AiStatus.Status_02_ERROR,
            AiStatus.Status_03_FAKE,
            AiStatus.Status_04_NOT_MATCH,
            AiStatus.Status_05_OK,
    })
    public @interface AiStatus{
        // The codes are the two-digit strings "01" to "05"; two of them, "01" and "05", have OK in
        // their name and are still distinct values.
        String Status_01_OK = "01";
        String Status_02_ERROR = "02";
        String Status_03_FAKE = "03";

        String Status_04_NOT_MATCH = "04";
        String Status_05_OK = "05";
    }

    public String getFKID() {
        return getValue("FKID");
    }

    public void setFKID(String str) {
        setValue("FKID", str);
    }

    public String getFKTableKey() {
        return getValue("FKTableKey");
    }

    public void setFKTableKey(String str) {
        setValue("FKTableKey", str);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getPhotoDateTime() {
        return getValue("PhotoDateTime");
    }

    public void setPhotoDateTime(String str) {
        setValue("PhotoDateTime", str);
    }

    public String getPhotoType() {
        return getValue("PhotoType");
    }

    public void setPhotoType(String str) {
        setValue("PhotoType", str);
    }

    public String getPhotocURL() {
        return getValue("PhotocURL");
    }

    public void setPhotocURL(String str) {
        setValue("PhotocURL", str);
    }

    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String str) {
        setValue("Remark", str);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    /**
     * AiStatus has only a setter in this class; the value is stored under the column name
     * AiStatus.
     */
    public void setAiStatus(String str){
        setValue("AiStatus", str);
    }

    public static class DAO extends BaseEntityDao<TS05_BLLPicEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Overload that fixes the table name to TABLE_NAME, so callers pass only the entity.
         */
        public void save(TS05_BLLPicEntity baseEntity) {
            this.save(TABLE_NAME, baseEntity);
        }
    }

    /**
     * Fills a new entity from the Parcel through setValues and casts the result back, so writing
     * and reading must follow the same BaseEntity parcel layout.
     */
    public static final Parcelable.Creator<TS05_BLLPicEntity> CREATOR = new Parcelable.Creator<TS05_BLLPicEntity>() {
        public TS05_BLLPicEntity createFromParcel(Parcel in) {
            return (TS05_BLLPicEntity) new TS05_BLLPicEntity().setValues(in);
        }

        public TS05_BLLPicEntity[] newArray(int size) {
            return new TS05_BLLPicEntity[size];
        }
    };
}
