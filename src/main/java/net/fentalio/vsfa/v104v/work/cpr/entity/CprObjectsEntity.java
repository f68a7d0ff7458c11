/*
 * Exposes a CPR object row as two ID, type key and name triples plus MS51_TID, all read as
 * strings. A nested DAO lists the rows of one group.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class CprObjectsEntity extends BaseEntity {
    /**
     * All accessors here are read-only; the values come from the columns the query returns.
     */
    public String getObject1ID(){
        return getValue("Object1ID");
    }

    public String getObject1TypeKey() {
        return getValue("Object1TypeKey");
    }

    public String getObject1Name(){
        return getValue("Object1Name");
    }

    public String getObject2ID(){
        return getValue("Object2ID");
    }

    public String getObject2TypeKey() {
        return getValue("Object2TypeKey");
    }

    public String getObject2Name(){
        return getValue("Object2Name");
    }

    public String getMS51_TID(){
        return getValue("MS51_TID");
    }

    public static class DAO extends BaseEntityDao<CprObjectsEntity> {
        public DAO(Context context) {
            super(context);
        }

        public List<CprObjectsEntity> getCprObjectEntityList(String groupId) {
            // Binds groupId as the single argument to sql_cpr_get_obj_items and returns one entity
            // per row.
            return super.getList(R.string.sql_cpr_get_obj_items, new Object[]{groupId});
        }
    }
}
