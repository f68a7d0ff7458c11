/*
 * Maps one line of a redemption document (TS47_CashAwardCardDetail) onto BaseEntity's key-value
 * store: which award card and how many, which product, and the sums. The constructor stamps
 * CashDate at creation. The nested Dao writes a whole list either to the live table or to its
 * _History twin.
 */
package net.fentalio.vsfa.v116v.ticket;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/*
 * 奖品券交易明细实体
 */
public class TS47_CashAwardCardDetailEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS47_CashAwardCardDetail";
    public static final String TABLE_NAME_HISTORY = "TS47_CashAwardCardDetail_History";

    /**
     * Every new detail gets CashDate from the inner clock at construction, so a caller need not
     * set it; setCashDate can still overwrite it afterwards.
     */
    public TS47_CashAwardCardDetailEntity() {
        setCashDate(VSfaInnerClock.getCurrentDateTime4DB());
    }

    public String getAwardCardID() {
        return getValue("AwardCardID");
    }

    public void setAwardCardID(String AwardCardID) {
        setValue("AwardCardID", AwardCardID);
    }

    public String getAwardCardName() {
        return getValue("AwardCardName");
    }

    public void setAwardCardName(String AwardCardName) {
        setValue("AwardCardName", AwardCardName);
    }

    public String getAwardCardNum() {
        return getValue("AwardCardNum");
    }

    public void setAwardCardNum(String AwardCardNum) {
        setValue("AwardCardNum", AwardCardNum);
    }

    /**
     * AwardTypeKey can be read here, but this class has no setter for it.
     */
    public String getAwardTypeKey() {
        return getValue("AwardTypeKey");
    }

    public String getCashAwardCardID() {
        return getValue("CashAwardCardID");
    }

    public void setCashAwardCardID(String CashAwardCardID) {
        setValue("CashAwardCardID", CashAwardCardID);
    }

    /**
     * CostPrice is the only getter in this class that uses getValueNoNull; the others use
     * getValue.
     */
    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String CostPrice) {
        setValue("CostPrice", CostPrice);
    }

    public String getPaySum() {
        return getValue("PaySum");
    }

    public void setPaySum(String PaySum) {
        setValue("PaySum", PaySum);
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String ProductID) {
        setValue("ProductID", ProductID);
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public void setProductName(String ProductName) {
        setValue("ProductName", ProductName);
    }

    public String getProductNum() {
        return getValue("ProductNum");
    }

    public void setProductNum(String ProductNum) {
        setValue("ProductNum", ProductNum);
    }

    public String getProductUnit() {
        return getValue("ProductUnit");
    }

    public void setProductUnit(String ProductUnit) {
        setValue("ProductUnit", ProductUnit);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public void setTotalSum(String TotalSum) {
        setValue("TotalSum", TotalSum);
    }

    public void setCashDate(String CashDate) {
        setValue("CashDate", CashDate);
    }

    /**
     * DataVersion is stored as the decimal text of the int and has no getter here.
     */
    public void setDataVersion(int version) {
        setValue("DataVersion", String.valueOf(version));
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public static class Dao extends BaseEntityDao<TS47_CashAwardCardDetailEntity> {

        /**
         * Binds the DAO to the application instance as its Context.
         */
        public Dao() {
            super(VSfaApplication.getInstance());
        }

        /**
         * Saves the whole list into TS47_CashAwardCardDetail in one call through
         * BaseEntityDao.save(table, list); any exception it raises passes on to the caller.
         */
        public void save(List<TS47_CashAwardCardDetailEntity> ts47_cashAwardCardDetailEntity) throws Exception {
            save(TABLE_NAME, ts47_cashAwardCardDetailEntity);
        }

        /**
         * Same as save, but into TS47_CashAwardCardDetail_History.
         */
        public void saveHistory(List<TS47_CashAwardCardDetailEntity> ts47_cashAwardCardDetailEntity) throws Exception {
            save(TABLE_NAME_HISTORY, ts47_cashAwardCardDetailEntity);
        }
    }

}
