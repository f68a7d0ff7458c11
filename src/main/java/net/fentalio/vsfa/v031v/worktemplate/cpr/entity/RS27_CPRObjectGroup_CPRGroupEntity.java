/*
 * Maps RS27_CPRObjectGroup_CPRGroup rows onto a BaseEntity; each row pairs an item group ID with a
 * group ID and carries a sequence and a group name. The DAO fetches rows by RS27 id or by set id
 * through resource SQL, binding each id as the single String argument. Getters go through
 * getValueNoNull, and Sequence is held as a string.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class RS27_CPRObjectGroup_CPRGroupEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS27_CPRObjectGroup_CPRGroup";
    public static class DAO extends BaseEntityDao<RS27_CPRObjectGroup_CPRGroupEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the first row the query yields, or null when the list is null or empty. Any
         * further matches are dropped, so which row wins depends on the SQL's order.
         */
        public RS27_CPRObjectGroup_CPRGroupEntity getByRs27Id(String rs27Id){
            List<RS27_CPRObjectGroup_CPRGroupEntity> result = getListByArgs(R.string.sql_get_cpr_info_by_rs27_id, new String[]{rs27Id});
            if (result == null || result.size() == 0)
            {
                return null;
            } else
            {
                return result.get(0);
            }
        }

        /**
         * Passes the list through unchecked, so callers must handle the null and empty results
         * that getByRs27Id guards against.
         */
        public List<RS27_CPRObjectGroup_CPRGroupEntity> getByCprSetId(String setId){
            return getListByArgs(R.string.sql_get_cpr_info_by_cpr_set_id, new String[]{setId});
        }
    }
    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public void setTID(String TID)
    {
        setValue("TID",TID);
    }
    /**
     * 陈列项目组ID
     */
    public String getCPRObjectGroupID()
    {
        return getValueNoNull("CPRObjectGroupID");
    }

    /**
     * 陈列组ID
     */
    public String getCPRGroupID()
    {
        return getValueNoNull("CPRGroupID");
    }

    /**
     * 排序
     */
    public String getSequence()
    {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence)
    {
        setValue("Sequence",sequence);
    }

    public String getGroupName()
    {
        return getValueNoNull("GroupName");
    }
    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete)
    {
        setValue("IsDelete",IsDelete);
    }
}
