/*
 * Reads gift rows for an application through SQL stored as string resources, each row a key-value
 * entity read by the column names in the KEY_ constants. GiftCount is the only field with a
 * setter, so it is the one value callers change on a loaded entity.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class ApplyGiftEntity extends BaseEntity {
    private static final String KEY_AvaliableStock = "AvaliableStock";
    private static final String KEY_GiftCount = "GiftCount";
    private static final String KEY_GiftName = "GiftName";
    private static final String KEY_Price = "Price";
    private static final String KEY_TID = "TID";

    public String getAvaliableStock() {
        return getValueNoNull(KEY_AvaliableStock);
    }

    public String getGiftCount() {
        return getValueNoNull(KEY_GiftCount);
    }

    public void setGiftCount(final String giftCount) {
        setValue(KEY_GiftCount, giftCount);
    }

    public String getGiftName() {
        return getValueNoNull(KEY_GiftName);
    }

    public String getPrice() {
        return getValueNoNull(KEY_Price);
    }

    public String getTID() {
        return getValueNoNull(KEY_TID);
    }

    public static class DAO extends BaseEntityDao<ApplyGiftEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * The SQL behind SQLRes must take exactly one parameter, bound to applyTid; getList works
         * the same way with searchTxt.
         */
        public List<ApplyGiftEntity> getGiftsByApplyId(int SQLRes, final String applyTid) {
            return super.getListByArgs(SQLRes, new String[] { applyTid });
        }

        public List<ApplyGiftEntity> getList(int SQLRes, final String searchTxt) {
            return super.getListByArgs(SQLRes, new String[] {searchTxt});
        }
    }
}
