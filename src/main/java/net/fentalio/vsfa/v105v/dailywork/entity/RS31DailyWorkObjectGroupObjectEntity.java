/*
 * Row-backed entity that links a daily-work object to an object group, exposing the row TID and
 * both ids. Its DAO loads every link at once with a parameterless SQL statement taken from a
 * string resource.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class RS31DailyWorkObjectGroupObjectEntity extends BaseEntity
{
    public String getTID() {
        return getValue("TID");
    }
    public String getDailyWorkObjectID() {
        return getValue("DailyWorkObjectID");
    }
    public String getDailyWorkObjectGroupID() {
        return getValue("DailyWorkObjectGroupID");
    }

    public static class DAO extends BaseEntityDao<RS31DailyWorkObjectGroupObjectEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }
        public List<RS31DailyWorkObjectGroupObjectEntity> getRS31EntityList()
        {
            return super.getList(R.string.sql_get_rs31Daily_work_obejct_groupsId, new Object[]{});
        }
    }
}
