/*
 * Stores one bill photo record as named column values and saves it through a nested DAO that also
 * queues the photo for upload. The DAO writes the row to TS05_BLLPic first, then adds an upload
 * record that points back to that row by its TID and carries its PhotocURL, so both should be set
 * before save is called. The Parcelable creator rebuilds an entity from a parcel through
 * setValues.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.UploadImageInfo;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;

public class BillPicEntity extends BaseEntity implements  Parcelable{

    public static class BillPicEntityDao extends BaseEntityDao<BillPicEntity> {

        public BillPicEntityDao(Context context) {
            super(context);
        }

        /**
         * Runs the SQL resource with value as its single parameter and returns the one scalar it
         * yields; a non-String result would throw ClassCastException at the cast.
         */
        public String getPhoteTypeKey(String value) {
            return (String) DBHelper.getScalar(R.string.sql_get_bill_pic_key, new Object[]{value});
        }
        public String getPicUrlByCodeCategory(String value) {
            return (String) DBHelper.getScalar(R.string.sql_get_bill_pic_url, new Object[]{value});
        }

        /**
         * Saves under the fixed table name, then adds or updates an upload record under a fresh
         * random id with delete flag "0".
         */
        public void save(BillPicEntity entity, String taskId){
            save("TS05_BLLPic", entity);
            UploadImageInfo uploadImageInfo = new UploadImageInfo();
            uploadImageInfo.setId(RandomUtils.getRrandomUUID());
            uploadImageInfo.setTaskID(taskId);
            uploadImageInfo.setCode("TodayVisit_photo");
            uploadImageInfo.setTableName("TS05_BLLPic");
            uploadImageInfo.setPhotoID(entity.getTID());
            uploadImageInfo.setPhotoUrl(entity.getPhotocURL());
            uploadImageInfo.setIsDelete("0");
            new UploadImageInfoDAO(mContext).saveOrUpdate(uploadImageInfo);
        }
    }

    /**
     * Each accessor pair reads or writes the value held under its literal key, here "FKID"; a key
     * spelled differently would address a different value.
     */
    public  String getFKID()
    {
        return getValue("FKID");
    }
    public void setFKID(String value)
    {
        setValue("FKID",value);
    }

    public String getFKTableKey() {
        return getValue("FKTableKey");
    }
    public void setFKTableKey(String value){
        setValue("FKTableKey",value);
    }

    public String getIsDelete()
    {
        return getValue("IsDelete");
    }
    public void setIsDelete(String value)
    {
        setValue("IsDelete",value);
    }

    public String getPhotoDateTime()
    {
        return getValue("PhotoDateTime");
    }
    public void setPhotoDateTime(String value)
    {
        setValue("PhotoDateTime",value);
    }

    public String getPhotoType()
    {
        return getValue("PhotoType");
    }
    public void setPhotoType(String value)
    {
        setValue("PhotoType",value);
    }

    public String getPhotocURL()
    {
        return getValue("PhotocURL");
    }
    public void setPhotocURL(String value)
    {
        setValue("PhotocURL",value);
    }

    public String getRemark()
    {
        return getValue("Remark");
    }
    public void setRemark(String value)
    {
        setValue("Remark",value);
    }

    public String getTID() {
        return getValue("TID");
    }
    public void setTID(String value)
    {
        setValue("TID",value);
    }


    /**
     * Builds an empty entity and lets setValues fill it from the parcel; the cast throws if
     * setValues returns anything other than a BillPicEntity.
     */
    public static final Parcelable.Creator<BillPicEntity> CREATOR = new Parcelable.Creator<BillPicEntity>() {

        @Override
        public BillPicEntity createFromParcel(Parcel source) {
            return (BillPicEntity) new BillPicEntity().setValues(source);
        }

        @Override
        public BillPicEntity[] newArray(int size) {
            return new BillPicEntity[size];
        }

    };
}
