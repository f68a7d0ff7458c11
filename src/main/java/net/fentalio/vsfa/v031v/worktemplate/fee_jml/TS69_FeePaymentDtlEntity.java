/*
 * Gives the TS69_FeePaymentDtl table an entity type with no accessors of its own, and a Dao whose
 * only operation saves a list of entities into that table, propagating any exception.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS69_FeePaymentDtlEntity extends BaseEntity {
    public static class Dao extends BaseEntityDao<TS69_FeePaymentDtlEntity> {

        public static String table_name = "TS69_FeePaymentDtl";

        public Dao(Context context) {
            super(context);
        }

        public void save(List<TS69_FeePaymentDtlEntity> entity)throws Exception{
            save(table_name, entity);
        }

    }
}
