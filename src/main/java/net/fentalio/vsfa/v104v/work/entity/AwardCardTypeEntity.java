/*
 * Holds one award-card type row as string values keyed by column name, read and written through
 * the inherited getValue and setValue. Each getter and setter pair maps to exactly one key, and
 * every value stays a string, so counts, coefficients and sums must be parsed by whoever uses
 * them.
 */
package net.fentalio.vsfa.v104v.work.entity;

import net.fentalio.framework.db.BaseEntity;

public class AwardCardTypeEntity extends BaseEntity{

    public String getAwardCardID(){return getValue("AwardCardID");}
    public void setAwardCardID(String value){setValue("AwardCardID",value);}

    public String getAwardCount(){return getValue("AwardCount");}
    public void setAwardCount(String value){setValue("AwardCount",value);}

    /**
     * The award sum is stored under the key "sum", not "AwardSum", so a query must name its column
     * sum for this getter to find it, and setAwardSum writes that same key.
     */
    public String getAwardSum(){return getValue("sum");}
    public void setAwardSum(String value){setValue("sum",value);}

    public String getAwardTypeKey(){return getValue("AwardTypeKey");}
    public void setAwardTypeKey(String value){setValue("AwardTypeKey",value);}

    public String getCoefficient(){return getValue("Coefficient");}
    public void setCoefficient(String value){setValue("Coefficient",value);}

    public String getPaySum(){return getValue("PaySum");}
    public void setPaySum(String value){setValue("PaySum",value);}

    public String getPaySumTotal(){return getValue("PaySumTotal");}
    public void setPaySumTotal(String value){setValue("PaySumTotal",value);}

    public String getProductID(){return getValue("ProductID");}
    public void setProductID(String value){setValue("ProductID",value);}

    public String getProductName(){return getValue("ProductName");}
    public void setProductName(String value){setValue("ProductName",value);}

    public String getProductUnit(){return getValue("ProductUnit");}
    public void setProductUnit(String value){setValue("ProductUnit",value);}
}
