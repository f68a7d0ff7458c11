/*
 * Models a print drive log row that exposes its TID, with a Dao whose save writes the entity to
 * MS191_PrintDriveLog and returns the base save's result.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS191_PrintDriveLogEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS191_PrintDriveLog";
    public String getTID() {return getValue("TID");}

    public static class Dao extends BaseEntityDao<MS191_PrintDriveLogEntity>
    {
        public Dao(Context ctx)
        {
           super(ctx);
        }

        public String save(MS191_PrintDriveLogEntity entity) {
            return super.save(TABLE_NAME, entity);
        }
    }
}
