/*
 * Adds a DAO over the scoring rule rows; it returns KpiItemEntity objects, not this subclass.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

//得分规则表
public class CprKpiItemEntity extends KpiItemEntity {

    public static class DAO extends BaseEntityDao<KpiItemEntity> {

        public DAO(Context context) {
            super(context);
        }

        public List<KpiItemEntity> getEntityList(String idocId) {
            // Binds idocId as the only query argument.
            return super.getListByArgs(R.string.sql_cpr_get_kpi_items, new String[]{idocId});
        }
    }
}
