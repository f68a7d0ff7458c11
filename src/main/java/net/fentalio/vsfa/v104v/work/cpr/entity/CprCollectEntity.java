/*
 * Maps one row of the MS52_CPRCollect table onto string fields, read and written by column name
 * through BaseEntity's getValue and setValue. Its DAO saves lists of rows and sets IsDelete to "0"
 * on each. It also builds rows from MS141 work-template CPR entities: it copies their object
 * fields, item name and value and RS IDs, and adds the customer, the current time and the
 * last-login account and person.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v031v.worktemplate.cpr.entity.MS141_WorkCPRCollectEntity;

public class CprCollectEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS52_CPRCollect";

    public String getCPRItemName(){ return getValue("CPRItemName"); }
    public void setCPRItemName(String value){ setValue("CPRItemName", value); }

    public String getCollectAccountID(){ return getValue("CollectAccountID"); }
    public void setCollectAccountID(String value){ setValue("CollectAccountID", value); }

    public String getCollectDate(){ return getValue("CollectDate"); }
    public void setCollectDate(String value){ setValue("CollectDate", value); }

    public String getCollectPersonID(){ return getValue("CollectPersonID"); }
    public void setCollectPersonID(String value){ setValue("CollectPersonID", value); }

    public String getCustomerID(){ return getValue("CustomerID"); }
    public void setCustomerID(String value){ setValue("CustomerID", value); }

    public String getIsDelete(){ return getValue("IsDelete"); }
    public void setIsDelete(String value){ setValue("IsDelete", value); }

    public String getItemValue(){ return getValue("ItemValue"); }
    public void setItemValue(String value){ setValue("ItemValue", value); }

    public String getObject1ID(){ return getValue("Object1ID"); }
    public void setObject1ID(String value){ setValue("Object1ID", value); }

    public String getObject1Name(){ return getValue("Object1Name"); }
    public void setObject1Name(String value){ setValue("Object1Name", value); }

    public String getObject1Type(){ return getValue("Object1Type"); }
    public void setObject1Type(String value){ setValue("Object1Type", value); }

    public String getObject2ID(){ return getValue("Object2ID"); }
    public void setObject2ID(String value){ setValue("Object2ID", value); }

    public String getObject2Name(){ return getValue("Object2Name"); }
    public void setObject2Name(String value){ setValue("Object2Name", value); }

    public String getObject2Type(){ return getValue("Object2Type"); }
    public void setObject2Type(String value){ setValue("Object2Type", value); }

    public String getRS24ID(){ return getValue("RS24ID"); }
    public void setRS24ID(String value){ setValue("RS24ID", value); }

    public String getRS26ID(){ return getValue("RS26ID"); }
    public void setRS26ID(String value){ setValue("RS26ID", value); }

    public String getRS27ID(){ return getValue("RS27ID"); }
    public void setRS27ID(String value){ setValue("RS27ID", value); }

    public String getRS28ID(){ return getValue("RS28ID"); }
    public void setRS28ID(String value){ setValue("RS28ID", value); }

    public String getTID(){ return getValue("TID"); }
    public void setTID(String value){ setValue("TID", value); }

    public String getVisitRecordID(){ return getValue("VisitRecordID"); }
    public void setVisitRecordID(String value){ setValue("VisitRecordID", value); }


    public static class DAO extends BaseEntityDao<CprCollectEntity> {
        public DAO (Context context) {
            super(context);
        }

        public void save(List<CprCollectEntity> list) {
            // A null or empty list is ignored. Otherwise each item is saved on its own after
            // IsDelete is forced to "0", overwriting any value it held.
            if(list == null || list.size() == 0) return;
            for(CprCollectEntity item : list){
                item.setIsDelete("0");
                save(TABLE_NAME, item);
            }
        }

        /**
         * 保存为CPR(采集)数据
         * @param ms141List
         * @param customerID
         */
        public List<CprCollectEntity> save(List<MS141_WorkCPRCollectEntity> ms141List,String customerID) {
            // ms141List must not be null, since its size is read first; an empty list gives an
            // empty result that is never saved.
            List<CprCollectEntity> ms52List = new ArrayList<>(ms141List.size());
            CprCollectEntity ms52 ;
            for(MS141_WorkCPRCollectEntity ms141 : ms141List){
                ms52 = new CprCollectEntity();
                // Each new row reuses the source entity's TID rather than getting a new one.
                ms52.setTID(ms141.getTID());
                ms52.setIsDelete("0");
                ms52.setObject1ID(ms141.getObject1ID());
                ms52.setObject1Name(ms141.getObject1Name());
                ms52.setObject1Type(ms141.getObject1Type());

                ms52.setObject2ID(ms141.getObject2ID());
                ms52.setObject2Name(ms141.getObject2Name());
                ms52.setObject2Type(ms141.getObject2Type());

                ms52.setCustomerID(customerID);
                // The source's work record ID becomes the row's visit record ID.
                ms52.setVisitRecordID(ms141.getWorkRecordID());

                // The date and the login details are read again for each row, so each row gets its
                // own timestamp.
                ms52.setCollectDate(VSfaInnerClock.getCurrentDateTime4DB());
                ms52.setCollectAccountID(VSfaConfig.getLastLoginEntity().getAccountID());
                ms52.setCollectPersonID(VSfaConfig.getLastLoginEntity().getPersonID());

                ms52.setRS24ID(ms141.getRS24ID());
                ms52.setRS26ID(ms141.getRS26ID());
                ms52.setRS27ID(ms141.getRS27ID());
                // RS28ID is always blank on converted rows; it is not copied from the source.
                ms52.setRS28ID("");
                ms52.setCPRItemName(ms141.getCPRItemName());
                ms52.setItemValue(ms141.getItemValue());
                ms52List.add(ms52);
            }
            // Goes through the list overload, which sets IsDelete again and saves each row; the
            // built rows are returned either way.
            save(ms52List);
            return ms52List;
        }
    }
}
