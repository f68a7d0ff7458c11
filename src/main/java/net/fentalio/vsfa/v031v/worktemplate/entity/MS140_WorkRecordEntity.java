/*
 * Maps one work record row of table MS140_WorkRecord onto a BaseEntity, where every getter and
 * setter reads or writes a named column through getValue, getValueNoNull or setValue. The nested
 * DAO writes entities under TABLE_NAME. It also answers two per-customer questions with SQL. The
 * first is whether a non-deleted record exists with today's WorkDate. The second is which
 * non-deleted record has the latest EndDateTime.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS140_WorkRecordEntity extends BaseEntity {
    /**
     * Table name that DAO.save hands to the base save. The two queries below spell the same name
     * out literally, so a rename must change both places.
     */
    public static final String TABLE_NAME = "MS140_WorkRecord";

    public String getAccountID(){return getValueNoNull("AccountID");}
    public void setAccountID(String value){setValue("AccountID",value);}
    public String getAccuracy(){return getValueNoNull("Accuracy");}
    public void setAccuracy(String value){setValue("Accuracy",value);}
    public String getCustomerID(){return getValueNoNull("CustomerID");}
    public void setCustomerID(String value){setValue("CustomerID",value);}
    public String getCustomerName(){return getValueNoNull("CustomerName");}
    public void setCustomerName(String value){setValue("CustomerName",value);}
    public String getDeliveryTaskID(){return getValueNoNull("DeliveryTaskID");}
    public void setDeliveryTaskID(String value){setValue("DeliveryTaskID",value);}
    public String getEndAccuracy(){return getValueNoNull("EndAccuracy");}
    public void setEndAccuracy(String value){setValue("EndAccuracy",value);}
    public String getEndDateTime(){return getValueNoNull("EndDateTime");}
    public void setEndDateTime(String value){setValue("EndDateTime",value);}
    public String getEndLAT(){return getValueNoNull("EndLAT");}
    public void setEndLAT(String value){setValue("EndLAT",value);}
    public String getEndLNG(){return getValueNoNull("EndLNG");}
    public void setEndLNG(String value){setValue("EndLNG",value);}
    public String getEndLocation(){return getValueNoNull("EndLocation");}
    public void setEndLocation(String value){setValue("EndLocation",value);}
    public String getIsDelete(){return getValueNoNull("IsDelete");}
    public void setIsDelete(String value){setValue("IsDelete",value);}
    /**
     * Reads through getValue rather than the NoNull variant used by most getters. OrderDate,
     * OrderStatusValue and TotalSum do the same, and those three have no setters in this class.
     */
    public String getIsOutLine(){return getValue("IsOutLine");}
    public void setIsOutLine(String value){setValue("IsOutLine",value);}
    public String getLAT(){return getValueNoNull("LAT");}
    public void setLAT(String value){setValue("LAT",value);}
    public String getLNG(){return getValueNoNull("LNG");}
    public void setLNG(String value){setValue("LNG",value);}
    public String getLocation(){return getValueNoNull("Location");}
    public void setLocation(String value){setValue("Location",value);}
    public String getOrderDate(){return getValue("OrderDate");}
    public String getOrderStatusValue(){return getValue("OrderStatusValue");}
    public String getPersonID(){return getValueNoNull("PersonID");}
    public void setPersonID(String value){setValue("PersonID",value);}
    public String getPersonName(){return getValueNoNull("PersonName");}
    public void setPersonName(String value){setValue("PersonName",value);}
    public String getRemark(){return getValueNoNull("Remark");}
    public void setRemark(String value){setValue("Remark",value);}
    public String getRouteID(){return getValueNoNull("RouteID");}
    public void setRouteID(String value){setValue("RouteID",value);}
    public String getRoutePlanID(){return getValueNoNull("RoutePlanID");}
    public void setRoutePlanID(String value){setValue("RoutePlanID",value);}
    public String getStartDateTime(){return getValueNoNull("StartDateTime");}
    public void setStartDateTime(String value){setValue("StartDateTime",value);}
    public String getTID(){return getValueNoNull("TID");}
    public void setTID(String value){setValue("TID",value);}
    public String getTotalSum(){return getValue("TotalSum");}
    public String getVehicleID(){return getValueNoNull("VehicleID");}
    public void setVehicleID(String value){setValue("VehicleID",value);}
    public String getWorkDate(){return getValueNoNull("WorkDate");}
    public void setWorkDate(String value){setValue("WorkDate",value);}
    @NonNull
    public String getWorkTemplateID(){return getValueNoNull("WorkTemplateID");}
    public void setWorkTemplateID(String value){setValue("WorkTemplateID",value);}

    /**
     * PhoneModel, RS65ID and WorkStepGroupID can be written from this class but have no getter
     * here.
     */
    public void setPhoneModel(String value){setValue("PhoneModel",value);}
    public void setRS65ID(String value){setValue("RS65ID",value);}
    public void setWorkStepGroupID(String value){setValue("WorkStepGroupID",value);}
    public static class DAO extends BaseEntityDao<MS140_WorkRecordEntity> {
        public DAO(Context context) {super(context);}
        public void save(MS140_WorkRecordEntity entity){
            super.save(TABLE_NAME,entity);
        }
        /**
         * Static, so it needs no DAO instance. A null customerID becomes TextUtils.valueOfNoNull's
         * result before binding. Because the query filters on a single CustomerID, COUNT(DISTINCT
         * CustomerID) can only be 0 or 1. Both sides keep only their first ten characters before
         * date(), so the time of day is ignored. Any WorkDate that date() cannot parse yields NULL
         * and never matches.
         */
        public static boolean isHadVisitedToday(String customerID){
            int count = DBHelper.getIntByArgs("\n" +
                    "SELECT COUNT(DISTINCT CustomerID)\n" +
                    "FROM MS140_WorkRecord\n" +
                    "WHERE IsDelete = 0\n" +
                    "  AND CustomerID = ?1\n" +
                    "  AND date(substr(WorkDate, 1, 10)) = date(substr(?2, 1, 10))",new String[]{TextUtils.valueOfNoNull(customerID),VSfaInnerClock.getCurrentDateTime4DB()});
            // Any matching row on today's date counts as visited, however many records that day
            // holds.
            return count>0;
        }
        /**
         * 根据客户ID来查询此客户最后一次拜访的信息
         */
        public MS140_WorkRecordEntity getLastVisitInfo(String customerID){
            // Takes the single non-deleted record with the greatest EndDateTime. Unlike
            // isHadVisitedToday, customerID is bound as passed, without a null substitution.
            return getItemByArgs("select *\n" +
                    "from MS140_WorkRecord\n" +
                    "where IsDelete = 0\n" +
                    "  and CustomerID = ?1\n" +
                    "order by EndDateTime desc\n" +
                    "limit 1;",new String[]{customerID});
        }
    }
}
