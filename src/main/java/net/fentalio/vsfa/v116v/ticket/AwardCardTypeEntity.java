/*
 * Wraps one award-card line as a string map on BaseEntity: every getter reads and every setter
 * writes a single column key through getValue and setValue, so the class keeps no fields of its
 * own. TicketCardAdapter holds lists of these per MS125_AwardCardEntity and passes them back
 * through its money-update callback.
 */
package net.fentalio.vsfa.v116v.ticket;

import java.math.BigDecimal;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.Utils;

public class AwardCardTypeEntity extends BaseEntity {

    public String getAwardCardID() {
        return getValue("AwardCardID");
    }

    public void setAwardCardID(String awardCardID) {
        setValue("AwardCardID", awardCardID);
    }

    public String getAwardCount() {
        return getValue("AwardCount");
    }

    public void setAwardCount(String awardCount) {
        setValue("AwardCount", awardCount);
    }

    /**
     * The award sum is kept under the key "sum", not "AwardSum", so anything that fills or reads
     * this row by column name must use sum.
     */
    public String getAwardSum() {
        return getValue("sum");
    }

    public void setAwardSum(String awardSum) {
        setValue("sum", awardSum);
    }

    public String getAwardTypeKey() {
        return getValue("AwardTypeKey");
    }

    public void setAwardTypeKey(String awardTypeKey) {
        setValue("AwardTypeKey", awardTypeKey);
    }

    public String getCoefficient() {
        return getValue("Coefficient");
    }

    public void setCoefficient(String coefficient) {
        setValue("Coefficient", coefficient);
    }

    /**
     * Parses the Coefficient text through Utils.obj2BigDecimal, passing 0.0 as the second
     * argument, so callers get a BigDecimal instead of the raw string.
     */
    public BigDecimal getCoefficientAsBigDecimal(){
        return Utils.obj2BigDecimal(getCoefficient(), 0.0);
    }

    public String getPaySum() {
        return getValue("PaySum");
    }

    public void setPaySum(String paySum) {
        setValue("PaySum", paySum);
    }

    public String getPaySumTotal() {
        return getValue("PaySumTotal");
    }

    public void setPaySumTotal(String paySumTotal) {
        setValue("PaySumTotal", paySumTotal);
    }

    public String getProductID() {
        return getValue("ProductID");
    }

    public void setProductID(String productID) {
        setValue("ProductID", productID);
    }

    public String getProductName() {
        return getValue("ProductName");
    }

    public void setProductName(String productName) {
        setValue("ProductName", productName);
    }

    public String getProductUnit() {
        return getValue("ProductUnit");
    }

    public void setProductUnit(String productUnit) {
        setValue("ProductUnit", productUnit);
    }

    public String getSKU() {
        return getValue("SKU");
    }

    public void setSKU(String SKU) {
        setValue("SKU", SKU);
    }

}
