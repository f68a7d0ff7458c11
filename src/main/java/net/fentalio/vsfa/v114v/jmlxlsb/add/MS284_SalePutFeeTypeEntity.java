/*
 * Wraps a fee type row of MS284_SalePutFeeType, reading and writing each column by name through
 * the base entity's value store. All values, the flags included, are kept as strings. The nested
 * DAO supplies the list of types that the fee dialog offers.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.add;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS284_SalePutFeeTypeEntity extends BaseEntity {

    public static final String TABLE_NAME = "MS284_SalePutFeeType";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getIsEdit() {
        return getValueNoNull("IsEdit");
    }

    public void setIsEdit(String isEdit) {
        setValue("IsEdit", isEdit);
    }

    public String getIsEnabled() {
        return getValueNoNull("IsEnabled");
    }

    public void setIsEnabled(String isEnabled) {
        setValue("IsEnabled", isEnabled);
    }

    public String getKey() {
        return getValueNoNull("Key");
    }

    public void setKey(String key) {
        setValue("Key", key);
    }

    public String getName() {
        return getValueNoNull("Name");
    }

    public void setName(String name) {
        setValue("Name", name);
    }

    public String getOperation() {
        return getValueNoNull("Operation");
    }

    public void setOperation(String operation) {
        setValue("Operation",operation);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID",tID);
    }

    public static class DAO extends BaseEntityDao<MS284_SalePutFeeTypeEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Returns only types that are not deleted, enabled and editable, the same filters the fee
         * detail query applies. It loads just Key, Name and Operation, so the other getters are
         * not filled by this query.
         */
        public List<MS284_SalePutFeeTypeEntity> getList() {
            return super.getList("SELECT Key,Name,Operation FROM MS284_SalePutFeeType WHERE IsDelete=0 AND IsEnabled=1 AND IsEdit=1", new Object[0]);
        }
    }
}
