/*
 * Maps rows of RS46_PersonOrg_Authorize, which link a person to the organizations they are
 * authorized for. The static DAO methods need no instance and both read the current login from
 * VSfaConfig. getAuthorizeOrgIdList returns the authorized organization IDs, and
 * getAllVisibleOrgIdList adds the user's own organization to that list.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class RS46_PersonOrg_AuthorizeEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS46_PersonOrg_Authorize";

    public RS46_PersonOrg_AuthorizeEntity() {
    }

    public String getIsDelete() {return getValueNoNull("IsDelete"); }
    public void setIsDelete(String isDelete) {setValue("IsDelete", isDelete);}
    public String getOrgID() {return getValueNoNull("OrgID"); }
    public void setOrgID(String orgID) {setValue("OrgID", orgID);}
    public String getPersonID() {return getValueNoNull("PersonID"); }
    public void setPersonID(String personID) {setValue("PersonID", personID);}
    public String getPersonTypeKey() {return getValueNoNull("PersonTypeKey"); }
    public void setPersonTypeKey(String personTypeKey) {setValue("PersonTypeKey", personTypeKey);}
    public String getTID() {return getValueNoNull("TID"); }
    public void setTID(String tid) {setValue("TID", tid);}

    //region 【Dao】
    public static class DAO extends BaseEntityDao<RS46_PersonOrg_AuthorizeEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * 获取当前人在业务关系表中授权的机构ID和 登录用户 的所属机构ID
         *
         * @return 机构ID列表
         */
        @NonNull
        public static List<String> getAllVisibleOrgIdList(){
            // Starts from the authorized IDs and appends the login organization only when it is
            // absent. The own organization therefore appears once, at the end unless it was
            // already authorized.
            List<String> orgIdList = getAuthorizeOrgIdList();
            String ownerOrgID = VSfaConfig.getLastLoginEntity().getOrgID();
            if (!orgIdList.contains(ownerOrgID)) {
                orgIdList.add(ownerOrgID);
            }
            return orgIdList;
        }

        /**
         * 获取当前人在业务关系表中授权的机构ID列表
         *
         * @return 机构ID列表
         */
        @NonNull
        public static List<String> getAuthorizeOrgIdList() {
            // The join drops authorizations whose organization is deleted or disabled in
            // MS03_Organization_MAIN_VIEW. Only the current person's non-deleted rows are read.
            final String sql =
                    "select R.OrgID" + "\n" +
                    "from RS46_PersonOrg_Authorize R" + "\n" +
                    "         inner join MS03_Organization_MAIN_VIEW Org" + "\n" +
                    "                    On Org.IsDelete = 0" + "\n" +
                    "                        and Org.IsEnabled = 1" + "\n" +
                    "                        and Org.TID = r.OrgID" + "\n" +
                    "where R.IsDelete = 0" + "\n" +
                    "  and R.PersonID = ?1;";
            final String[] selectionArgs = new String[]{VSfaConfig.getLastLoginEntity().getPersonID()};
            return DBHelper.getStringList(DBHelper.getCursorByArgs(sql, selectionArgs));
        }
    }
    //endregion
}
