/*
 * KPI item entity with a DAO that loads the KPI items for one CPR item and object type.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class CprKpiItemEntity extends KpiItemEntity {
    public static class DAO extends BaseEntityDao<KpiItemEntity>{
        public DAO(Context context) {
            super(context);
        }

        public List<KpiItemEntity> getEntityList(String cprItemGuid, String cprobjType){
            // The query receives the object type first and the item guid second, the reverse of
            // this method's parameter order.
            return super.getListByArgs(R.string.sql_cpr_get_kpi_items_new, cprobjType, cprItemGuid);
        }
    }
}
