/*
 * Wraps one downloaded person row as column-value pairs held by BaseEntity, with accessors for its
 * columns and a nested Dao that finds a person by TID and saves into the table named by
 * TABLE_NAME.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

//从服务器下载的用户数据的Entity，相当于二维表中的一行,主要的字段对应到数据库表的相应字段
public class MS02_Person_Entity extends BaseEntity
{
	public static final String TABLE_NAME = "MS02_Person";
	public String getEmail() {
		return getValue("Email");
	}

	public void setEmail(String s) {
		setValue("Email", s);
	}

	public String getF11() {
		return getValue("F11");
	}

	public void setF11(String s) {
		setValue("F11", s);
	}

	public String getHeadImage() {
		return getValueNoNull("HeadImage");
	}

	public void setHeadImage(String s) {
		setValue("HeadImage", s);
	}

	public String getNiceName() {
		return getValue("NiceName");
	}

	public void setNiceName(String s) {
		setValue("NiceName", s);
	}

	/**
	 * PersonName and TID have getters but no setters in this class, and HeadImage is the only
	 * column read with getValueNoNull.
	 */
	public String getPersonName() {
		return getValue("PersonName");
	}
	public String getPhone() {
		return getValue("Phone");
	}


	public void setPhone(String s) {
		setValue("Phone", s);
	}
	public String getTID() {
		return getValue("TID");
	}

	public static class Dao extends BaseEntityDao<MS02_Person_Entity> {

		public Dao(Context context) {
			super(context);
		}
		/**
		 * @return 获取用户数据，没有就返回空
		 * @param personTID UUID
		 */
		public MS02_Person_Entity getPersonEntity(String personTID) {
			List<MS02_Person_Entity>ret = super.getList(R.string.getPersonList,personTID);
			// Returns the first row the getPersonList query gives for the TID, or null when the
			// list is null or empty.
			return ret == null || ret.isEmpty()? null:ret.get(0);
		}

		public void save(MS02_Person_Entity person_entity) {
			super.save(TABLE_NAME,person_entity);
		}

	}
}
