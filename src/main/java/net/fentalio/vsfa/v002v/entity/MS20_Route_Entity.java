/*
 * Models a route row with its name, customer count, type and day difference, plus a Dao that
 * resolves route names and lists routes. getRouteList depends on getCycleID, which looks up the
 * cycle from the last login's account ID and the inner clock's current time.
 * getCurrentVisitRouteName prefers a route planned for today and otherwise uses the route ID it is
 * given.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS20_Route_Entity extends BaseEntity {
    public String getRouteName() {
        return getValue("RouteName");
    }

    public String getCustomerCount() {
        return getValue("CustomerCount");
    }

    public void setCustomerCount(String value) {
        setValue("CustomerCount", value);
    }

    public String getRouteType() {
        return getValue("RouteType");
    }

    @NonNull
    public String getTID() {
        return getValueNoNull("TID");
    }

    public String getDayDiff() {
        return getValueNoNull("DayDiff");
    }

    public void setDayDiff(String value) {
        setValue("DayDiff", value);
    }

    /**
     * 同Dao.getCurrentVisitRouteName
     */
    public static CharSequence getCurrentVisitRouteName(String currentRouteID) {
        return Dao.getCurrentVisitRouteName(currentRouteID);
    }

    public static class Dao extends BaseEntityDao<MS20_Route_Entity> {
        public Dao(Context ctx) {
            super(ctx);
        }

        @NonNull
        public static CharSequence getCurrentVisitRouteName(String currentRouteID) {
            // The inner query offers today's planned route IDs plus the passed ID as a fallback,
            // so it still yields a row when nothing is planned for the date. With no ORDER BY, the
            // candidate that LIMIT 1 keeps follows the union's result order. Dates compare only
            // their first 10 characters.
            String sql = "SELECT RouteName FROM MS20_Route WHERE IsDelete=0 \n" +
                "AND TID = (\n" +
                "\tSELECT DISTINCT RouteID FROM MS19_VisitPlan WHERE IsDelete=0 AND date(substr(VisitDate, 1, 10)) = date(substr(?1, 1, 10)) \n" +
                "\tUNION\n" +
                "\tSELECT ?2 AS RouteID\n" +
                "\tLIMIT 1\n" +
                ") LIMIT 1";
            // A missing route name becomes a non-null string through valueOfNoNull, which matches
            // the @NonNull contract.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(sql, new String[]{VSfaInnerClock.getCurrentDateTime4DB(), currentRouteID}));
        }

        public static String getRouteName(String routeID) {
            // A null routeID passes through valueOfNoNull first, so the query always gets a
            // non-null bound argument.
            return DBHelper.getStringByArgs("select RouteName from MS20_Route where TID=?1"
                , new String[]{TextUtils.valueOfNoNull(routeID)});
        }

        public String getCycleID() {
            // The account ID and the current time are bound in this order to the sql_get_cycle_ID
            // query, and the result is cast to String.
            return (String) DBHelper.getScalar(R.string.sql_get_cycle_ID, new Object[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB()});
        }

        public List<MS20_Route_Entity> getRouteList() {
            // When no cycle is found, valueOfNoNull turns the null ID into a non-null argument, so
            // the route query still runs.
            return getList(R.string.sql_get_route_list, new Object[]{TextUtils.valueOfNoNull(getCycleID())});
        }

        public MS20_Route_Entity getRouteVisitDateList(String routeID, String visitDate) {
            // Arguments are bound by position: account ID, current time, the given visitDate, then
            // routeID, which reverses the method's own parameter order.
            return getItemByArgs(R.string.get_route_visitDate_list, new String[]{VSfaConfig.getLastLoginEntity().getAccountID(), VSfaInnerClock.getCurrentDateTime4DB(), visitDate, routeID});
        }

    }
}
