/*
 * Row-backed entity that pairs a display-area object group with a KPI item group, with each value
 * read by column key through BaseEntity.getValue. It can round-trip through JSON. Its DAO loads
 * every pair for one account using an SQL statement stored as a string resource.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;

/**
 * 生动区对象和KPI组之间的关系
 */
public class DailyWorkObjectGroupAndKpiGroupEntity extends BaseEntity
{

    public String getGroupName()
    {
        return getValue("GroupName");
    }

    /**
     * The column key differs from the getter name, so the query must keep returning
     * DailyWorkItemGroupID; the same applies to the object group getter below.
     */
    public String getKpiItemGroupID_MS56() {
        return getValue("DailyWorkItemGroupID");
    }

    public String getObjectItemGroupID_MS59() {
        return getValue("DailyWorkObjectGroupID");
    }

    public String getModeKey() {
        return getValue("ModeKey");
    }

    /**
     * ModeKey is the only value here that callers can change after loading.
     */
    public void setModeKey(String value) {
        setValue("ModeKey", value);
    }

    public String getRS32_TID() {
        return getValue("RS32_TID");
    }

    public String getRS33_TID() {
        return getValue("RS33_TID");
    }

    public String toJson()
    {
        return JsonUtils.toJson(this);
    }
    public static DailyWorkObjectGroupAndKpiGroupEntity fromJson(String json)
    {
        return JsonUtils.fromJson(json, DailyWorkObjectGroupAndKpiGroupEntity.class);
    }

    public static class DAO extends BaseEntityDao<DailyWorkObjectGroupAndKpiGroupEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<DailyWorkObjectGroupAndKpiGroupEntity> getEntityList(String accountID)
        {
            return super.getList(R.string.sql_dailywork_get_all_tabs, new Object[]{accountID});
        }

    }

}
