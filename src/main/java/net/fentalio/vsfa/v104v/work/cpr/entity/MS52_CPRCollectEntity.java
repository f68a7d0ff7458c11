/*
 * Represents one collected CPR value in MS52_CPRCollect. It holds the item name and value, the two
 * objects the value refers to, the collecting account, person and date, and the RS24 to RS28
 * links. Each is read and written as a string under a column key of the same name. The DAO saves a
 * list row by row and marks each row as not deleted.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

public class MS52_CPRCollectEntity extends BaseEntity {
    /**
     * DAO.save uses this table name for every entity.
     */
    public static final String TABLE_NAME = "MS52_CPRCollect";

    public String getCPRItemName() {
        return getValue("CPRItemName");
    }

    public void setCPRItemName(String item) {
        setValue("CPRItemName", item);
    }

    public String getCollectAccountID() {
        return getValue("CollectAccountID");
    }

    public void setCollectAccountID(String id) {
        setValue("CollectAccountID", id);
    }

    public String getCollectDate() {
        // Dates are held as plain strings; nothing here parses them or checks their format.
        return getValue("CollectDate");
    }

    public void setCollectDate(String collectDate) {
        setValue("CollectDate", collectDate);
    }

    public String getCollectPersonID() {
        return getValue("CollectPersonID");
    }

    public void setCollectPersonID(String id) {
        setValue("CollectPersonID", id);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String id) {
        setValue("CustomerID", id);
    }

    public String getIsDelete() {
        // IsDelete is a string flag, and DAO.save overwrites it with "0" whatever the caller set.
        return getValue("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete", isDelete);
    }

    public String getItemValue() {
        return getValue("ItemValue");
    }

    public void setItemValue(String value) {
        setValue("ItemValue", value);
    }

    public String getObject1ID() {
        // Object1 and Object2 each carry an ID, name and type. Unlike the last-collect entity,
        // this class has getters as well as setters for them.
        return getValue("Object1ID");
    }

    public void setObject1ID(String id) {
        setValue("Object1ID", id);
    }

    public String getObject1Name() {
        return getValue("Object1Name");
    }

    public void setObject1Name(String name) {
        setValue("Object1Name", name);
    }

    public String getObject1Type() {
        return getValue("Object1Type");
    }

    public void setObject1Type(String type) {
        setValue("Object1Type", type);
    }

    public String getObject2ID() {
        return getValue("Object2ID");
    }

    public void setObject2ID(String id) {
        setValue("Object2ID", id);
    }

    public String getObject2Name() {
        return getValue("Object2Name");
    }

    public void setObject2Name(String name) {
        setValue("Object2Name", name);
    }

    public String getObject2Type() {
        return getValue("Object2Type");
    }

    public void setObject2Type(String type) {
        setValue("Object2Type", type);
    }

    public String getRS24ID() {
        return getValue("RS24ID");
    }

    public void setRS24ID(String id) {
        setValue("RS24ID", id);
    }

    public String getRS26ID() {
        return getValue("RS26ID");
    }

    public void setRS26ID(String rs26Id) {
        setValue("RS26ID", rs26Id);
    }

    public String getRS27ID() {
        return getValue("RS27ID");
    }

    public void setRS27ID(String id) {
        setValue("RS27ID", id);
    }

    public String getRS28ID() {
        return getValue("RS28ID");
    }

    public void setRS28ID(String id) {
        setValue("RS28ID", id);
    }

    public String getTID() {
        // TID is whatever the caller sets; nothing in this class generates it.
        return getValue("TID");
    }

    public void setTID(String id) {
        setValue("TID", id);
    }

    public String getVisitRecordID() {
        return getValue("VisitRecordID");
    }

    public void setVisitRecordID(String id) {
        setValue("VisitRecordID", id);
    }

    public static class DAO extends BaseEntityDao<MS52_CPRCollectEntity> {
        public DAO(Context context) {
            super(context);
        }

        public void save(List<MS52_CPRCollectEntity> entities) {
            // Null or empty input does nothing: no row is saved and no error is raised.
            if (entities == null || entities.size() == 0) {
                return;
            }
            for (MS52_CPRCollectEntity entity : entities) {
                // Sets the caller's own objects to "0", so every row this method writes has
                // IsDelete "0", and the objects keep that value afterwards.
                entity.setIsDelete("0");
                // Each entity is saved separately. Unlike the last-collect DAO, earlier rows are
                // not deleted first.
                save(TABLE_NAME, entity);
            }
        }
    }
}
