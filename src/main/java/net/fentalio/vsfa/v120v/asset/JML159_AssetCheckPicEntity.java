/*
 * Holds one row of JML159_AssetCheckPic, exposing its columns as strings through getValueNoNull
 * and setValue. Its DAO builds on BaseEntityDao, so the table name is supplied on each save
 * instead of through getTableName.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class JML159_AssetCheckPicEntity extends BaseEntity {

    public static final String TABLE_NAME = "JML159_AssetCheckPic";
    public static class DAO extends BaseEntityDao<JML159_AssetCheckPicEntity> {
        public DAO(Context context) {
            super(context);
        }
        /**
         * Fixes the table argument of the inherited save(String, entity), so callers cannot write
         * this entity to another table.
         */
        public void save(JML159_AssetCheckPicEntity entity){
            super.save(TABLE_NAME,entity);
        }
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getJML158ID() {
        return getValueNoNull("JML158ID");
    }

    public void setJML158ID(String jML158ID) {
        setValue("JML158ID", jML158ID);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String photoURL) {
        setValue("PhotoURL", photoURL);
    }

    /**
     * Sequence is held as text, so any numeric ordering has to convert it first.
     */
    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }
}
