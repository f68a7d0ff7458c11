/*
 * Row object for the TS267_CusProductPriceDtl table. Each getter and setter pair reads or writes a
 * string column value by its column name through BaseEntity, and getters use getValueNoNull. The
 * nested DAO writes entities into TABLE_NAME through BaseEntityDao.save, using the same table name
 * the class exposes.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Table:TS267_CusProductPriceDtl
 * Name:拜访客户价格
 */
public class TS267_CusProductPriceDtlEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS267_CusProductPriceDtl";

    /**
     * Data access for this table; save always targets TABLE_NAME, so callers pass only the entity.
     */
    public static class DAO extends BaseEntityDao<TS267_CusProductPriceDtlEntity> {
        public DAO(Context context) { super(context);}

        public void save(TS267_CusProductPriceDtlEntity entity){
            super.save(TABLE_NAME, entity);
        }
    }

    /**
     * Every column, including prices and dates, is stored and returned as a string; callers must
     * parse values themselves.
     */
    public String getAIPrice(){return getValueNoNull("AIPrice");}

    public void setAIPrice(String value){setValue("AIPrice", value);}
    public String getCusProductRptID(){return getValueNoNull("CusProductRptID");}

    public void setCusProductRptID(String value){setValue("CusProductRptID", value);}
    public String getEndDate(){return getValueNoNull("EndDate");}

    public void setEndDate(String value){setValue("EndDate", value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}

    public void setIsDelete(String value){setValue("IsDelete", value);}
    public String getPriceType(){return getValueNoNull("PriceType");}

    public void setPriceType(String value){setValue("PriceType", value);}
    public String getProductID(){return getValueNoNull("ProductID");}

    public void setProductID(String value){setValue("ProductID", value);}
    public String getProductPrice(){return getValueNoNull("ProductPrice");}

    public void setProductPrice(String value){setValue("ProductPrice", value);}
    public String getStartDate(){return getValueNoNull("StartDate");}

    public void setStartDate(String value){setValue("StartDate", value);}
    public String getTID(){return getValueNoNull("TID");}

    public void setTID(String value){setValue("TID", value);}
}
