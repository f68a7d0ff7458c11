/*
 * Maps one row of the TS84_DisableCustomerDetail table as string fields, each read through
 * getValueNoNull and written through setValue under its literal column key. The nested DAO saves a
 * list of these rows under TABLE_NAME.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

//废客信息上传记录表
public class TS84_DisableCustomerDetailEntity extends BaseEntity {
    /**
     * Table name handed to the base DAO when saving; the column keys below are separate literals,
     * so each getter and setter pair must use the same key.
     */
    public static final String TABLE_NAME = "TS84_DisableCustomerDetail";

    public String getApplyID() {
        return /*不能null*/ getValueNoNull("ApplyID");
    }

    public void setApplyID(String value) {
        setValue("ApplyID", value);
    }

    public String getIsDelete() {
        return /*不能null*/ getValueNoNull("IsDelete");
    }

    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getPhotoUrl() {
        return /*不能null*/ getValueNoNull("PhotoUrl");
    }

    public void setPhotoUrl(String value) {
        setValue("PhotoUrl", value);
    }

    public String getSequence() {
        return /*不能null*/ getValueNoNull("Sequence");
    }

    public void setSequence(String value) {
        setValue("Sequence", value);
    }

    public String getTID() {
        return /*不能null*/ getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao< TS84_DisableCustomerDetailEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Exceptions from the base save are caught and their stack trace printed here, not passed
         * to the caller.
         */
        public void save(List<TS84_DisableCustomerDetailEntity> entities) {
            try {
                super.save(TABLE_NAME, entities);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
