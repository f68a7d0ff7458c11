/*
 * Holds one photo record of table TS05_BLLPic, tied through FKID and FKTableKey to a row of
 * another table, with its columns kept in BaseEntity's value map. The DAO saves a record under
 * that table name, and CREATOR lets Android rebuild the entity from a Parcel.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS05_BLLPicEntity extends BaseEntity  implements Parcelable
{

	public static final String TABLE_NAME = "TS05_BLLPic";
	
	public String getFKID()
	{
		return getValue("FKID");
	}

	public void setFKID(String FKID)
	{
		setValue("FKID", FKID);
	}

	
	public String getFKTableKey()
	{
		return getValue("FKTableKey");
	}

	public void setFKTableKey(String FKTableKey)
	{
		setValue("FKTableKey", FKTableKey);
	}
	
	public String getIsDelete()
	{
		return getValue("IsDelete");
	}

	public void setIsDelete(String IsDelete)
	{
		setValue("IsDelete", IsDelete);
	}
	
	public String getPhotoDateTime()
	{
		return getValue("PhotoDateTime");
	}

	public void setPhotoDateTime(String PhotoDateTime)
	{
		setValue("PhotoDateTime", PhotoDateTime);
	}
	
	public String getPhotoType()
	{
		return getValue("PhotoType");
	}

	public void setPhotoType(String PhotoType)
	{
		setValue("PhotoType", PhotoType);
	}
	
	public String getPhotocURL()
	{
		return getValue("PhotocURL");
	}

	public void setPhotocURL(String PhotocURL)
	{
		setValue("PhotocURL", PhotocURL);
	}
	
	public String getRemark()
	{
		return getValue("Remark");
	}

	public void setRemark(String Remark)
	{
		setValue("Remark", Remark);
	}
	
	public String getTID()
	{
		return getValue("TID");
	}

	public void setTID(String TID)
	{
		setValue("TID", TID);
	}


	public static class DAO extends BaseEntityDao<TS05_BLLPicEntity>
    {

		public DAO(Context context) {
			super(context);
		}

		/**
		 * Fixes the table name so callers pass only the entity.
		 */
		public void save(TS05_BLLPicEntity entity) {
			save(TS05_BLLPicEntity.TABLE_NAME, entity);
		}
		
	}


	/**
	 * createFromParcel loads a new entity's values through BaseEntity.setValues and casts the
	 * returned object back to this type; newArray just allocates the typed array Android asks for.
	 */
	public static final Creator<TS05_BLLPicEntity> CREATOR = new Creator<TS05_BLLPicEntity>() {
		public TS05_BLLPicEntity createFromParcel(Parcel source) {
			return (TS05_BLLPicEntity) new TS05_BLLPicEntity().setValues(source);
		}

		public TS05_BLLPicEntity[] newArray(int size) {
			return new TS05_BLLPicEntity[size];
		}
	};
    
}
