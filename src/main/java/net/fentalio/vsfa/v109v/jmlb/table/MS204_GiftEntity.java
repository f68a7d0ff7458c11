/*
 * Maps a gift row of MS204_Gift onto a key-value entity, holding name, price, stock, available
 * stock, status and soft-delete flag as strings.
 */
package net.fentalio.vsfa.v109v.jmlb.table;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * Package-private, so only classes in this package can use it; ApplyGiftEntity reads
 * AvaliableStock, GiftName and Price under the same column names.
 */
class MS204_GiftEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS204_Gift";

    public String getAvaliableStock() {
        return getValueNoNull("AvaliableStock");
    }

    public void setAvaliableStock(String avaliableStock) {
        setValue("AvaliableStock", avaliableStock);
    }

    public String getGiftName() {
        return getValueNoNull("GiftName");
    }

    public void setGiftName(String giftName) {
        setValue("GiftName", giftName);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getPrice() {
        return getValueNoNull("Price");
    }

    public void setPrice(String Price) {
        setValue("Price", Price);
    }

    public String getStatusKey() {
        return getValueNoNull("StatusKey");
    }

    public void setStatusKey(String statusKey) {
        setValue("StatusKey", statusKey);
    }

    public String getStock() {
        return getValueNoNull("Stock");
    }

    public void setStock(String stock) {
        setValue("Stock", stock);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tid) {
        setValue("TID", tid);
    }

    /**
     * Private, so it is usable only inside MS204_GiftEntity, and it adds nothing beyond the
     * constructor to what BaseEntityDao provides.
     */
    private static class DAO extends BaseEntityDao<MS204_GiftEntity> {
        public DAO(Context context) {
            super(context);
        }

    }
}
