/*
 * Wraps one row of the MS281_DayCoinRules table. Its getters and setters read and write the OrgID,
 * RuleType, RulesName, StartDate, IsDelete and TID columns through BaseEntity's value store. The
 * nested DAO only passes its Context to BaseEntityDao, so all loading and saving comes from that
 * base class.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * DayCoin规则表
 */
public class MS281_DayCoinRulesEntity extends BaseEntity {
    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "MS281_DayCoinRules";

    /**
     * Values come back as strings; getValueNoNull is used for every column.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getOrgID() {
        return getValueNoNull("OrgID");
    }

    public void setOrgID(String value) {
        setValue("OrgID", value);
    }

    public String getRuleType() {
        return getValueNoNull("RuleType");
    }

    public void setRuleType(String value) {
        setValue("RuleType", value);
    }

    public String getRulesName() {
        return getValueNoNull("RulesName");
    }

    public void setRulesName(String value) {
        setValue("RulesName", value);
    }

    /**
     * StartDate stays as raw text, and callers must parse it themselves.
     */
    public String getStartDate() {
        return getValueNoNull("StartDate");
    }

    public void setStartDate(String value) {
        setValue("StartDate", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * Adds no queries of its own; only the base DAO's methods are available.
     */
    public static class DAO extends BaseEntityDao<MS281_DayCoinRulesEntity> {
        public DAO(Context context) {
            super(context);
        }
    }
}
