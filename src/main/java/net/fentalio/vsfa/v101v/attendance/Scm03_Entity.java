/*
 * Reads key and value rows of a lookup list; getOfficeName and getVacationName each bind the
 * current language code, and PersonalAbsenceActivity builds its leave-type choices from
 * getVacationName.
 */
package net.fentalio.vsfa.v101v.attendance;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class Scm03_Entity extends BaseEntity {

	/**
	 * The "key" column holds the type key, e.g. "01", that the leave form stores as
	 * VacationTypeKey.
	 */
	public String getKey() {
		return getValue("key");
	}

	/**
	 * The "va" column holds the display text shown for that key.
	 */
	public String getValue() {
		return getValue("va");
	}
	
	public static class Dao extends BaseEntityDao<Scm03_Entity> {
		public Dao(Context context) {
			super(context);
		}
		/**
		 * 获取作息类型名称
		 * @return
		 */
		public List<Scm03_Entity> getOfficeName(){
			return this.getList(R.string.getOfficeName,new Object[] { VSfaConfig.getLanguageCode() });
		}
		/**
		 * 获取个人事假对应的数据
		 * @return
		 */
		public List<Scm03_Entity> getVacationName(){
			return this.getList(R.string.getVacationName,new Object[] { VSfaConfig.getLanguageCode() });
		}
	}
	
}
