/*
 * Maps rows of the MS19_VisitPlan table to an entity with string getters and setters over named
 * columns. Its Dao runs SQL kept in string resources and binds the last logged-in account ID as
 * the first parameter of every query. The route query also binds the person ID, the route ID and
 * the current DB-format time, and the today query binds that time as well. save writes a list of
 * entities into MS19_VisitPlan by table name.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * All fields are stored as strings under column names. Count is read with getValue rather than
 * getValueNoNull, and it has no setter.
 */
public class MS19_VisitPlan_Entity extends BaseEntity {
    /**
     * Used by Dao.save as the target table.
     */
    public final static String TABLE_NAME="MS19_VisitPlan";

    public static class Dao extends BaseEntityDao<MS19_VisitPlan_Entity> {

        public Dao(Context context) {
			super(context);
		}

        /**
         * 查询线路计划中的客户列表
         */
        public List<MS19_VisitPlan_Entity> getTodayVisitPlantCustomerList(){
            // The order of the parameters must match the placeholders in the SQL resource: account
            // ID first, then the current DB-format time.
            return getList(R.string.sql_get_today_visit_plant_customer_list,new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(),VSfaInnerClock.getCurrentDateTime4DB()});
        }

        public List<MS19_VisitPlan_Entity> geDateCustomerList(){
            // Binds only the account ID, so the SQL resource must have exactly one placeholder.
            return getList(R.string.sql_getNumberOfThatDay,new Object[]{VSfaConfig.getLastLoginEntity().getAccountID()});
        }

        /**
         * 查询当前线路下的客户计划
         */
        public List<MS19_VisitPlan_Entity> getCustomerListDetailByRouteId(String routeId){
            // Binds four parameters in order: account ID, person ID, routeId and the current
            // DB-format time.
            return getList(R.string.sql_get_selected_route_customer_list_200923,new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaConfig.getLastLoginEntity().getPersonID(), routeId,VSfaInnerClock.getCurrentDateTime4DB()});
        }

        public void save(List<MS19_VisitPlan_Entity> loadedItems) throws Exception {
            // Delegates to BaseEntityDao.save using the table name; any failure propagates to the
            // caller as an Exception.
            super.save(MS19_VisitPlan_Entity.TABLE_NAME, loadedItems);
        }
    }


    public String getAccountID() {
        return getValueNoNull("AccountID");
    }

    public void setAccountID(String accountID) {
        setValue("AccountID",accountID);
    }

    /**
     * Has no setter, so the value only gets filled when it is loaded from a query.
     */
    public String getCount() {
        return getValue("Count");
    }

    public String getCurrentCycleNO() {
        return getValueNoNull("CurrentCycleNO");
    }

    public void setCurrentCycleNO(String currentCycleNO) {
        setValue("CurrentCycleNO", currentCycleNO);
    }

    public String getCustomerID() {
        return getValueNoNull("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID",customerID);
    }

    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String isDelete) {
        setValue("IsDelete",isDelete);
    }

    public String getNextRouteNO() {
        return getValueNoNull("NextRouteNO");
    }

    public void setNextRouteNO(String nextRouteNO) {
        setValue("NextRouteNO", nextRouteNO);
    }

    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String personID) {
        setValue("PersonID",personID);
    }

    public String getRouteID() {
        return getValueNoNull("RouteID");
    }

    public void setRouteID(String routeID) {
        setValue("RouteID", routeID);
    }

    public String getSequence() {
        return getValueNoNull("Sequence");
    }

    public void setSequence(String sequence) {
        setValue("Sequence", sequence);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String tID) {
        setValue("TID", tID);
    }

    public String getVisitActivityID() {
        return getValueNoNull("VisitActivityID");
    }

    public void setVisitActivityID(String visitActivityID) {
        setValue("VisitActivityID", visitActivityID);
    }

    public String getVisitDate() {
        return getValueNoNull("VisitDate");
    }

    public void setVisitDate(String visitDate) {
        setValue("VisitDate", visitDate);
    }
}
