/*
 * Maps rows of the TS152_IdeaFeePic table onto an entity whose columns are held as strings in
 * BaseEntity. Each row is a photo tied to an idea fee record through IdeaFeeID and carries a photo
 * type, an uploaded URL and a sort position. Every getter and setter goes through getValueNoNull
 * or setValue with the matching column constant, and the nested DAO writes an entity to this
 * table.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

//创意费用图片(TS152_IdeaFeePic)
public class TS152_IdeaFeePicEntity extends BaseEntity {
	public static final String TABLE_NAME = "TS152_IdeaFeePic";
	/* 创意费用ID */ private static final String COL_IdeaFeeID = "IdeaFeeID";
	/* 是否删除 */ private static final String COL_IsDelete = "IsDelete";
	/* 照片类型 */ private static final String COL_PhotoType = "PhotoType";
	/* 上传后获得的URL */ private static final String COL_PhotoURL = "PhotoURL";
	/* 排序 */ private static final String COL_Sequence = "Sequence";
	/* TID */ private static final String COL_TID = "TID";

	public String getIdeaFeeID(){
		return getValueNoNull(COL_IdeaFeeID);
	}
	public void setIdeaFeeID(String value){
		setValue(COL_IdeaFeeID, value);
	}
	public String getIsDelete(){
		return getValueNoNull(COL_IsDelete);
	}
	public void setIsDelete(String value){
		setValue(COL_IsDelete, value);
	}
	public String getPhotoType(){
		return getValueNoNull(COL_PhotoType);
	}
	public void setPhotoType(String value){
		setValue(COL_PhotoType, value);
	}
	public String getPhotoURL(){
		return getValueNoNull(COL_PhotoURL);
	}
	public void setPhotoURL(String value){
		setValue(COL_PhotoURL, value);
	}
	public String getSequence(){
		return getValueNoNull(COL_Sequence);
	}
	public void setSequence(String value){
		setValue(COL_Sequence, value);
	}
	public String getTID(){
		return getValueNoNull(COL_TID);
	}
	public void setTID(String value){
		setValue(COL_TID, value);
	}

	public static class DAO extends BaseEntityDao<TS152_IdeaFeePicEntity> {
		public DAO(Context context) {
			super(context);
		}
		/**
		 * Fixes the target table to TABLE_NAME, so callers pass only the entity; how the row is
		 * stored is decided by BaseEntityDao.save.
		 */
		public void save(TS152_IdeaFeePicEntity entity){
			super.save(TABLE_NAME, entity);
		}
	}
}
