/*
 * Reads rows of RS27_CPRObjectGroup_CPRGroup and exposes the group ids, group name, sequence,
 * delete flag and TID as name-keyed column values. The DAO looks rows up in two ways: by a CPR set
 * id, returning the whole list, or by an RS27 id, returning the first row or null.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class RS27_CPRObjectGroup_CPRGroupEntity extends BaseEntity {

    public static final String TABLE_NAME = "RS27_CPRObjectGroup_CPRGroup";

    public String getCPRGroupID() {
        return getValueNoNull("CPRGroupID");
    }

    public String getCPRObjectGroupID() {
        return getValueNoNull("CPRObjectGroupID");
    }

    public String getGroupName() {
        return getValueNoNull("GroupName");
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String mIsDelete) {
        setValue("IsDelete", mIsDelete);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String mTID) {
        setValue("TID", mTID);
    }

    public static class DAO extends BaseEntityDao<RS27_CPRObjectGroup_CPRGroupEntity> {

        public DAO(Context context) {
            super(context);
        }

        public List<RS27_CPRObjectGroup_CPRGroupEntity> getByCprSetId(String CPRID) {
            // Returns the list exactly as the base query yields it; the row order is decided by
            // sql_get_cpr_info_by_cpr_set_id.
            return super.getListByArgs(R.string.sql_get_cpr_info_by_cpr_set_id, new String[]{CPRID});
        }

        public RS27_CPRObjectGroup_CPRGroupEntity getByRs27Id(String RS27_ID) {
            List<RS27_CPRObjectGroup_CPRGroupEntity> detail = super.getListByArgs(R.string.sql_get_cpr_info_by_rs27_id, new String[]{RS27_ID});
            // Handles both a null list and an empty one by returning null, so callers need only a
            // single null check.
            if (detail == null || detail.isEmpty()) {
                return null;
            }
            return detail.get(0);
        }
    }
}
