/*
 * Maps a TS178_DataChangeHistoryDetail row onto a string-valued BaseEntity. The row holds an
 * OriginalValue and a NewValue together with BizChangeID, TableName and TablelID columns, and a
 * BaseEntityDao2 subclass binds the entity type to that table.
 */
package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

public class TS178_DataChangeHistoryDetailEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao2<TS178_DataChangeHistoryDetailEntity>
    {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns the constant, which is unrelated to the entity's own getTableName below.
         */
        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
    public static final String TABLE_NAME = "TS178_DataChangeHistoryDetail";
    public TS178_DataChangeHistoryDetailEntity() {
    }
    /**
     * Accessors read through getValueNoNull and write through setValue under a key equal to their
     * suffix, including TablelID as it is spelled.
     */
    public String getBizChangeID() {
        return getValueNoNull("BizChangeID");
    }

    public void setBizChangeID(String BizChangeID) {
        setValue("BizChangeID", BizChangeID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getNewValue() {
        return getValueNoNull("NewValue");
    }

    public void setNewValue(String NewValue) {
        setValue("NewValue", NewValue);
    }

    public String getOriginalValue() {
        return getValueNoNull("OriginalValue");
    }

    public void setOriginalValue(String OriginalValue) {
        setValue("OriginalValue", OriginalValue);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Reads the TableName column stored in the row, not this class's TABLE_NAME; the DAO's method
     * of the same name returns the constant instead.
     */
    public String getTableName() {
        return getValueNoNull("TableName");
    }

    public void setTableName(String TableName) {
        setValue("TableName", TableName);
    }

    public String getTablelID() {
        return getValueNoNull("TablelID");
    }

    public void setTablelID(String TablelID) {
        setValue("TablelID", TablelID);
    }
}
