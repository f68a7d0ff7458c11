/*
 * Holds a customer's last visit time in MS219_LastCustomerVisitDateTime as a BaseEntity value map
 * with typed accessors, plus a DAO that saves it under TABLE_NAME. MS218's
 * saveVisitDateAndLastVisitDate fills it and sets TID to the customer ID, so each customer maps to
 * a single TID.
 */
package net.fentalio.vsfa.v104v.work.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 客户最后一条拜访时间实体
 */
public class MS219_LastCustomerVisitDateTimeEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS219_LastCustomerVisitDateTime";
    public MS219_LastCustomerVisitDateTimeEntity() {  }

    public String getAccountID()
    {
        return getValueNoNull("AccountID");
    }
    public void setAccountID(String value)
    {
        setValue("AccountID",value);
    }

    public String getCustomerID()
    {
        return getValueNoNull("CustomerID");
    }
    public void setCustomerID(String value)
    {
        setValue("CustomerID",value);
    }

    public String getIsDelete()
    {
        return getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value)
    {
        setValue("IsDelete",value);
    }

    public String getTID()
    {
        return getValueNoNull("TID");
    }
    public void setTID(String value)
    {
        setValue("TID",value);
    }

    /**
     * Write-only, like its MS218 counterpart: no getter here reads VisitDateTime back.
     */
    public void setVisitDateTime(String value)
    {
        setValue("VisitDateTime",value);
    }

    public static class DAO extends BaseEntityDao<MS219_LastCustomerVisitDateTimeEntity>
    {

        public DAO(Context context)
        {
            super(context);
        }

        public void save(MS219_LastCustomerVisitDateTimeEntity entity)
        {
            super.save(TABLE_NAME, entity);
        }


    }
}
