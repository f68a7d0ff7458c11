/*
 * Maps rows of the TS47_CashAwardCardDetail table onto a BaseEntity whose getters and setters read
 * and write named columns through getValue and setValue. Its nested Dao loads lists of these rows
 * with SQL kept in string resources and saves lists back to that table. A few properties are plain
 * Java fields held beside the column values, so code that fills or reads them must pick the
 * matching accessor.
 */
package net.fentalio.vsfa.v104v.work.entity;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

public class TS47CashAwardCardDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS47_CashAwardCardDetail";

    //region getter and setter
    public String getAwardCardID() {
        return getValue("AwardCardID");
    }

    public void setAwardCardID(String s) {
         setValue("AwardCardID", s);
    }

    /**
     * Read-only here: no setter in this class writes the AwardCardName column.
     */
    public String getAwardCardName() {
        return getValue("AwardCardName");
    }

    /**
     * Kept only in this object, apart from the column store. setAwardCardName2 therefore leaves
     * getAwardCardName unchanged, and the value is not among the columns that setValue fills.
     */
    private String AwardCardName;
    public String getAwardCardName2(){return AwardCardName;}
    public void setAwardCardName2(String awardCardName){AwardCardName=awardCardName;}

    public String getAwardCardNum() {
        return getValue("AwardCardNum");
    }

    public void setAwardCardNum(String s) {
         setValue("AwardCardNum", s);
    }

    public String getAwardTypeKey() {
        return getValue("AwardTypeKey");
    }

    public String getCashAwardCardID() {
        return getValue("CashAwardCardID");
    }

    public void setCashAwardCardID(String s) {
         setValue("CashAwardCardID", s);
    }

    /**
     * Reads through getValueNoNull, unlike the neighbouring getters, which use getValue.
     */
    public String getCostPrice() {
        return getValueNoNull("CostPrice");
    }

    public void setCostPrice(String s) {
         setValue("CostPrice", s);
    }

    public String getPaySum() {
        return getValue("PaySum");
    }

    public void setPaySum(String s) {
         setValue("PaySum", s);
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String s) {
         setValue("ProductID", s);
    }


    public String getProductName() {
        return getValue("ProductName");
    }

      private String ProductName;
    public String getProductName2(){return ProductName;}
    public void setProductName2(String productName){ProductName=productName;}


    public String getProductNum() {
        return getValue("ProductNum");
    }

    public void setProductNum(String s) {
         setValue("ProductNum", s);
    }


    /**
     * Naming is reversed from the other pairs: getProductUnit returns this plain field, while
     * getProductUnit2 reads the ProductUnit column.
     */
    private String ProductUnit;
    public String getProductUnit() {return ProductUnit; }
    public void setProductUnit(String productunit) {
        ProductUnit=productunit;
    }

    public String getProductUnit2() {
        return getValueNoNull("ProductUnit");
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String s) {
         setValue("TID", s);
    }

    public String getTotalSum() {
        return getValue("TotalSum");
    }

    public void setTotalSum(String s) {
        setValue("TotalSum", s);
    }

    public void setIsDelete(String s) {
        setValue("IsDelete", s);
    }

    //endregion


    public static class Dao extends BaseEntityDao<TS47CashAwardCardDetailEntity> {

        public Dao() {
            // Takes its context from the application singleton, so a Dao can be built without
            // passing one in.
            super(VSfaApplication.getInstance());
        }

        public List<TS47CashAwardCardDetailEntity> getCashAwardCardDetailForVisitID(String visitID) {
            return getList(R.string.get_hongchong_cashawardcard_for_visitid,new Object[]{visitID});
        }

        /**
         * The argument array order, data then customerID, must match the parameter order of the
         * SQL stored in the resource.
         */
        public List<TS47CashAwardCardDetailEntity> getSummarizingCashAwardCardForData(String data, String customerID) {
            return getList(R.string.get_summarizing_cashawardcard_for_data,new Object[]{data,customerID});
        }

        public void save(List<TS47CashAwardCardDetailEntity> entityList) throws Exception {
            save(TABLE_NAME, entityList);
        }
    }

}
