/*
 * Builds fee exchange records keyed by agreement and month and saves them through a nested Dao.
 * That Dao keeps its table name in the static field table_name, not in a TABLE_NAME constant. The
 * list overload declares Exception.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS74_FeeExChangeRecordEntity extends BaseEntity {

    public static class Dao extends BaseEntityDao<TS74_FeeExChangeRecordEntity>{

        public static String table_name="TS74_FeeExChangeRecord";

        public Dao(Context context) {
            super(context);
        }
        public void save(List<TS74_FeeExChangeRecordEntity> TS74_FeeExChangeRecordEntityList) throws Exception {
            save(table_name,TS74_FeeExChangeRecordEntityList);
        }

        /**
         * This overload has no throws clause, so its callers need no try/catch, unlike callers of
         * the list overload above.
         */
        public void save(TS74_FeeExChangeRecordEntity TS74_FeeExChangeRecordEntity){
            save(table_name,TS74_FeeExChangeRecordEntity);
        }
    }

    public void setTID(String TID) {
        setValue("TID",TID);
    }

    public void setFeeAgreementID(String feeAgreementID) {
        setValue("FeeAgreementID",feeAgreementID);
    }


    public void setMonthID(String monthID) {
        setValue("MonthID",monthID);
    }


    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }
}
