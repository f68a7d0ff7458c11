/*
 * Describes a route row, adding customer count, day difference, name and type on top of
 * BaseObjectEntity. RouteDao first resolves a cycle id for the logged-in account at the current
 * database time, then lists the routes for that cycle. A separate lookup fetches a single route by
 * route id and visit date.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.BaseObjectEntity;

public class RouteEntity extends BaseObjectEntity {

    public String getCustomerCount() {
        return getValue("CustomerCount");
    }

    public void setCustomerCount(String mCustomerCount) {
        setValue("CustomerCount", mCustomerCount);
    }

    public String getDayDiff() {
        return getValueNoNull("DayDiff");
    }

    public void setDayDiff(String mDayDiff) {
        setValue("DayDiff", mDayDiff);
    }

    public String getRouteName() {
        return getValue("RouteName");
    }

    public String getRouteType() {
        return getValue("RouteType");
    }

    public static class RouteDao extends BaseEntityDao<RouteEntity> {

        public RouteDao(Context context) {
            super(context);
        }

        /**
         * The scalar is cast straight to String, so the query must yield a text value or null. A
         * login entity must also be present, because its account id is read here.
         */
        public String getCycleID() {
            return (String) DBHelper.getScalar(R.string.sql_get_cycle_ID,
                    new Object[]{VSfaApplication.getInstance().getLoginEntity().getAccountID(),
                    VSfaInnerClock.getCurrentDateTime4DB()});
        }

        /**
         * Runs the cycle query again on every call, before the route query.
         */
        public List<RouteEntity> getRouteList() {
            return getList(R.string.sql_get_route_list,
                    new Object[]{getCycleID()});
        }

        public RouteEntity get_route_visit_date_list(String routeId,String visitDate){
            // The arguments are account id, current time, visit date and route id, in that order,
            // to match the placeholders of get_route_visit_date_list. The method returns the first
            // row, or null when nothing matches.
            List<RouteEntity> getRouteList2 =  getListByArgs(R.string.get_route_visitDate_list, new String[] {VSfaApplication.getInstance().getLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB(),visitDate, routeId});
            if (getRouteList2.size() > 0) {
                return getRouteList2.get(0);
            }
            return null;
        }
    }
}
