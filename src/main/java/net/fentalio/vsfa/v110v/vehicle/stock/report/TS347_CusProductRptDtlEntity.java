/*
 * Row object for the TS347_CusProductRptDtl table, with string column accessors that read through
 * getValueNoNull and write through setValue under each column name. Its nested DAO extends
 * BaseEntityDao2 and identifies its table by overriding getTableName instead of passing a name on
 * every save.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

/**
 * Table:TS347_CusProductRptDtl
 * Name:拜访客户单品上报明细表
 */
public class TS347_CusProductRptDtlEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS347_CusProductRptDtl";

    /**
     * BaseEntityDao2 gets its target table from getTableName, so this override alone ties the DAO
     * to TS347_CusProductRptDtl.
     */
    public static class DAO extends BaseEntityDao2<TS347_CusProductRptDtlEntity> {
        public DAO(Context context) { super(context);}

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    /**
     * Counts are kept as strings like every other column here.
     */
    public String getAICount(){return getValueNoNull("AICount");}

    public void setAICount(String value){setValue("AICount", value);}
    public String getCount(){return getValueNoNull("Count");}

    public void setCount(String value){setValue("Count", value);}
    public String getCusProductRptID(){return getValueNoNull("CusProductRptID");}

    public void setCusProductRptID(String value){setValue("CusProductRptID", value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}

    public void setIsDelete(String value){setValue("IsDelete", value);}
    public String getPhotoUrlMd5(){return getValueNoNull("PhotoUrlMd5");}

    public void setPhotoUrlMd5(String value){setValue("PhotoUrlMd5", value);}
    public String getProductID(){return getValueNoNull("ProductID");}

    public void setProductID(String value){setValue("ProductID", value);}
    public String getTID(){return getValueNoNull("TID");}

    public void setTID(String value){setValue("TID", value);}
}
