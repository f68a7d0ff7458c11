/*
 * Maps one row of the MS299_SalePutAppeal table as named string fields held by the base entity,
 * with a nested DAO that writes an entity into that table. The appeal dialog fills every field,
 * saves the entity through the DAO and then queues the row for upload by its TID.
 */
package net.fentalio.vsfa.v114v.jmlxlsb.sh2;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/** 促销费申诉数据库字典类 */
public class MS299_SalePutAppealEntity extends BaseEntity {
    /**
     * Also used as the table name when the appeal dialog queues the row for upload.
     */
    public static final String TABLE_NAME = "MS299_SalePutAppeal";

    public String getAppealDate() {
        // Each getter reads through getValueNoNull under the same column name its setter writes.
        return this.getValueNoNull("AppealDate");
    }
    public void setAppealDate(String value) {
        setValue("AppealDate", value);
    }

    public String getAppealPersonID() {
        return this.getValueNoNull("AppealPersonID");
    }
    public void setAppealPersonID(String value) {
        setValue("AppealPersonID", value);
    }

    public String getIsDelete() {
        return this.getValueNoNull("IsDelete");
    }
    public void setIsDelete(String value) {
        setValue("IsDelete", value);
    }

    public String getRemark() {
        return this.getValueNoNull("Remark");
    }
    public void setRemark(String value) {
        setValue("Remark", value);
    }

    public String getSalePutID() {
        // The appeal dialog sets this to the id of the MS214 record being appealed.
        return this.getValueNoNull("SalePutID");
    }
    public void setSalePutID(String value) {
        setValue("SalePutID", value);
    }

    public String getTID() {
        return this.getValueNoNull("TID");
    }
    public void setTID(String value) {
        setValue("TID", value);
    }

    public static class DAO extends BaseEntityDao<MS299_SalePutAppealEntity>
    {
        public DAO(Context context) {
            super(context);
        }

        public void save(MS299_SalePutAppealEntity entity) {
            // Always writes to TABLE_NAME, so callers never pass a table name.
            super.save(TABLE_NAME, entity);
        }
    }
}
