/*
 * Maps RS140_FeeBlock rows that tie a fee agreement to a block, and adds a DAO that saves these
 * rows and finds the block for a fee. The lookup reads the fee's live RS140 rows and left-joins
 * MS320_Block to get the block's name.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;

public class RS140_FeeBlockEntity extends BaseEntity {
    public static final String TABLE_NAME = "RS140_FeeBlock";

    public String getBlockID() {
        return getValueNoNull("BlockID");
    }

    public void setBlockID(String val) {
        setValue("BlockID", val);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String val) {
        setValue("FeeAgreementID", val);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String val) {
        setValue("IsDelete", val);
    }

    public String getPinXiangID() {
        return getValueNoNull("PinXiangID");
    }

    public void setPinXiangID(String val) {
        setValue("PinXiangID", val);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String val) {
        setValue("TID", val);
    }

    public static class DAO extends BaseEntityDao<RS140_FeeBlockEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Both save overloads write to RS140_FeeBlock through BaseEntityDao, and the list form can
         * throw.
         */
        public void save(RS140_FeeBlockEntity data) {
            super.save(TABLE_NAME, data);
        }

        public void save(List<RS140_FeeBlockEntity> dataList) throws Exception {
            super.save(TABLE_NAME, dataList);
        }

        /**
         * The LEFT JOIN keeps the BlockID even when the block row is missing or deleted, and in
         * that case the name column is null. There is no limit, so a fee linked to several blocks
         * can match more than one row.
         */
        @Nullable
        public static KeyValueEntity getBlockIdAndNameByFeeId(String feeAgreementId) {
            //根据费用的FeeAgreementID查询对应小区的BlockID和BlockName
            Cursor cursor = DBHelper.getCursorByArgs("SELECT R.BlockID, M.BlockName\n" +
                    "FROM RS140_FeeBlock R\n" +
                    "         LEFT JOIN MS320_Block M\n" +
                    "                    ON M.IsDelete = 0\n" +
                    "                        AND M.TID = R.BlockID\n" +
                    "where R.IsDelete = 0\n" +
                    "  AND R.FeeAgreementID = ?1;", new String[]{feeAgreementId});
            // The result is null when the fee has no live block link.
            KeyValueEntity item = DBHelper.getKeyValueEntity(cursor);
            if (item == null) {
                return null;
            }
            return item;
        }
    }
}
