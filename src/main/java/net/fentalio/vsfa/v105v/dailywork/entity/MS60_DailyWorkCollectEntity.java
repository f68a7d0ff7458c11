/*
 * Row-backed entity for the data collected during a daily work, with paired getters and setters
 * over BaseEntity values keyed by column name. Its DAO reads the rows for one daily work and saves
 * a list into the MS60_DailyWorkCollect table. It also keeps a separate last-collection copy in
 * MS77_DailyWorkCollectLast, replacing the earlier copy for the same work item. Every save sets
 * IsDelete to "0" on each passed object before writing it.
 */
package net.fentalio.vsfa.v105v.dailywork.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * 工作中的需要填写的数据
 */
public class MS60_DailyWorkCollectEntity extends BaseEntity
{
    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public String getCollectAccountID() {
        return getValue("CollectAccountID");
    }

    public void setCollectAccountID(String value) {
        setValue("CollectAccountID", value);
    }

    public String getCollectDate() {
        return getValue("CollectDate");
    }

    public void setCollectDate(String value) {
        setValue("CollectDate", value);
    }

    public String getCollectPersonID() {
        return getValue("CollectPersonID");
    }

    public void setCollectPersonID(String value) {
        setValue("CollectPersonID", value);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value) {
        setValue("CustomerID", value);
    }

    public String getDailyWorkID() {
        return getValue("DailyWorkID");
    }

    public void setDailyWorkID(String value) {
        setValue("DailyWorkID", value);
    }

    public String getIsDelete() {
        return getValue("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    /**
     * The getter is named Object1ID, but the column key is ObjectID, unlike Object2ID; queries and
     * saved rows must use ObjectID.
     */
    public String getObject1ID() {
        return getValue("ObjectID");
    }

    public void setObject1ID(String value) {
        setValue("ObjectID", value);
    }

    public String getObject1Name() {
        return getValue("Object1Name");
    }

    public void setObject1Name(String value) {
        setValue("Object1Name", value);
    }

    public String getObject1Type() {
        return getValue("Object1Type");
    }

    public void setObject1Type(String value) {
        setValue("Object1Type", value);
    }

    public String getObject2ID() {
        return getValue("Object2ID");
    }

    public void setObject2ID(String value) {
        setValue("Object2ID", value);
    }

    public String getObject2Name() {
        return getValue("Object2Name");
    }

    public void setObject2Name(String value) {
        setValue("Object2Name", value);
    }

    public String getObject2Type() {
        return getValue("Object2Type");
    }

    public void setObject2Type(String value) {
        setValue("Object2Type", value);
    }

    /**
     * The RS31 getter and setter likewise use the key RS31ID rather than RS31TID.
     */
    public String getRS31TID() {
        return getValue("RS31ID");
    }

    public void setRS31TID(String value) {
        setValue("RS31ID", value);
    }

    public String getRS32ID() {
        return getValue("RS32ID");
    }

    public void setRS32ID(String value) {
        setValue("RS32ID", value);
    }

    public String getRS33ID() {
        return getValue("RS33ID");
    }

    public void setRS33ID(String value) {
        setValue("RS33ID", value);
    }

    public static class DAO extends BaseEntityDao<MS60_DailyWorkCollectEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<MS60_DailyWorkCollectEntity> getList(String dailyWorkId)
        {
            // The second parameter is the current date-time in database format, so the SQL can
            // compare rows against the present moment.
            return getList(R.string.sql_get_list_daily_work, new Object[]{dailyWorkId, VSfaInnerClock.getCurrentDateTime4DB()});
        }

        public void save(List<MS60_DailyWorkCollectEntity> list)
        {
            // Each passed entity is changed before it is saved, so callers afterwards see IsDelete
            // set to "0".
            for (MS60_DailyWorkCollectEntity collectEntity : list)
            {
                collectEntity.setIsDelete("0");
                super.save(MS60_DailyWorkCollectEntity.TABLE_NAME, collectEntity);
            }
        }

        public void save(List<MS60_DailyWorkCollectEntity> list,String lastWorkItemID)
        {
            // A null or empty list returns before anything is deleted, so the previous last copy
            // stays in place.
            if(list == null || list.size() == 0)return;
            // Old rows for this work item are removed before inserting, so the last copy holds
            // only this list. Without an id nothing is deleted, and the new rows are added
            // alongside any existing ones.
            if(!TextUtils.isEmpty(lastWorkItemID))deleteLastDailyWorkCollectByWorkID(lastWorkItemID);
            for (MS60_DailyWorkCollectEntity collectEntity : list)
            {
                collectEntity.setIsDelete("0");
                super.save("MS77_DailyWorkCollectLast", collectEntity);
            }
        }

        public void deleteLastDailyWorkCollectByWorkID(String lastWorkItemID)
        {
            // Detail rows are deleted before the main rows.
            DBHelper.execSQL(R.string.sql_delete_dialy_work_last_detail_collect,new Object[]{lastWorkItemID});
            DBHelper.execSQL(R.string.sql_delete_dialy_work_last_collect,new Object[]{lastWorkItemID});

        }
    }
    /**
     * Table used by save(list); the last-copy table is named inline in save(list, lastWorkItemID).
     */
    public static final String TABLE_NAME = "MS60_DailyWorkCollect";
}
