/*
 * Row-backed entity for a daily-work object group that links up to two objects, each with an id,
 * name and type key, plus the MS69 and RS31 ids. Values are read by column key. The DAO loads all
 * groups for one account through an SQL string resource. Unlike the sibling entities, it can be
 * written to JSON but has no fromJson.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.R;

public class MS59_DailyWorkObjectGroupEntity extends BaseEntity
{
    public String getMS69_TID()
    {
        return getValue("MS69_TID");
    }

    public String getObject1ID()
    {
        return getValue("Object1ID");
    }

    public String getObject1Name()
    {
        return getValue("Object1Name");
    }

    public String getObject1TypeKey() {
        return getValue("Object1TypeKey");
    }

    public String getObject2ID()
    {
        return getValue("Object2ID");
    }

    public String getObject2Name()
    {
        return getValue("Object2Name");
    }

    public String getObject2TypeKey() {
        return getValue("Object2TypeKey");
    }

    public String getRS31_TID()
    {
        return getValue("RS31_TID");
    }

    public String toJson()
    {
        return JsonUtils.toJson(this);
    }


    public static class DAO extends BaseEntityDao<MS59_DailyWorkObjectGroupEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<MS59_DailyWorkObjectGroupEntity> getEntityList(String accountID)
        {
            return super.getList(R.string.sql_dailywork_get_all_objects, new Object[]{accountID});
        }

    }
}
