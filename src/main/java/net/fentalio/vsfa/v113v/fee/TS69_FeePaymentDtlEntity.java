/*
 * Maps rows of the TS69_FeePaymentDtl table onto a key-value record and reads and writes them
 * through a nested DAO. Each getter reads its column with getValueNoNull and each setter writes it
 * with setValue, so the column names in these strings must match the table. Every DAO query skips
 * rows whose IsDelete is not 0 and finds rows by FeeAgreementID. A query either returns one row, a
 * dealer ID and name pair, or rows keyed by agreement. Both save methods pass TABLE_NAME, so
 * writes go to the table the queries read.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;

public class TS69_FeePaymentDtlEntity extends BaseEntity {

    /**
     * Used only by the save calls; the SQL strings below spell the table name out again, so
     * renaming the table means changing both.
     */
    public static final String TABLE_NAME = "TS69_FeePaymentDtl";

    public static class DAO extends BaseEntityDao<TS69_FeePaymentDtlEntity>{

        public DAO(Context context) {
            super(context);
        }

        /**
         * Static, so it needs no DAO instance. The left join keeps a payment row even when no live
         * MS07_Customer matches its DealerID, and the name column is then null. limit 1 keeps only
         * the first dealer when the agreement has payment rows for several dealers.
         */
        public static KeyValueEntity getDealerIdAndName(String MS174_ID) {
            String sql  = "" +
                    "select distinct DealerID, C.CustomerName\n" +
                    "from TS69_FeePaymentDtl D\n" +
                    "         left join MS07_Customer C\n" +
                    "                   ON C.IsDelete = 0\n" +
                    "                       AND C.TID = D.DealerID\n" +
                    "where D.IsDelete = 0\n" +
                    "  AND D.FeeAgreementID = ?1\n" +
                    "limit 1;";
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(sql,new String[]{MS174_ID}));
        }
        /**
         * Returns one entity through getItemByArgs even if several live rows share the agreement,
         * and the query sets no order among them.
         */
        public TS69_FeePaymentDtlEntity getByMs174Id(String ms174Id) {
            String sql = "SELECT * FROM TS69_FeePaymentDtl WHERE IsDelete=0 AND FeeAgreementID=?1";
            return getItemByArgs(sql,new String[]{ms174Id});
        }

        /**
         * Both overloads hand TABLE_NAME to the base save and let its exceptions reach the caller.
         */
        public void save(List<TS69_FeePaymentDtlEntity> bodyArray) throws Exception {
            save(TABLE_NAME,bodyArray);
        }

        public void save(TS69_FeePaymentDtlEntity entity) throws Exception {
            save(TABLE_NAME,entity);
        }

        /**
         * Walks from one MS355 special fee through its RS154 links to each live MS174 agreement
         * and on to that agreement's live payment rows, with IsDelete = 0 required at every step.
         * distinct removes copies that appear when one agreement is linked to the special fee by
         * more than one RS154 row. getMapByArgs keys the result by FeeAgreementID, so special fee
         * S linked to agreements A and B gives {A: rowA, B: rowB}.
         */
        public Map<String, TS69_FeePaymentDtlEntity> getMS174IdAndEntityMapByMs355Id4jmlyp(String ms355Id) {
            String sql = "" +
                    "select distinct DT.*\n" +
                    "from MS355_SpecialFee SF\n" +
                    "         INNER JOIN RS154_SpecialFee_Fee RS\n" +
                    "                    ON RS.IsDelete = 0\n" +
                    "                        AND RS.SpecialFeeID = SF.TID\n" +
                    "         INNER JOIN MS174_FeeAgreement FA\n" +
                    "                    ON FA.IsDelete = 0\n" +
                    "                        AND FA.TID = RS.FeeAgreementID\n" +
                    "         INNER JOIN TS69_FeePaymentDtl DT\n" +
                    "                    ON DT.IsDelete = 0\n" +
                    "                        AND DT.FeeAgreementID = FA.TID\n" +
                    "where SF.IsDelete = 0\n" +
                    "  and SF.TID = ?1;";
            return getMapByArgs("FeeAgreementID",sql,new String[]{ms355Id});
        }
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    public String getFeeAgreementID() {
        return getValueNoNull("FeeAgreementID");
    }

    public void setFeeAgreementID(String feeAgreementID) {
        setValue("FeeAgreementID", feeAgreementID);
    }


    public String getFeePaymentConfigID() {
        return getValueNoNull("FeePaymentConfigID");
    }

    /**
     * The parameter is named itemID, but the value goes into the FeePaymentConfigID column.
     */
    public void setFeePaymentConfigID(String itemID) {
        setValue("FeePaymentConfigID", itemID);
    }

    /**
     * Amounts are held as strings like every column here; parse them before doing arithmetic.
     */
    public String getDealerAmount() {
        return getValueNoNull("DealerAmount");
    }

    public void setDealerAmount(String dealerAmount) {
        setValue("DealerAmount", dealerAmount);
    }

    public String getSelfAmount() {
        return getValueNoNull("SelfAmount");
    }

    public void setSelfAmount(String selfAmount) {
        setValue("SelfAmount", selfAmount);
    }
    public String getSelfAmountAfter() {
        return getValueNoNull("SelfAmountAfter");
    }

    public void setSelfAmountAfter(String selfAmountAfter) {
        setValue("SelfAmountAfter", selfAmountAfter);
    }
    public String getDealerID() {
        return getValueNoNull("DealerID");
    }

    public void setDealerID(String dealerId) {
        setValue("DealerID", dealerId);
    }

    /**
     * Each of the three DAO lookups filters on this flag, so a row stored with any value other
     * than 0 drops out of all of them.
     */
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

}
