/*
 * Holds one photo attached to a business record, such as a check-in, as named column values, and
 * can travel between components as a Parcelable. FKID and FKTableKey link the photo to its owner;
 * SignInActivity sets them to the attendance tid and "01". The Dao reads photos by that FK id. It
 * saves each photo into TS05_BLLPic under a newly generated TID with IsDelete "0".
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.R;

/**
 * 说明：签到图片
 */
public class SignInPhotoEntity extends BaseEntity implements Parcelable {

    // 拜访表或者巡店表TID
    public String getFKID() {
        return getValue("FKID");
    }

    public void setFKID(String fKID) {
        setValue("FKID", fKID);
    }


    // 关联表
    public String getFKTableKey() {
        return getValue("FKTableKey");
    }

    public void setFKTableKey(String fKTableKey) {
        setValue("FKTableKey", fKTableKey);
    }


    // 是否删除状态(0未删除,1已删除)
    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }


    // 图片拍摄时间
    public String getPhotoDateTime() {
        return getValue("PhotoDateTime");
    }

    public void setPhotoDateTime(String photoDateTime) {
        setValue("PhotoDateTime", photoDateTime);
    }


    // 图片上传类型
    public String getPhotoType() {
        return getValue("PhotoType");
    }

    public void setPhotoType(String photoType) {
        setValue("PhotoType", photoType);
    }


    // 图片路径
    public String getPhotocURL() {
        return getValue("PhotocURL");
    }

    public void setPhotocURL(String photocURL) {
        setValue("PhotocURL", photocURL);
    }


    // 备注
    public String getRemark() {
        return getValue("Remark");
    }

    public void setRemark(String remark) {
        setValue("Remark", remark);
    }


    // 唯一编码
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    public static class Dao extends BaseEntityDao<SignInPhotoEntity> {

        public Dao(Context context) {
            super(context);
        }

        /**
         * Uses the getPhotoesByFKId query resource with the owning record's TID as its parameter.
         */
        public List<SignInPhotoEntity> getLastSignPhoto(String id) {
            return getList(R.string.getPhotoesByFKId, id);
        }

        /**
         * Overwrites any TID already set, so callers must read getTID after this call to learn the
         * saved key. SignInActivity does this when it queues the upload.
         */
        public String saveSignInPhoto(SignInPhotoEntity newEntity){
            newEntity.setValue("TID", RandomUtils.getRrandomUUID());
            newEntity.setValue("IsDelete", "0");
            return save("TS05_BLLPic", newEntity);
        }
    }

	/**
	 * Rebuilds a photo by loading the parcel's contents into a new instance through the base
	 * class's setValues.
	 */
	public static final Creator<SignInPhotoEntity> CREATOR = new Creator<SignInPhotoEntity>() {
        @Override
        public SignInPhotoEntity createFromParcel(Parcel source) {
            return (SignInPhotoEntity) (new SignInPhotoEntity()).setValues(source);
		}
		
		@Override
        public SignInPhotoEntity[] newArray(int size) {
            return new SignInPhotoEntity[size];
		}
    };
}
