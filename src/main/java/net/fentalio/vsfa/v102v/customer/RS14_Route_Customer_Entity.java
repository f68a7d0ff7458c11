/*
 * Maps rows of the RS14_Route_Customer table that link customers to routes, with a DAO that lists
 * rows by route or by route and customer, and saves one row or a list. Both queries take their SQL
 * text from Android string resources, and the IDs are passed as bind arguments in the order shown.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class RS14_Route_Customer_Entity extends BaseEntity {
    public static final String TABLE_NAME="RS14_Route_Customer";

    /**
     * Unlike the accessors of the other entities, these getters use getValue rather than
     * getValueNoNull.
     */
    public String getCustomerID() {
        return getValue("CustomerID");
    }

    public void setCustomerID(String customerID) {
        setValue("CustomerID",customerID);
    }

    public String getTID() {
        return getValue("TID");
    }

    public void setTID(String TID){
        setValue("TID",TID);
    }


    public void setIsDelete(String isDelete){
        setValue("IsDelete",isDelete);
    }

    /**
     * The column key is written as [Order] because ORDER is an SQL keyword, and the brackets quote
     * it as an identifier.
     */
    public void setOrder(String order) {
        setValue("[Order]",order);
    }

    public void setRouteID(String mRouteID) {
        setValue("RouteID",mRouteID);
    }

    public static class Dao extends BaseEntityDao<RS14_Route_Customer_Entity> {
        public Dao(Context context) {
            super(context);
        }

        /**
         * 获取RS14_Route_Customer中的路线和客户信息，按照路线ID进行
         * @param mRouteID 路线ID
         * @return RS14_Route_Customer_Entity
         */
        public List<RS14_Route_Customer_Entity> getRS14List(String mRouteID){
            return getList(R.string.getRs14List,mRouteID);
        }

        public List<RS14_Route_Customer_Entity> getRS14ByRouteIDAndCustomerID(String mRouteID, String mCustomerId){
            return getList(R.string.sql_getRS14ByRouteIDAndCustomerID,mRouteID,mCustomerId);
        }

        /**
         * Both save overloads declare Exception, so callers must handle or rethrow it.
         */
        public void save(RS14_Route_Customer_Entity entity) throws Exception {
            save(RS14_Route_Customer_Entity.TABLE_NAME,entity);
        }
        public void save(List<RS14_Route_Customer_Entity> entityList) throws Exception {
            save(RS14_Route_Customer_Entity.TABLE_NAME,entityList);
        }
    }
}
