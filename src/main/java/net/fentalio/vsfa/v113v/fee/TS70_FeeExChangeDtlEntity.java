/*
 * Maps rows of TS70_FeeExChangeDtl, which carry a month, product, counts, price and amount under a
 * fee agreement, onto a key-value record with a nested DAO. Every query drops rows whose IsDelete
 * is not 0. Rows are selected by FeeAgreementID, either directly or through the agreements linked
 * to a special fee. The grouped lookup builds its map in Java from rows ordered by MonthID, so
 * each agreement's list stays in month order. Writes go through the base save with TABLE_NAME.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class TS70_FeeExChangeDtlEntity extends BaseEntity {

    public static final String TABLE_NAME = "TS70_FeeExChangeDtl";

    public static class DAO extends BaseEntityDao<TS70_FeeExChangeDtlEntity>{

        public DAO(Context context) {
            super(context);
        }

        /**
         * Static lookup of the month IDs recorded for one agreement. The ID passes through
         * TextUtils.valueOfNoNull before binding, while getItems binds its argument as given.
         * There is no ORDER BY, so the list follows the database's order.
         */
        public static List<String> getMonthIDListByFeeId(String MS174_ID){
            String sql  ="SELECT MonthID FROM TS70_FeeExChangeDtl WHERE IsDelete=0 AND FeeAgreementID=?1";
            return  DBHelper.getStringList(DBHelper.getCursorByArgs(sql,new String[]{ TextUtils.valueOfNoNull(MS174_ID)}));
        }

        @NonNull
        public List<TS70_FeeExChangeDtlEntity> getItems(String MS174_ID) {
            String sql  ="SELECT * FROM TS70_FeeExChangeDtl WHERE IsDelete=0 AND FeeAgreementID=?1";
            return  getListByArgs(sql,new String[]{ MS174_ID});
        }
        /**
         * Groups the live exchange rows of every agreement linked to special fee ms355Id by
         * FeeAgreementID. An agreement with no live TS70 rows drops out at the inner join and gets
         * no key, so callers must treat a missing key as an empty list.
         */
        public Map<String, List<TS70_FeeExChangeDtlEntity>> getMS174IdAndEntityListMapByMs355Id4jmlyp(String ms355Id) {
            String sql = "" +
                    "select distinct DT.*\n" +
                    "from MS355_SpecialFee SF\n" +
                    "         INNER JOIN RS154_SpecialFee_Fee RS\n" +
                    "                    ON RS.IsDelete = 0\n" +
                    "                        AND RS.SpecialFeeID = SF.TID\n" +
                    "         INNER JOIN MS174_FeeAgreement FA\n" +
                    "                    ON FA.IsDelete = 0\n" +
                    "                        AND FA.TID = RS.FeeAgreementID\n" +
                    "         INNER JOIN TS70_FeeExChangeDtl DT\n" +
                    "                    ON DT.IsDelete = 0\n" +
                    "                        AND DT.FeeAgreementID = FA.TID\n" +
                    "where SF.IsDelete = 0\n" +
                    "  and SF.TID = ?1\n" +
                    "ORDER BY DT.MonthID;";
            // Built here instead of with getMapByArgs because each agreement needs a list of rows,
            // not a single row.
            Map<String, List<TS70_FeeExChangeDtlEntity>> listMap = new HashMap<>();
            // Rows arrive sorted by MonthID, and appending in that order keeps each list sorted.
            // For example, rows (A,m1), (B,m1), (A,m2) give {A: [m1, m2], B: [m1]}.
            for (TS70_FeeExChangeDtlEntity entity : getListByArgs(sql, new String[]{ms355Id})) {
                List<TS70_FeeExChangeDtlEntity> entityList = listMap.get(entity.getFeeAgreementID());
                // The first row of an agreement creates and registers its list; later rows reuse
                // that list through the get above.
                if(entityList==null){
                    entityList = new ArrayList<>();
                    listMap.put(entity.getFeeAgreementID(),entityList);
                }
                entityList.add(entity);
            }
            return listMap;
        }
        /**
         * Both overloads write to TABLE_NAME and let exceptions from the base class reach the
         * caller.
         */
        public void save(List<TS70_FeeExChangeDtlEntity> bodyArray) throws Exception {
            super.save(TABLE_NAME,bodyArray);
        }

        public void save(TS70_FeeExChangeDtlEntity entity) throws Exception {
            super.save(TABLE_NAME,entity);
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



    public String getFeeProductID() {
        return getValueNoNull("FeeProductID");
    }

    public void setFeeProductID(String productID) {
        setValue("FeeProductID", productID);
    }

    public String getMonthID() {
        return getValueNoNull("MonthID");
    }

    public void setMonthID(String monthID) {
        setValue("MonthID", monthID);
    }

    /**
     * Counts, price and amount are all strings. Convert them before comparing or multiplying,
     * because string order differs from numeric order: "10" sorts before "9".
     */
    public String getStandardCount() {
        return getValueNoNull("StandardCount");
    }

    public void setStandardCount(String standardCount) {
        setValue("StandardCount", standardCount);
    }

    public String getCount() {
        return getValueNoNull("Count");
    }

    public void setCount(String count) {
        setValue("Count", count);
    }


    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String price) {
        setValue("Price", price);
    }

    public String getFeeItemID() {
        return getValueNoNull("FeeItemID");
    }

    public void setFeeItemID(String feeItemID) {
        setValue("FeeItemID", feeItemID);
    }

    public String getAmount() {
        return getValueNoNull("Amount");
    }

    public void setAmount(String amount) {
        setValue("Amount", amount);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getProductName() {
        return getValueNoNull("ProductName");
    }

    public void setProductName(String productName) {
        setValue("ProductName", productName);
    }
}
