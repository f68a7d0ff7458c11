/*
 * Holds one promotion's rule configuration as a row entity. Every accessor reads or writes a named
 * column of the TS330_SalesPromotion_RuleConfig table through the inherited value store, and all
 * values, including the IsDelete flag, are passed as strings. The nested DAO gives database access
 * for this entity type.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS330_SalesPromotion_RuleConfigEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS330_SalesPromotion_RuleConfig";

    /**促销活动ID*/
    public String getSalesPromotionID() {
        return getValueNoNull("SalesPromotionID");
    }
    public void setSalesPromotionID(String SalesPromotionID) {
        setValue("SalesPromotionID", SalesPromotionID);
    }

    /**活动规则配置*/
    public String getRuleConfig() {
        return getValueNoNull("RuleConfig");
    }
    public void setRuleConfig(String RuleConfig) {
        setValue("RuleConfig", RuleConfig);
    }

    /**是否删除*/
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    /**主键*/
    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String tid) {
        setValue("TID", tid);
    }

    /**
     * Adds only a constructor. Table lookup and queries come entirely from BaseEntityDao, whereas
     * the TS331 and TS345 DAOs override getTableName.
     */
    public static class DAO extends BaseEntityDao<TS330_SalesPromotion_RuleConfigEntity> {
        public DAO(Context context) {
            super(context);
        }
    }
}
