/*
 * Stores two customer lists, the candidates and the ones already on the route, as JSON strings
 * under fixed keys in the BaseState named RouteCustomer, so one screen can write them and another
 * can read them. Each getter parses a new LinkedList, which is empty when the stored text is null
 * or blank. Each setter removes its key for a null or empty list, otherwise writes the JSON, and
 * then commits.
 */
package net.fentalio.vsfa.v112v.routemanage;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v112v.routemanage.entity.RouteCustomerEntity;

public class RouteCustomerState extends BaseState{

    private static final String SP_KEY_ALL_CUSTOMERS = "SP_KEY_ALL_CUSTOMERS";   //可选的所有客户
    private static final String SP_KEY_SELECT_CUSTOMERS = "SP_KEY_SELECT_CUSTOMERS";   //已选的客户

    public RouteCustomerState() {
        super("RouteCustomer");
    }

    public List<RouteCustomerEntity.RouteCustomers> getCustomerListTotal(){
        List<RouteCustomerEntity.RouteCustomers> routeCustomers = new LinkedList<>();
        String customerList = getString(SP_KEY_ALL_CUSTOMERS,null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerList)){
            return routeCustomers;
        }
        // Each call builds new entry objects, so changes to the returned entries are not stored
        // until a setter is called with them.
        routeCustomers.addAll(JsonUtils.fromJson(customerList,new TypeToken<ArrayList<RouteCustomerEntity.RouteCustomers>>(){}.getType()));
        return routeCustomers;
    }

    public void setCustomerListTotal(List<RouteCustomerEntity.RouteCustomers> customerListTotal) {
        if (customerListTotal==null || customerListTotal.isEmpty()){
            remove(SP_KEY_ALL_CUSTOMERS);
        }else
            putString(SP_KEY_ALL_CUSTOMERS,JsonUtils.toJson(customerListTotal));
        // Commits after either the remove or the put, so both paths save the change.
        commit();
    }

    public List<RouteCustomerEntity.RouteCustomers> getCustomerListUsed(){
        List<RouteCustomerEntity.RouteCustomers> routeCustomers = new LinkedList<>();
        String customerList = getString(SP_KEY_SELECT_CUSTOMERS,null);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(customerList)){
            return routeCustomers;
        }
        routeCustomers.addAll(JsonUtils.fromJson(customerList,new TypeToken<ArrayList<RouteCustomerEntity.RouteCustomers>>(){}.getType()));
        return routeCustomers;
    }

    public void setCustomerListUsed(List<RouteCustomerEntity.RouteCustomers> customerListUsed) {
        if (customerListUsed==null || customerListUsed.isEmpty()){
            remove(SP_KEY_SELECT_CUSTOMERS);
        }else
            putString(SP_KEY_SELECT_CUSTOMERS,JsonUtils.toJson(customerListUsed));
        // Same rule as setCustomerListTotal: a null or empty list removes the key, and the commit
        // follows either branch.
        commit();
    }
}
