/*
 * Holds one row of previously collected CPR values for a customer and reads or replaces those rows
 * in MS76_CPRCollectLast. The DAO looks rows up by customer, item name and visit record. Its save
 * first deletes the rows of the given visit record and then writes each entity, so saving a visit
 * twice replaces its rows. Most accessors map to column keys of the same name. The MS50 and MS51
 * columns have getters only, and the Object1 and Object2 columns have setters only.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class LastCprCollectEntity extends BaseEntity {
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

    public int getControlType() {
        // Converts MS50_ControlTypeKey with Utils.obj2int, passing -1 as the second argument.
        return Utils.obj2int(getMS50_ControlTypeKey(), -1);
    }

    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String id) {
        setValue("CustomerID", id);
    }

    public String getIsDelete() {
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

    public String getMS50_ControlTypeKey() {
        return getValue("MS50_ControlTypeKey");
    }

    public String getMS50_TID() {
        return getValue("MS50_TID");
    }

    public String getMS51_TID() {
        return getValue("MS51_TID");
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

    public void setObject1ID(String id) {
        // The object columns are write-only here: they are filled before saving and never read
        // back through this class.
        setValue("Object1ID", id);
    }

    public void setObject1Name(String name) {
        setValue("Object1Name", name);
    }

    public void setObject1Type(String type) {
        setValue("Object1Type", type);
    }

    public void setObject2ID(String id) {
        setValue("Object2ID", id);
    }

    public void setObject2Name(String name) {
        setValue("Object2Name", name);
    }

    public void setObject2Type(String type) {
        setValue("Object2Type", type);
    }

    public static class LastCprCollectEntityDao extends BaseEntityDao<LastCprCollectEntity> {

        public LastCprCollectEntityDao(Context context) {
            super(context);
        }

        public List<LastCprCollectEntity> getLastCustomerCollect(String customerId, String cprItemName, String visitRecordId) {
            // Binds customer ID, item name and visit record ID, in that order, to
            // sql_get_last_collect_kpis.
            return getList(R.string.sql_get_last_collect_kpis, new Object[]{customerId, cprItemName, visitRecordId});
        }

        public void save(List<LastCprCollectEntity> entities, String visitRecordId) {
            // A null or empty list returns before the delete, so the rows already stored for the
            // visit stay in place.
            if (entities == null || entities.size() == 0) {
                return;
            }
            // With an empty visit record ID nothing is deleted, and each entity is saved without
            // any prior cleanup.
            if (!TextUtils.isEmpty(visitRecordId)) {
                deleteLastVisitRecordCollect(visitRecordId);
            }
            for (LastCprCollectEntity entity : entities) {
                // Saves the entities one at a time into MS76_CPRCollectLast after the delete, so
                // the visit's old rows are gone before the new ones are written.
                save("MS76_CPRCollectLast", entity);
            }
        }

        public void deleteLastVisitRecordCollect(String visitRecordId) {

            // Runs sql_delete_last_cpr_collect with the visit record ID as its only argument; save
            // calls this before writing.
            DBHelper.execSQLByArgs(R.string.sql_delete_last_cpr_collect, new Object[]{visitRecordId});
        }
    }
}
