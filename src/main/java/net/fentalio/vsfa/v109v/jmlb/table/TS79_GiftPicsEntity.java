/*
 * Wraps a gift-picture row (URL, sequence, TID, delete flag) as a BaseEntity addressed by column
 * names, with a DAO that lists rows by passing a single TID as the query argument.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS79_GiftPicsEntity extends BaseEntity {
    public TS79_GiftPicsEntity() {
    }


    /**
     * GiftPicURL can only be read here, because this class has no setter for it.
     */
    public String getGiftPicURL() {
        return getValueNoNull("GiftPicURL");
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public void setSequence(String Sequence) {
        setValue("Sequence", Sequence);
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<TS79_GiftPicsEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Wraps tid in a one-element argument array and forwards top unchanged. How both are
         * applied is decided by BaseEntityDao.getListByArgs.
         */
        public List<TS79_GiftPicsEntity> getListByArgs(int top, final String tid) {
            return super.getListByArgs(top, new String[]{tid});
        }
    }
}
