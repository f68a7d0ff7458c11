/*
 * Wraps one row of the RS115_DayCoinRules_Ower relation table. A row pairs a DayCoinRulesID with
 * an OwerID and carries IsDelete and TID, all read and written as strings through BaseEntity's
 * value store. The nested DAO passes its Context to BaseEntityDao and adds nothing else.
 */
package net.fentalio.vsfa.v115v.jmlrxsb;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * DayCoin规则与所属者的关系表
 */
public class RS115_DayCoinRules_OwerEntity extends BaseEntity {
    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "RS115_DayCoinRules_Ower";

    /**
     * Together with OwerID, this column forms the pair that the row records.
     */
    public String getDayCoinRulesID() {
        return getValueNoNull("DayCoinRulesID");
    }

    public void setDayCoinRulesID(String value) {
        setValue("DayCoinRulesID", value);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * The column name is spelled OwerID, and the string must keep that spelling to match the
     * table.
     */
    public String getOwerID() {
        return getValueNoNull("OwerID");
    }

    public void setOwerID(String value) {
        setValue("OwerID", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    /**
     * Only the base DAO's methods are available.
     */
    public static class DAO extends BaseEntityDao<RS115_DayCoinRules_OwerEntity> {
        public DAO(Context context) {
            super(context);
        }
    }
}
