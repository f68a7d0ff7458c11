/*
 * Wraps a coin-apply picture row as a BaseEntity, tied to its apply through ApplyID and ordered by
 * Sequence. The nested DAO saves a list of rows to TABLE_NAME in one call and reads pictures back
 * for one apply ID.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS81_CoinApplyPicsEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS81_CoinApplyPics";
    public TS81_CoinApplyPicsEntity() {
    }

    /**
     * ApplyPicURL is the only column this class reads back; the others are only written.
     */
    public String getApplyPicURL() {
        return getValueNoNull("ApplyPicURL");
    }

    /**
     * ApplyID ties this picture to its coin apply, and getPicListByApplyId queries by the same
     * value.
     */
    public void setApplyID(String ApplyID) {
        setValue("ApplyID", ApplyID);
    }

    public void setApplyPicURL(String ApplyPicURL) {
        setValue("ApplyPicURL", ApplyPicURL);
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

    public static class DAO extends BaseEntityDao<TS81_CoinApplyPicsEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Exceptions are printed and rethrown unchecked, so the caller learns that the save failed.
         */
        public void save(List<TS81_CoinApplyPicsEntity> coinApplyPicEntities) {
            try {
                // The whole list goes to the base save in one call, so a failure surfaces once for
                // the batch.
                super.save(TABLE_NAME, coinApplyPicEntities);
            }catch (Exception ex){
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        }

        /**
         * Passes applyId as the only query argument and top unchanged to the base lookup.
         */
        public List<TS81_CoinApplyPicsEntity> getPicListByApplyId(int top, final String applyId) {
            return super.getListByArgs(top, new String[]{applyId});
        }
    }
}
