/*
 * Holds one code-count detail row of TS136_CodeCountDetail, with WorkRecordID and WorkCPRCollectID
 * columns and every column accessed as a string by name; the DAO saves a single row or a list into
 * the fixed table.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class TS136_CodeCountDetailEntity extends BaseEntity {
    public static final String TABLE_NAME = "TS136_CodeCountDetail";

    /**
     * The column name CPRItmeID is used exactly as spelled; changing the spelling here would
     * address a different column.
     */
    public String getCPRItmeID() {
        return getValueNoNull("CPRItmeID");
    }

    public void setCPRItmeID(String str) {
        setValue("CPRItmeID", str);
    }

    public String getCodeValue() {
        return getValueNoNull("CodeValue");
    }

    public void setCodeValue(String str) {
        setValue("CodeValue", str);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String str) {
        setValue("IsDelete", str);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String str) {
        setValue("TID", str);
    }

    public String getWorkCPRCollectID() {
        return getValueNoNull("WorkCPRCollectID");
    }

    public void setWorkCPRCollectID(String str) {
        setValue("WorkCPRCollectID", str);
    }

    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String str) {
        setValue("WorkRecordID", str);
    }
    public static class DAO extends BaseEntityDao<TS136_CodeCountDetailEntity> {
        public DAO(Context context) {
            super(context);
        }

        /**
         * Both overloads pass TABLE_NAME to BaseEntityDao and let any Exception propagate, so
         * callers must handle a failed write.
         */
        public void save(TS136_CodeCountDetailEntity codeCountDetailEntity) throws Exception {
            super.save(TABLE_NAME, codeCountDetailEntity);
        }

        /**
         * The list overload hands the whole list to the base save in a single call.
         */
        public void save(List<TS136_CodeCountDetailEntity> codeCountDetailEntityList) throws Exception {
            super.save(TABLE_NAME, codeCountDetailEntityList);
        }
    }
}
