/*
 * Maps rows of MS140_WorkRecordExt, which carry CustomerGradeID, IsDelete and TID columns, to
 * named BaseEntity values. The nested DAO saves an entity under TABLE_NAME.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS140_WorkRecordExtEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS140_WorkRecordExt";

    public String getCustomerGradeID(){return getValueNoNull("CustomerGradeID");}
    public void setCustomerGradeID(String value){setValue("CustomerGradeID",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}

    public static class DAO extends BaseEntityDao<MS140_WorkRecordExtEntity> {
        public DAO(Context context) {super(context);}
        /**
         * Fixes the table to TABLE_NAME, so callers pass only the entity.
         */
        public void save(MS140_WorkRecordExtEntity entity){super.save(TABLE_NAME,entity);}
    }
}
