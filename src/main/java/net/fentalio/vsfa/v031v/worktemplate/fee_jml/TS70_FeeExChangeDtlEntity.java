/*
 * Gives the TS70_FeeExChangeDtl table an entity type with no accessors of its own; its Dao only
 * saves lists of entities into that table and lets any exception from the save propagate.
 */
package net.fentalio.vsfa.v031v.worktemplate.fee_jml;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 核算兑换明细
 */
public class TS70_FeeExChangeDtlEntity extends BaseEntity {
    public static class Dao extends BaseEntityDao<TS70_FeeExChangeDtlEntity> {

        public static String table_name = "TS70_FeeExChangeDtl";

        public Dao(Context context) {
            super(context);
        }

        public void save(List<TS70_FeeExChangeDtlEntity> entity)throws Exception{
            save(table_name, entity);
        }

    }
}
