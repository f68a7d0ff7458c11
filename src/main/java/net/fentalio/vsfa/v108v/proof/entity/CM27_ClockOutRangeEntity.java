/*
 * Holds rows of CM27_ClockOutRange, each linking a clock-out rule to a range described by
 * RangeType and RangeTID. It also checks whether the logged-in account falls inside any range of a
 * given rule. That check is a static query, so it needs no DAO instance, only the last login
 * entity's person and organization IDs.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class CM27_ClockOutRangeEntity extends BaseEntity {
    public static final String TABLE_NAME = "CM27_ClockOutRange";

    public String getClockOutRuleID() {
        return this.getValueNoNull("ClockOutRuleID");
    }

    public void setClockOutRuleID(String ClockOutRuleID) {
        this.setValue("ClockOutRuleID", ClockOutRuleID);
    }

    public String getIsDelete() {
        return this.getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        this.setValue("IsDelete", IsDelete);
    }

    public String getRangeTID() {
        return this.getValueNoNull("RangeTID");
    }

    public void setRangeTID(String RangeTID) {
        this.setValue("RangeTID", RangeTID);
    }

    public String getRangeType() {
        return this.getValueNoNull("RangeType");
    }

    public void setRangeType(String RangeType) {
        this.setValue("RangeType", RangeType);
    }

    public String getTID() {
        return this.getValueNoNull("TID");
    }

    public void setTID(String TID) {
        this.setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<CM27_ClockOutRangeEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Counts the rule's live range rows that match the account. Type '01' rows match when
         * RangeTID is the login person ID; type '02' rows match when RangeTID is the login
         * organization or any of its ancestors. The recursive CTE starts at the login organization
         * and keeps adding the non-deleted ParentID row, so with the chain C to B to A, a '02' row
         * on A matches a user in C.
         */
        public static boolean isCurrentAccountNeedFaceVerify(String ruleTID) {
            // Arguments bind in order: ?1 the rule TID, ?2 the person ID, ?3 the organization ID.
            // The COUNT text goes through Utils.obj2int, and any count above zero returns true.
            return Utils.obj2int(DBHelper.getStringByArgs("select COUNT(C.TID)\n" +
                            "from CM27_ClockOutRange C\n" +
                            "where C.IsDelete = 0\n" +
                            "  and C.ClockOutRuleID = ?1\n" +
                            "  and (\n" +
                            "        (C.RangeType = '01' and C.RangeTID = ?2)\n" +
                            "        OR\n" +
                            "        (C.RangeType = '02' and C.RangeTID in (\n" +
                            "            with recursive cnt(TID, ParentID, OrgName) as\n" +
                            "                               (\n" +
                            "                                   select TID, ParentID, OrgName\n" +
                            "                                   from MS03_Organization\n" +
                            "                                   where IsDelete = 0 AND TID = ?3\n" +
                            "                                   union all\n" +
                            "                                   select A.TID, A.ParentID, A.OrgName\n" +
                            "                                   from MS03_Organization A\n" +
                            "                                            inner join cnt B\n" +
                            "                                                       on A.IsDelete = 0 AND B.ParentID = A.TID\n" +
                            "                               )\n" +
                            "            select TID\n" +
                            "            from cnt)\n" +
                            "        )\n" +
                            "    );", new String[]{ruleTID, VSfaConfig.getLastLoginEntity().getPersonID(), VSfaConfig.getLastLoginEntity().getOrgID()})) > 0;
        }

    }
}
