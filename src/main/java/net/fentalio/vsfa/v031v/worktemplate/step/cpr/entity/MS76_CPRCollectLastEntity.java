/*
 * A row of the MS76_CPRCollectLast table with a collected CPR value and its customer, visit and
 * object fields. The DAO replaces all rows of a visit on save and reads a customer's rows through
 * a stored query. The MS50_ and MS51_ columns have getters only, so their values come from query
 * results rather than from code that saves.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

public class MS76_CPRCollectLastEntity extends BaseEntity {
	public static final String TABLE_NAME = "MS76_CPRCollectLast";
    /**
     * Parses MS50_ControlTypeKey to an int, passing -1 as the fallback to Utils.obj2int; for
     * example, "3" gives 3.
     */
    public int getControlType() {return Utils.obj2int(getMS50_ControlTypeKey(),-1);}
    public String getCustomerID(){return getValue("CustomerID");}
    public void setCustomerID(String customerID){ setValue("CustomerID",customerID); }
    /**
     * The getters here use getValue, not getValueNoNull as the other collect entities do.
     */
    public String getIsDelete(){return getValue("IsDelete");}
    public void setIsDelete(String IsDelete){setValue("IsDelete",IsDelete);}
    public String getItemValue(){return getValue("ItemValue");}
    public void setItemValue(String ItemValue){setValue("ItemValue",ItemValue);}

    public String getMS50_ControlTypeKey(){return getValue("MS50_ControlTypeKey");}
    public String getMS50_TID(){return getValue("MS50_TID");}
    public String getMS51_TID(){return getValue("MS51_TID");}

    public String getTID(){return getValue("TID");}
    public void setTID(String TID){setValue("TID",TID);}

    public String getVisitRecordID(){return getValue("VisitRecordID");}
    public void setVisitRecordID(String visitRecordID) {setValue("VisitRecordID",visitRecordID);}

    public void setCPRItemName(String CPRItemName) { setValue("CPRItemName", CPRItemName); }
    public void setCollectAccountID(String CollectAccountID) { setValue("CollectAccountID", CollectAccountID); }
    public void setCollectDate(String CollectDate) { setValue("CollectDate", CollectDate); }
    public void setCollectPersonID(String CollectPersonID) { setValue("CollectPersonID", CollectPersonID); }
    public void setObject1ID(String Object1ID) { setValue("Object1ID", Object1ID); }
    public void setObject1Name(String Object1Name) { setValue("Object1Name", Object1Name); }
    public void setObject1Type(String Object1Type) { setValue("Object1Type", Object1Type); }
    public void setObject2ID(String Object2ID) { setValue("Object2ID", Object2ID); }
    public void setObject2Name(String Object2Name) { setValue("Object2Name", Object2Name); }
    public void setObject2Type(String Object2Type) { setValue("Object2Type", Object2Type); }
    public void setRS24ID(String RS24ID) { setValue("RS24ID", RS24ID); }
    public void setRS26ID(String RS26ID) { setValue("RS26ID", RS26ID); }
    public void setRS27ID(String RS27ID) { setValue("RS27ID", RS27ID); }

	public static class DAO extends BaseEntityDao<MS76_CPRCollectLastEntity> {

		public DAO(Context context) {
			super(context);
		}

        /**
         * A null or empty list returns before anything is deleted, so a visit's old rows survive
         * an empty save. Otherwise a non-empty visitRecordID first removes that visit's rows, and
         * then each entity is saved on its own, one call per row.
         */
        public void save(List<MS76_CPRCollectLastEntity> collectList, String visitRecordID){
            if(collectList == null) return;
            if(collectList.size()==0) return;
            if(!TextUtils.isEmpty(visitRecordID)){
                deleteLastVisitRecordCollect(visitRecordID);
            }
            for(MS76_CPRCollectLastEntity entity:collectList){
                save(TABLE_NAME,entity);
            }
        }

        /**
         * Runs the stored delete with the visit record ID as its only argument.
         */
        public void deleteLastVisitRecordCollect(String visitRecordID) {
            DBHelper.execSQLByArgs(R.string.sql_delete_last_cpr_collect, new Object[]{visitRecordID});
        }

        /**
         * customerID is bound first and rs27Ids third, matching the placeholders of the stored
         * query.
         */
        public List<MS76_CPRCollectLastEntity> getLastCustomerCollect(String customerID,String rs30_id, String rs27Ids) {
            return getList(R.string.sql_get_last_collect_kpis, new Object[]{customerID, "", rs27Ids});
        }

    }
}
