/*
 * Maps one row of the TS120_PaymentProofPic table as string-valued columns on the base entity. A
 * nested DAO saves an entity into that table, and the MS286ID column ties each picture to a
 * payment proof row.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS120_PaymentProofPicEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS120_PaymentProofPic";

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(final String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getMS286ID() {
        return getValueNoNull("MS286ID");
    }

    public void setMS286ID(final String mS286ID) {
        setValue("MS286ID", mS286ID);
    }

    public String getPhotoURL() {
        return getValueNoNull("PhotoURL");
    }

    public void setPhotoURL(final String photoURL) {
        setValue("PhotoURL", photoURL);
    }

    /**
     * Sequence is kept as text, so callers must convert it if they need a number.
     */
    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(final String sequence) {
        setValue("Sequence", sequence);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(final String tID) {
        setValue("TID", tID);
    }

    public static class DAO extends BaseEntityDao<TS120_PaymentProofPicEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Stores the column values set through the setters into TABLE_NAME.
         */
        public void save(TS120_PaymentProofPicEntity entity) {
            super.save(TABLE_NAME, entity);
        }
    }
}
