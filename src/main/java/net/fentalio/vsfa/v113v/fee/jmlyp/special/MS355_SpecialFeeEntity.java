/*
 * Row wrapper and data access for MS355_SpecialFee, the special fee record that
 * FeeSpecialEditModel loads by TID. Each column is read through getValueNoNull and written through
 * setValue by column name.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp.special;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

public class MS355_SpecialFeeEntity extends BaseEntity {
    public final static String TABLE_NAME = "MS355_SpecialFee";
    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String newValue) {
        setValue("CustomerID", newValue);
    }

    public String getFeeNumber() {
        return getValueNoNull("FeeNumber");
    }
    public void setFeeNumber(String newValue) {
        setValue("FeeNumber", newValue);
    }

    public String getFeeStatus() {
        return getValueNoNull("FeeStatus");
    }
    public void setFeeStatus(String newValue) {
        setValue("FeeStatus", newValue);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String newValue) {
        setValue("IsDelete", newValue);
    }

    public String getSpecialType() {
        return getValueNoNull("SpecialType");
    }
    public void setSpecialType(String newValue) {
        setValue("SpecialType", newValue);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }
    public void setTID(String newValue) {
        setValue("TID", newValue);
    }


    public static class DAO extends BaseEntityDao<MS355_SpecialFeeEntity> {
        public DAO(Context context) {
            super(context);
        }

        public MS355_SpecialFeeEntity getItemById(String itemId) {
            // Skips soft-deleted rows (IsDelete other than 0), so a deleted fee is not found by
            // id.
            return super.getItemByArgs("SELECT * FROM MS355_SpecialFee WHERE IsDelete=0 AND TID=?1",itemId);
        }

        public void save(MS355_SpecialFeeEntity newEntity)
        {
            super.save("MS355_SpecialFee", newEntity);
        }

        public static String deleteByMs355Id(String ms355Id) {
            // Marks the row as deleted instead of removing it, and returns the same id, which
            // deleteOnly registers for upload; the id comes back even when no row matched.
            DBHelper.execSQLByArgs("update MS355_SpecialFee set IsDelete = 1 where TID = ?1", ms355Id);
            return ms355Id;
        }
    }
}
