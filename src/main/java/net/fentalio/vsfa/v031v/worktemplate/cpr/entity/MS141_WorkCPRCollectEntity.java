/*
 * Maps one row of the MS141_WorkCPRCollect table as a BaseEntity whose columns are read and
 * written by name. The nested DAO writes a list of these rows into that table through
 * BaseEntityDao. Each accessor pairs getValueNoNull for reads with setValue for writes on a fixed
 * column key, so any column not listed here can only be reached through the BaseEntity methods
 * directly.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS141_WorkCPRCollectEntity extends BaseEntity {
    /**
     * The table name the DAO passes to BaseEntityDao.save; it must match the database table.
     */
    public static final String TABLE_NAME = "MS141_WorkCPRCollect";

    /**
     * Needs a Context for its base class and adds only a typed save for this table.
     */
    public static class DAO extends BaseEntityDao<MS141_WorkCPRCollectEntity> {

        public DAO(Context context) {
            super(context);
        }

        /**
         * Hands the whole list to the base save under TABLE_NAME; any failure is thrown back to
         * the caller.
         */
        public void save(List<MS141_WorkCPRCollectEntity> systemCodeDetails) throws Exception {
            super.save(TABLE_NAME, systemCodeDetails);
        }
    }

    /**
     * Column keys in these accessors are case-sensitive strings and must match the table's column
     * names exactly.
     */
    public String getCPRItemName() {
        return getValueNoNull("CPRItemName");
    }

    public void setCPRItemName(String value) {
        setValue("CPRItemName", value);
    }
    public String getItemValue() {
        return getValueNoNull("ItemValue");
    }

    public void setItemValue(String value) {
        setValue("ItemValue", value);
    }
    /**
     * Object1 and Object2 each have their own ID, Name and Type columns, all held as strings.
     */
    public String getObject1ID() {
        return getValueNoNull("Object1ID");
    }

    public void setObject1ID(String value) {
        setValue("Object1ID", value);
    }
    public String getObject1Name() {
        return getValueNoNull("Object1Name");
    }

    public void setObject1Name(String value) {
        setValue("Object1Name", value);
    }
    public String getObject1Type() {
        return getValueNoNull("Object1Type");
    }

    public void setObject1Type(String value) {
        setValue("Object1Type", value);
    }
    public String getObject2ID() {
        return getValueNoNull("Object2ID");
    }

    public void setObject2ID(String value) {
        setValue("Object2ID", value);
    }
    public String getObject2Name() {
        return getValueNoNull("Object2Name");
    }

    public void setObject2Name(String value) {
        setValue("Object2Name", value);
    }
    public String getObject2Type() {
        return getValueNoNull("Object2Type");
    }

    public void setObject2Type(String value) {
        setValue("Object2Type", value);
    }
    /**
     * RS24ID, RS26ID and RS27ID are plain string columns with no checks on what is set.
     */
    public String getRS24ID() {
        return getValueNoNull("RS24ID");
    }

    public void setRS24ID(String value) {
        setValue("RS24ID", value);
    }
    public String getRS26ID() {
        return getValueNoNull("RS26ID");
    }

    public void setRS26ID(String value) {
        setValue("RS26ID", value);
    }
    public String getRS27ID() {
        return getValueNoNull("RS27ID");
    }

    public void setRS27ID(String value) {
        setValue("RS27ID", value);
    }
    /**
     * IsDelete can only be written through this class; reading it back needs getValue on the base
     * entity.
     */
    public void setIsDelete(String value){ setValue("IsDelete", value); }
    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String value) {
        setValue("TID", value);
    }
    public String getWorkRecordID() {
        return getValueNoNull("WorkRecordID");
    }

    public void setWorkRecordID(String value) {
        setValue("WorkRecordID", value);
    }


}
