/*
 * Exposes read-only fields of a work proof menu entry, such as rule name, rule type, time window,
 * order and count limit, from the BaseEntity key-value store. The nested DAO loads all entries
 * with one parameterless SQL string resource.
 */
package net.fentalio.vsfa.v108v.proof.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class WorkProofMenuEntity extends BaseEntity {

    public WorkProofMenuEntity() {
    }

    public String getStartTime() {
        return getValue("StartTime");
    }


    public String getOrder() {
        return getValue("Order");
    }


    public String getEndTime() {
        return getValue("EndTime");
    }

    public String getTID() {
        return getValue("TID");
    }

    public String getClockOutRuleName() {
        return getValue("ClockOutRuleName");
    }

    public String getRuleTypeKey() {
        return getValue("RuleTypeKey");
    }

    /**
     * LimitCount comes back as a string, so it must be parsed before comparing counts.
     */
    public String getLimitCount() {
        return getValue("LimitCount");
    }

    public String getDefaultOfIsValid() {
        return getValue("DefaultOfIsValid");
    }


    public static class Dao extends BaseEntityDao<WorkProofMenuEntity> {

        public Dao(Context context) {
            super(context);
        }

        public List<WorkProofMenuEntity> getList() {
            return getList(R.string.get_sql_work_proof_menu, new Object[]{});
        }
    }
}
