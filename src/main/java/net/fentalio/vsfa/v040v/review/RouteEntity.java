/*
 * Route rows read from the local database; column values are fetched by name through getValue,
 * plus a customer count kept only in memory. The nested DAO looks up the current cycle for the
 * logged-in account at the current time, and lists that cycle's routes. It also builds an ordered
 * map from each review route to its customer rows, running one customer query per route.
 */
package net.fentalio.vsfa.v040v.review;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class RouteEntity extends BaseObjectEntity {

    /**
     * Held in a plain field rather than in the entity's value map, so getValue cannot see it and
     * it stays empty unless a caller sets it.
     */
    private String mCustomerCount;

    public String getAddress() {
        return getValue("Address");
    }

    public String getCustomerCount() {
        return mCustomerCount;
    }

    public void setCustomerCount(String customerCount) {
        mCustomerCount = customerCount;
    }

    public String getCustomerName() {
        return getValue("CustomerName");
    }

    /**
     * ValidDate must match "yyyy-MM-dd HH:mm:ss SSS" exactly. On a parse failure, the stack trace
     * is printed and goal stays null, and that null is passed to the formatter as is.
     */
    public String getFormatedValidDate(String pattern) {
        Date goal = null;
        try {
            goal = DateTimeUtils.parse("yyyy-MM-dd HH:mm:ss SSS", getValidDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateTimeUtils.getFormatedDateTime(pattern, goal);
    }

    public String getRouteName() {
        return getValue("RouteName");
    }

    public String getRouteType() {
        return getValue("RouteType");
    }

    public String getValidDate() {
        return getValue("ValidDate");
    }

    public static class RouteDao extends BaseEntityDao<RouteEntity> {
        public RouteDao(Context context) {
            super(context);
        }

        /**
         * The query arguments are, in order, the last login's account ID and the current date-time
         * in the database format; the single value returned is cast to String.
         */
        public String getCycleID() {
            return (String) DBHelper.getScalar(R.string.sql_get_cycle_ID, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()});
        }

        /**
         * Runs the cycle lookup on every call, and uses its result as the only query parameter.
         */
        public List<RouteEntity> getRouteList() {
            return this.getList(R.string.sql_get_route_list, new Object[]{getCycleID()});
        }

        public Map<RouteEntity, List<RouteEntity>> getStockList() {
            List<RouteEntity> areaNameList = getList(R.string.sql_get_review_route_list, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(),
                    VSfaInnerClock.getCurrentYMD3()});
            // LinkedHashMap keeps the routes in the order the query returned them when the map is
            // iterated.
            Map<RouteEntity, List<RouteEntity>> areaNameXCustomerList = new LinkedHashMap<RouteEntity, List<RouteEntity>>();
            for (int i = 0; i < areaNameList.size(); i++) {
                RouteEntity entity = areaNameList.get(i);
                // Issues one extra query per route, keyed by that route's TID; ten routes mean
                // eleven queries in all.
                List<RouteEntity> customerList = getList(R.string.sql_get_review_route_customer_list, new Object[]{entity.getTID()});
                areaNameXCustomerList.put(entity, customerList);
            }
            return areaNameXCustomerList;
        }
    }

}
