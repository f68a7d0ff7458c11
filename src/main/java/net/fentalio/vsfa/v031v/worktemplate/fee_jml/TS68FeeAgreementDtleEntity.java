/*
 * Wraps one row of the TS68_FeeAgreementDtl table with read-only accessors for its count,
 * agreement ID, item name and target score. Its Dao queries rows through SQL held in string
 * resources and saves lists into the table.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 *核算明细表
 */
public class TS68FeeAgreementDtleEntity extends BaseEntity {

    public String getCount() {
        return this.getValue("Count");
    }

    public String getFeeAgreementID() {
        return this.getValue("FeeAgreementID");
    }

    public String getFeeItemName() {
        return this.getValue("FeeItemName");
    }

    public String getTargetSocre() {
        return this.getValue("TargetSocre");
    }


    public static class Dao extends BaseEntityDao<TS68FeeAgreementDtleEntity> {

        public static String table_name = "TS68_FeeAgreementDtl";

        public Dao(Context context) {
            super(context);
        }

        /**
         * This overload takes no fee ID: it runs sql_get_list_ts68 with an empty argument array.
         */
        public List<TS68FeeAgreementDtleEntity> getTS68DetailListByFeeId(){
            return getList(R.string.sql_get_list_ts68,new Object[]{});
        }

        /**
         * The fee ID is the only argument bound to sql_get_ts68_detail_by_fee_id.
         */
        public List<TS68FeeAgreementDtleEntity> getTS68DetailListByFeeId(String feeID) {
            return getListByArgs(R.string.sql_get_ts68_detail_by_fee_id,
                    new String[]{feeID});
        }

        public void save(List<TS68FeeAgreementDtleEntity> entity)throws Exception{
            save(table_name, entity);
        }

    }
}
