/*
 * Decides which route a customer is on today: it prefers the latest route-use record for today and
 * falls back to today's visit records. A null result means no route has been chosen yet. Both
 * lookups use the current date-time from the app's inner clock, so the result can change once the
 * day changes.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class RouteSelectedManager {

    public static boolean isHadSelectedRouteToday(@NonNull String customerId) {
        return null != getTodaySelectedRouteId(customerId);
    }

    /**
     * 获取今天该客户选定的线路Id
     *
     * @param customerId 客户Id
     * @return 返回当前已经使用的线路Id, 如果还没选择过, 则返回null
     */
    public static @Nullable
    String getTodaySelectedRouteId(@NonNull String customerId) {
        //如果客户今天在MS169中登记过, 则取最后登记的线路
        MS169_RouteUseRecordEntity ms169_routeUseRecordEntity = getLastRouteUseRecord(customerId);
        // A record whose route ID is blank or whitespace-only counts as no record, so the lookup
        // drops through to the visit records.
        if (null != ms169_routeUseRecordEntity && !TextUtils.isEmptyOrOnlyWhiteSpace(ms169_routeUseRecordEntity.getRouteID())) {
            return ms169_routeUseRecordEntity.getRouteID();
        }

        //或者是根据今天客户是否登记过销售拜访记录
        String visitedRouteId = getHadVisitedRoutedToday().get(customerId);
        if (!TextUtils.isEmpty(visitedRouteId)) {
            return visitedRouteId;
        }
        return null;
    }

    /**
     * 根据今天的拜访记录, 获取客户-拜访线路Id的Map
     *
     * @return 今天所有拜访记录中的 客户-拜访线路Id的字典
     */
    @NonNull
    private static Map<String/*CustomerId*/, String/*VisitRouteID*/> getHadVisitedRoutedToday() {
        // Each call runs the query again and builds a map of every customer visited today; a
        // customer with no visit today has no entry, so the lookup gives no route.
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_visited_routeid_template,
                new String[]{VSfaInnerClock.getCurrentDateTime4DB()}));
    }

    private static @Nullable
    MS169_RouteUseRecordEntity getLastRouteUseRecord(@NonNull String customerId) {
        return new MS169_RouteUseRecordEntity.Dao(VSfaApplication.getInstance())
                .getLastRouteUseRecord(customerId, VSfaInnerClock.getCurrentDateTime4DB());
    }
}
