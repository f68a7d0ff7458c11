/*
 * Row-backed entity for a daily-work category, exposing its id, name, selected-customer count and
 * enter type as strings read by column key. Instances can round-trip through JSON. The DAO lists
 * the categories for one account through an SQL string resource.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;

public class MS55_DailyWorkCategoryEntity extends BaseEntity
{
    public String getID()
    {
        return getValue("ID");
    }

    public String getName()
    {
        // These column keys are upper case (NAME, SCCOUNT). The count is returned as text, so
        // callers must parse it themselves.
        return getValue("NAME");
    }
    public String getSelectCustomerCount()
    {
        return getValue("SCCOUNT");
    }

    public String getEnterType()
    {
        return getValue("EnterType");
    }

    public String toJson()
    {
        return JsonUtils.toJson(this);
    }
    public static MS55_DailyWorkCategoryEntity fromJson(String json)
    {
        return JsonUtils.fromJson(json, MS55_DailyWorkCategoryEntity.class);
    }

    public static class DAO extends BaseEntityDao<MS55_DailyWorkCategoryEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<MS55_DailyWorkCategoryEntity> getEntityList(String accountID)
        {
            return super.getList(R.string.sql_dailywork_get_all_category, new Object[]{accountID});
        }

    }
}
