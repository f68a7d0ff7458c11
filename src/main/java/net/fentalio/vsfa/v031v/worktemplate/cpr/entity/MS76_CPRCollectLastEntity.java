/*
 * Maps rows of the MS76_CPRCollectLast table onto a BaseEntity whose accessors read and write
 * column values by name through getValue and setValue. The nested DAO runs SQL kept as string
 * resources: one query loads a customer's last collected rows, and one statement deletes the rows
 * of a visit record. Its save method ties these together, clearing the visit's stored rows before
 * inserting each given entity, so a visit keeps only the set saved last. Some columns have only
 * getters here, such as MS51_TID, MS50_TID and MS50_ControlTypeKey, and getControlType turns the
 * last one into an int.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class MS76_CPRCollectLastEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS76_CPRCollectLast";
    /**
     * Data access for this table; every method goes through statements referenced by R.string ids,
     * so the SQL text lives in resources rather than in this class.
     */
    public static class DAO extends BaseEntityDao<MS76_CPRCollectLastEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Binds visitRecordID as the only argument of the delete statement held in resources.
         */
        public void deleteLastVisitRecordCollect(String visitRecordID)
        {
            DBHelper.execSQLByArgs(R.string.sql_delete_last_cpr_collect,new Object[]{visitRecordID});
        }

        /**
         * Returns the list the resource query yields for three positional arguments, with
         * customerID first and cprItemCollectTypeID third; the array order must match the
         * placeholders in that SQL.
         */
        public List<MS76_CPRCollectLastEntity> getLastCustomerCollect(String customerID, String cprItemTypeID, String cprItemCollectTypeID)
        {
            return getList(R.string.sql_get_last_collect_kpis, new Object[]{customerID,"",cprItemCollectTypeID});
        }

        /**
         * Replaces a visit's rows, then inserts the new ones. A null or empty list does nothing,
         * so the visit's stored rows stay untouched. An empty visitRecordID skips the delete and
         * only appends. Example: two rows for visit V first delete V's stored rows, then make two
         * single-row save calls.
         */
        public void save(List<MS76_CPRCollectLastEntity> cprCollectLasts, String visitRecordID)
        {
            if(cprCollectLasts != null && cprCollectLasts.size() != 0){
                if (!TextUtils.isEmpty(visitRecordID)) {
                    deleteLastVisitRecordCollect(visitRecordID);
                }

                for (MS76_CPRCollectLastEntity cprCollectLast : cprCollectLasts) {
                    save(MS76_CPRCollectLastEntity.TABLE_NAME, cprCollectLast);
                }
            }
        }
    }
    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String TID)
    {
        setValue("TID",TID);
    }
    /**
     * 消费者ID
     */
    public String getCustomerID()
    {
        return getValue("CustomerID");
    }

    public void setCustomerID(String customerID)
    {
        setValue("CustomerID",customerID);
    }
    /**
     * 门店巡访记录ID
     */
    public String getVisitRecordID()
    {
        return getValue("VisitRecordID");
    }

    public void setVisitRecordID(String visitRecordID)
    {
        setValue("VisitRecordID",visitRecordID);
    }

    public void setCPRItemName(String cprItemName) {
        setValue("CPRItemName",cprItemName);
    }

    public void setCollectAccountID(String collectAccountID) {
        setValue("CollectAccountID",collectAccountID);
    }

    public void setCollectDate(String collectDate) {
        setValue("CollectDate",collectDate);
    }

    public void setCollectPersonID(String collectPersonID) {
        setValue("CollectPersonID",collectPersonID);
    }

    public void setObject1ID(String object1ID) {
        setValue("Object1ID",object1ID);
    }

    public void setObject1Name(String object1Name) {
        setValue("Object1Name",object1Name);
    }

    public void setObject1Type(String object1Type) {
        setValue("Object1Type",object1Type);
    }

    public void setObject2ID(String object2ID) {
        setValue("Object2ID",object2ID);
    }

    public void setObject2Name(String object2Name) {
        setValue("Object2Name",object2Name);
    }

    public void setObject2Type(String object2Type) {
        setValue("Object2Type",object2Type);
    }

    public void setRS24ID(String colunm) {
        setValue("RS24ID",colunm);
    }

    public void setRS26ID(String rs26ID) {
        setValue("RS26ID",rs26ID);
    }

    public void setRS27ID(String rs27ID) {
        setValue("RS27ID",rs27ID);
    }

    public String getItemValue()
    {
        return getValue("ItemValue");
    }

    public void setItemValue(String ItemValue)
    {
        setValue("ItemValue",ItemValue);
    }

    public String getMS51_TID()
    {
        return getValue("MS51_TID");
    }

    public String getMS50_TID()
    {
        return getValue("MS50_TID");
    }

    /**
     * 控件类型，无法解析时返回-1
     */
    public int getControlType()
    {
        // Reads the key through getMS50_ControlTypeKey, so the result reflects only what the
        // loading query put in that column.
        return Utils.obj2int(getMS50_ControlTypeKey(),-1);
    }

    public String getMS50_ControlTypeKey()
    {
        return getValue("MS50_ControlTypeKey");
    }

    public String getIsDelete()
    {
        return getValue("IsDelete");
    }

    public void setIsDelete(String IsDelete)
    {
        setValue("IsDelete",IsDelete);
    }
}
