/*
 * Row of JML138_WSXY_BillPic that holds one photo URL for a bill referenced by JML137ID. A
 * Sequence value, stored as a string, orders the photos. The nested DAO saves rows into this
 * table.
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class JML138_WSXY_BillPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "JML138_WSXY_BillPic";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getJML137ID() {
        return getValueNoNull("JML137ID");
    }

    public void setJML137ID(String value) {
        setValue("JML137ID", value);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String value) {
        setValue("PhotoURL", value);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<JML138_WSXY_BillPicEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(JML138_WSXY_BillPicEntity entity){
            // Passes the table name as a literal that must stay equal to TABLE_NAME.
            super.save("JML138_WSXY_BillPic", entity);
        }
    }

}
