/*
 * Row object for the TS351_CusProductRptPhotoDtl table, holding photo entries with string-valued
 * columns that are read through getValueNoNull and written through setValue by column name. Like
 * the TS347 entity, it links to its detail rows through the CusProductRptID and ProductID columns,
 * and its nested BaseEntityDao2 subclass names the table through getTableName.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao2;

/**
 * Table:TS351_CusProductRptPhotoDtl
 * Name:拜访客户单品上报照片明细表
 */
public class TS351_CusProductRptPhotoDtlEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS351_CusProductRptPhotoDtl";

    /**
     * The getTableName override is the only thing that binds this DAO to its table.
     */
    public static class DAO extends BaseEntityDao2<TS351_CusProductRptPhotoDtlEntity> {
        public DAO(Context context) { super(context);}

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }

    public String getAICount(){return getValueNoNull("AICount");}

    public void setAICount(String value){setValue("AICount", value);}
    public String getCusProductRptID(){return getValueNoNull("CusProductRptID");}

    public void setCusProductRptID(String value){setValue("CusProductRptID", value);}
    /**
     * The flag is stored and returned as a string; this class does not convert it to a boolean.
     */
    public String getIsAiPhoto(){return getValueNoNull("IsAiPhoto");}

    public void setIsAiPhoto(String value){setValue("IsAiPhoto", value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}

    public void setIsDelete(String value){setValue("IsDelete", value);}
    public String getPhotoUrl(){return getValueNoNull("PhotoUrl");}

    public void setPhotoUrl(String value){setValue("PhotoUrl", value);}
    public String getPhotoUrlMd5(){return getValueNoNull("PhotoUrlMd5");}

    public void setPhotoUrlMd5(String value){setValue("PhotoUrlMd5", value);}
    public String getProductID(){return getValueNoNull("ProductID");}

    public void setProductID(String value){setValue("ProductID", value);}
    public String getTID(){return getValueNoNull("TID");}

    public void setTID(String value){setValue("TID", value);}
}
