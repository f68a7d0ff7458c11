/*
 * Models one row of TS266_FeeAgreementDtl as a key-value entity through column getters and
 * setters. Its DAO saves single rows or lists into that table and reads back the undeleted detail
 * rows of one fee agreement.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 类说明：费用协议明细表 数据库表体类:TS266_FeeAgreementDtl
 */
public class TS266_FeeAgreementDtlEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS266_FeeAgreementDtl";

    //region 属性 Getter和Setter 方法区域
    public String getCount() { return getValueNoNull("Count");  }
    public void setCount(String value) { setValue("Count", value); }

    public String getFeeAgreementID() { return getValueNoNull("FeeAgreementID");  }
    public void setFeeAgreementID(String value) { setValue("FeeAgreementID", value); }

    public String getFeeItemID() { return getValueNoNull("FeeItemID");  }
    public void setFeeItemID(String value) { setValue("FeeItemID", value); }

    public String getIsDelete() { return getValueNoNull("IsDelete");  }
    public void setIsDelete(String value) { setValue("IsDelete", value); }

    public String getProductBelongKey() { return getValueNoNull("ProductBelongKey");  }
    public void setProductBelongKey(String value) { setValue("ProductBelongKey", value); }

    public String getTID() { return getValueNoNull("TID");  }
    public void setTID(String value) { setValue("TID", value); }

    //endregion

    public static class DAO extends BaseEntityDao<TS266_FeeAgreementDtlEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Both save overloads delegate to the base save with this class's TABLE_NAME, so callers
         * never pass the table name.
         */
        public void save(TS266_FeeAgreementDtlEntity TS68_FeeAgreementDtlEntity) throws Exception
        {
            super.save(TS266_FeeAgreementDtlEntity.TABLE_NAME, TS68_FeeAgreementDtlEntity);
        }

        public void save(List<TS266_FeeAgreementDtlEntity> list) throws Exception
        {
            super.save(TS266_FeeAgreementDtlEntity.TABLE_NAME, list);
        }

        /**
         * Returns only rows with IsDelete=0 whose FeeAgreementID equals feeAgreementId, bound as
         * ?1.
         */
        public List<TS266_FeeAgreementDtlEntity> getItems(String feeAgreementId)
        {
            return getListByArgs("SELECT * FROM TS266_FeeAgreementDtl WHERE IsDelete=0 AND FeeAgreementID=?1", feeAgreementId);
        }
    }
}
