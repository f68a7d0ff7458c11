/*
 * Maps rows of the MS344_IdeaFeeAttr table onto an entity whose columns are held as strings in
 * BaseEntity and reached through paired getters and setters, with every getter reading through
 * getValueNoNull. The nested DAO adds a static lookup that turns the rows for one attribute code
 * into key/value entities, so callers can list them without building a DAO or an entity.
 */
package net.fentalio.vsfa.v124v.chuangyiduitou;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;

//创意费用属性维护(MS344_IdeaFeeAttr)
public class MS344_IdeaFeeAttrEntity extends BaseEntity {
	public static final String TABLE_NAME = "MS344_IdeaFeeAttr";
	/* 属性类型 */ private static final String COL_AttrCode = "AttrCode";
	/* 属性分值 */ private static final String COL_AttrScore = "AttrScore";
	/* 属性名称 */ private static final String COL_AttrText = "AttrText";
	/* 是否删除 */ private static final String COL_IsDelete = "IsDelete";
	/* TID */ private static final String COL_TID = "TID";

	public String getAttrCode(){
		return getValueNoNull(COL_AttrCode);
	}
	public void setAttrCode(String value){
		setValue(COL_AttrCode, value);
	}
	public String getAttrScore(){
		return getValueNoNull(COL_AttrScore);
	}
	public void setAttrScore(String value){
		setValue(COL_AttrScore, value);
	}
	public String getAttrText(){
		return getValueNoNull(COL_AttrText);
	}
	public void setAttrText(String value){
		setValue(COL_AttrText, value);
	}
	public String getIsDelete(){
		return getValueNoNull(COL_IsDelete);
	}
	public void setIsDelete(String value){
		setValue(COL_IsDelete, value);
	}
	public String getTID(){
		return getValueNoNull(COL_TID);
	}
	public void setTID(String value){
		setValue(COL_TID, value);
	}

	public static class DAO extends BaseEntityDao<MS344_IdeaFeeAttrEntity> {
		public DAO(Context context) {
			super(context);
		}

		/**
		 * Keeps only rows whose IsDelete is 0 and whose AttrCode matches. The text column is
		 * selected first and the score second. The code is bound to the ?1 parameter through the
		 * argument array, not spliced into the SQL text. The method is static, so it needs no
		 * Context.
		 */
		public static List<KeyValueEntity> getListByCode(@NonNull String attrCode) {
			final String sql =
					"select " + MS344_IdeaFeeAttrEntity.COL_AttrText + ", " + MS344_IdeaFeeAttrEntity.COL_AttrScore + "\n" +
							"from " + MS344_IdeaFeeAttrEntity.TABLE_NAME + "\n" +
							"where " + MS344_IdeaFeeAttrEntity.COL_IsDelete + " = 0\n" +
							"  and " + MS344_IdeaFeeAttrEntity.COL_AttrCode + " = ?1;";
			return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(sql, new String[]{attrCode}));
		}

	}
}
