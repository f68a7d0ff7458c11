/*
 * Maps one row of the TS128_CompetingProductCusPic table as string columns accessed by name
 * through BaseEntity. It holds a photo URL, a sequence, a delete flag and a CompetingProductCusID
 * value, and the nested DAO saves rows into that table.
 */
package net.fentalio.vsfa.v119v.competing;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

@SuppressWarnings({"WeakerAccess"})
public class TS128_CompetingProductCusPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS128_CompetingProductCusPic";

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public String getCompetingProductCusID() {
        return getValueNoNull("CompetingProductCusID");
    }

    public void setCompetingProductCusID(String competingProductCusID) {
        setValue("CompetingProductCusID", competingProductCusID);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(String photoURL) {
        setValue("PhotoURL", photoURL);
    }

    // Sequence is kept as a string like every other column, so any numeric ordering has to convert
    // it first.
    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public static class DAO extends BaseEntityDao<TS128_CompetingProductCusPicEntity> {

        public DAO(Context context) {
            super(context);
        }


        /**
         * Always writes to TS128_CompetingProductCusPic through the base DAO's save.
         */
        public void save(TS128_CompetingProductCusPicEntity entity) {
            super.save(TABLE_NAME, entity);
        }


    }
}
