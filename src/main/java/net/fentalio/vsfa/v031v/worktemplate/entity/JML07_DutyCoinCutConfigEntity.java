/*
 * Wraps one row of the JML07_DutyCoinCutConfig table, with every column read and written as a
 * string through the base entity's key/value store. The nested DAO adds a static query that
 * returns the CutRate configured for the duty currently held in VSfaConfig.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * 对应表名：JML07_DutyCoinCutConfig  <br/>
 */
public class JML07_DutyCoinCutConfigEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML07_DutyCoinCutConfig";

    public String getCutRate(){
        return getValueNoNull("CutRate");
    }
    public void setCutRate(String value){
        setValue("CutRate", value);
    }
    public String getDuty(){
        return getValueNoNull("Duty");
    }
    public void setDuty(String value){
        setValue("Duty", value);
    }

    public String getIsDelete(){
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value){
        setValue("IsDelete", value);
    }

    public String getTID(){
        return getValueNoNull("TID");
    }
    public void setTID(String value){
        setValue("TID", value);
    }
    public static class DAO extends BaseEntityDao<JML07_DutyCoinCutConfigEntity> {
        public DAO(Context context) {
            super(context);
        }

        public static String getCutRate(){

            // Matches only rows with IsDelete = 0 whose Duty equals VSfaConfig.getCurrentDutyId().
            // With no ORDER BY, "limit 1" means that if several rows match, which CutRate comes
            // back is not fixed.
            return DBHelper.getStringByArgs(
                    "select CutRate\n" +
                        "from JML07_DutyCoinCutConfig\n" +
                        "where IsDelete = 0\n" +
                        "  and Duty = ?1\n" +
                        "limit 1;",
                    new String[]{VSfaConfig.getCurrentDutyId()});
        }
    }
}
