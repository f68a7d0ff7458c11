/*
 * Builds rows for the TS74_FeeExChangeRecord table, one per exchanged agreement and month, through
 * setters only. FeeAgreementManager.save fills TID, FeeAgreementID, MonthID and IsDelete and
 * writes each record through the single-entity save.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS74_FeeExChangeRecordEntity extends BaseEntity {

    public void setFeeAgreementID(String value)
    {
        this.setValue("FeeAgreementID",value);
    }
    public void setIsDelete(String value)
    {
        this.setValue("IsDelete",value);
    }
    public void setMonthID(String value)
    {
        this.setValue("MonthID",value);
    }
    public void setTID(String value)
    {
        this.setValue("TID",value);
    }

    public static class Dao extends BaseEntityDao<TS74_FeeExChangeRecordEntity> {
        public Dao(Context context) {
            super(context);
        }

        public static String table_name = "TS74_FeeExChangeRecord";

        public void save(List<TS74_FeeExChangeRecordEntity> entity)throws Exception{
            save(table_name, entity);
        }

        /**
         * Used one record at a time by FeeAgreementManager; unlike the list overload it declares
         * no checked exception.
         */
        public void save(TS74_FeeExChangeRecordEntity entity)  {
            save(table_name, entity);
        }

    }
}
