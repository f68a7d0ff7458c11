/*
 * Row entity for table TS126_SaleNoteRate, built by DealerPriceRuleManager.saveTs126ToList to hold
 * a sale line's rate, cost price and standard price. Each property is stored through BaseEntity
 * setValue under its column name and read back with getValueNoNull. The nested DAO writes a list
 * of rows to TABLE_NAME.
 */
package net.fentalio.vsfa.v128v.dealer_price_rule;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS126_SaleNoteRateEntity extends BaseEntity {
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    /**
     * saveTs126ToList never sets Profit, so the rows it builds leave this column unset.
     */
    public String getProfit() {
        return getValueNoNull("Profit");
    }

    public void setProfit(String Profit) {
        setValue("Profit", Profit);
    }

    public String getRate() {
        return getValueNoNull("Rate");
    }

    public void setRate(String Rate) {
        setValue("Rate", Rate);
    }

    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String CostPrice) {
        setValue("CostPrice", CostPrice);
    }

    public String getStandardPrice() {
        return getValueNoNull("StandardPrice");
    }

    public void setStandardPrice(String StandardPrice) {
        setValue("StandardPrice", StandardPrice);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * Holds the TID of the sale note detail line that this rate belongs to.
     */
    public String getTS09ID() {
        return getValueNoNull("TS09ID");
    }

    public void setTS09ID(String TS09ID) {
        setValue("TS09ID", TS09ID);
    }

    public static class DAO extends BaseEntityDao<TS126_SaleNoteRateEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME explicitly to the base save, and any failure propagates as an
         * exception to the caller.
         */
        public void save(List<TS126_SaleNoteRateEntity> mTS126SaveList) throws Exception {
            super.save(TABLE_NAME, mTS126SaveList);
        }
    }

    public static final String TABLE_NAME = "TS126_SaleNoteRate";
}
