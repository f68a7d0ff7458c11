/*
 * Holds role rows with getters and setters keyed by column name through the field map. The DAO
 * loads the roles of one type using the SQL stored in the R.string.sql_get_roles resource.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class MS04_RoleEntity extends BaseEntity {

	public String getIsDelete() {
		return getValue("IsDelete");
	}

	public void setIsDelete(String value) {
		setValue("IsDelete", value);
	}

	public String getIsEnabled() {
		return getValue("IsEnabled");
	}

	public void setIsEnabled(String value) {
		setValue("IsEnabled", value);
	}

	public String getIsSystem() {
		return getValue("IsSystem");
	}

	public void setIsSystem(String value) {
		setValue("IsSystem", value);
	}

	public String getRoleName() {
		return getValue("RoleName");
	}

	public void setRoleName(String value) {
		setValue("RoleName", value);
	}

	@Deprecated
	public String getRoleTypeKey() {
		return getValue("RoleTypeKey");
	}

	public void setRoleTypeKey(String value) {
		setValue("RoleTypeKey", value);
	}

	public String getTID() {
		return getValue("TID");
	}

	public void setTID(String value) {
		setValue("TID", value);
	}

	public static class DAO extends BaseEntityDao<MS04_RoleEntity> {
		public DAO(Context context) {
			super(context);
		}

        /**
         * @return 角色对象列表
         */
		@NonNull
		public List<MS04_RoleEntity> getRoleList(String roleType) {
				// roleType is bound as the only argument of the resource-stored query, and the
				// base class turns the rows into entities.
				return super.getList(R.string.sql_get_roles,roleType);
		}
	}
}
