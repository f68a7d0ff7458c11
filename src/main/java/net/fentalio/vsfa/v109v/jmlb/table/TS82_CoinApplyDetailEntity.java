/*
 * Wraps a coin-apply detail row, which pairs an ApplyID with a GiftID and a GiftCount, as a
 * BaseEntity. The row can only be written here, since there are no getters. The nested DAO saves a
 * list of rows to TABLE_NAME in one call.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS82_CoinApplyDetailEntity  extends BaseEntity {
    public static final String TABLE_NAME = "TS82_CoinApplyDetail";

    public TS82_CoinApplyDetailEntity() {
    }

    /**
     * Every column, GiftCount included, is set as a string, so callers convert numbers before
     * setting them.
     */
    public void setApplyID(String applyID) {
        setValue("ApplyID", applyID);
    }

    public void setGiftCount(String giftCount) {
        setValue("GiftCount", giftCount);
    }

    public void setGiftID(String giftID) {
        setValue("GiftID", giftID);
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    public static class DAO extends BaseEntityDao<TS82_CoinApplyDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Failures are printed and rethrown unchecked, so the caller learns that the rows were not
         * saved.
         */
        public void save(List<TS82_CoinApplyDetailEntity> coinApplyDetailEntities) {
               try {
                   // The list goes to the base save in a single call, so callers get one outcome
                   // for all rows.
                   super.save(TABLE_NAME, coinApplyDetailEntities);
               }catch (Exception ex){
                   ex.printStackTrace();
                   // Even a RuntimeException gets wrapped again, so callers must look at getCause
                   // to find the original type.
                   throw new RuntimeException(ex);
               }
        }
    }
}
