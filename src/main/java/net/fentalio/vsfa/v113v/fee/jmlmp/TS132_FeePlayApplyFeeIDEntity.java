/*
 * Maps TS132_FeePlayApplyFeeID rows, each of which ties one fee agreement to an MS311 apply
 * through FeePlayApplyID and also holds product, count and amount columns. The DAO saves lists of
 * these rows and soft-deletes the live rows of a given apply.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

public class TS132_FeePlayApplyFeeIDEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS132_FeePlayApplyFeeID";

    public String getAmount() {
        return getValueNoNull("Amount");
    }

    public void setAmount(String val) {
        setValue("Amount", val);
    }

    public String getCount() {
        return getValueNoNull("Count");
    }

    public void setCount(String val) {
        setValue("Count", val);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String val) {
        setValue("FeeAgreementID", val);
    }

    /**
     * Holds the TID of the MS311 apply, and the MS311 DAO queries join on this column.
     */
    public String getFeePlayApplyID() {
        return getValueNoNull("FeePlayApplyID");
    }

    public void setFeePlayApplyID(String val) {
        setValue("FeePlayApplyID", val);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String val) {
        setValue("IsDelete", val);
    }

    public String getProductID() {
        return getValueNoNull("ProductID");
    }

    public void setProductID(String val) {
        setValue("ProductID", val);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String val) {
        setValue("TID", val);
    }

    public static class DAO extends BaseEntityDao<TS132_FeePlayApplyFeeIDEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<TS132_FeePlayApplyFeeIDEntity> dataList) throws Exception {
            super.save(TABLE_NAME, dataList);
        }

        /**
         * First collects the TIDs of the apply's live rows, then flags each one by its TID. Rows
         * that are already deleted are neither touched nor returned.
         */
        public static List<String> deleteByMs311Id(String TID) {
            List<String> tid2List = DBHelper.getStringList(DBHelper.getCursorByArgs("select TID\n" +
                            "from TS132_FeePlayApplyFeeID\n" +
                            "where IsDelete = 0\n" +
                            "  AND FeePlayApplyID = ?1;",
                    new String[]{TID}));
            // Each update targets a single TID, so the returned list names exactly the rows this
            // loop flagged.
            for (String tid2 : tid2List) {
                DBHelper.execSQLByArgs("update TS132_FeePlayApplyFeeID set IsDelete = 1 where TID = ?1", new Object[]{tid2});
            }
            return tid2List;
        }
    }
}
