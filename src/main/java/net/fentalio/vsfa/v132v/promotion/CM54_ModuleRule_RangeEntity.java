/*
 * Reads rows of CM54_ModuleRule_Range through getValueNoNull getters. Its DAO loads the range
 * rules attached to one sales promotion, returning only TID, RuleKey, RuleOpt and RuleValue in Seq
 * order.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class CM54_ModuleRule_RangeEntity extends BaseEntity
{
    public static final String TABLE_NAME = "CM54_ModuleRule_Range";
    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public String getRuleKey() {
        return getValueNoNull("RuleKey");
    }

    public String getRuleOpt() {
        return getValueNoNull("RuleOpt");
    }

    public String getRuleValue() {
        return getValueNoNull("RuleValue");
    }

    public static class DAO extends BaseEntityDao<CM54_ModuleRule_RangeEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Keeps non-deleted rows whose ModuleKey is MS531_SalesPromotion and whose ModuleID is the
         * given promotion TID. Seq is cast to an integer, so "10" sorts after "2" instead of
         * before it as text would.
         */
        public List<CM54_ModuleRule_RangeEntity> getItemsByMs531Tid( String ms531TID)
        {
            return getListByArgs("select TID, RuleKey,RuleOpt,RuleValue\n" +
                            "from CM54_ModuleRule_Range\n" +
                            "where IsDelete = 0\n" +
                            "  and ModuleKey = 'MS531_SalesPromotion'\n" +
                            "  and ModuleID = ?1\n" +
                            "order by CAST(Seq AS INTEGER);"
                    , ms531TID);
        }
    }
}
