/*
 * Marks the KPI items of a work step and provides a DAO that loads them as KpiItemEntity rows for
 * one group id. The query is an SQL statement kept in a string resource.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v105v.dailywork.KpiItemEntity;

/**
 * 工作步骤中的KPI考核项信息
 */
public class DailyWorkKpiItemEntity extends KpiItemEntity
{

    public static class DAO extends BaseEntityDao<KpiItemEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<KpiItemEntity> getEntityList(String ms56ID)
        {
            return super.getList(R.string.sql_dailywork_get_all_work_items, new Object[]{ms56ID});
        }
    }
}
