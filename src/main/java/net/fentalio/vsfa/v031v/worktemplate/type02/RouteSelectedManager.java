/*
 * Decides which route, if any, counts as chosen today for a work template by running two stored
 * SQL queries in a fixed order. getTodaySelectedRouteInfo does the lookup, trying today's
 * route-use record first and then a route whose customers were already visited today.
 * getTodaySelectedRouteId and isHadSelectedRouteToday only reduce that result to its key or to a
 * yes or no answer.
 */
package net.fentalio.vsfa.v031v.worktemplate.type02;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class RouteSelectedManager {
    /*
     * 已选择线路,获取
     */
    @Nullable
    public static String getTodaySelectedRouteId(@NonNull String workTemplateId){
        // Returns null both for a blank template ID and for no route found, so callers cannot tell
        // those two cases apart.
        KeyValueEntity todaySelectedRouteInfo=getTodaySelectedRouteInfo(workTemplateId);
        if(todaySelectedRouteInfo==null)return null;
        return todaySelectedRouteInfo.getKey();
    }
    /*
     * 已选择线路,获取
     */
    @Nullable
    public static KeyValueEntity getTodaySelectedRouteInfo(@NonNull String workTemplateId) {
        // A blank template ID is logged as a warning and then treated the same as no route chosen.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(workTemplateId)) {
            LogEx.w("getTodaySelectedRouteInfo", "WorkTemplateID is invalid", workTemplateId);
            return null;
        }
        //已经做了拜访工作,即使拜访了非更改后的线路也认可其已经选择了线路
        //先判断是否已经选择了更改之后的线路
        KeyValueEntity todaySelectedRouteInfo = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.getRouteUseRecord_v210310,
                workTemplateId, VSfaInnerClock.getCurrentDateTime4DB()));
        // The first row is accepted only when its key is non-blank; a row with an empty key falls
        // through to the visited-route query instead of being returned.
        if(todaySelectedRouteInfo!=null&& TextUtils.isNotEmptyAndNotOnlyWhiteSpace(todaySelectedRouteInfo.getKey())){
            LogEx.i("getTodaySelectedRouteInfo", "TodaySelectedRoute", todaySelectedRouteInfo.getKey(),todaySelectedRouteInfo.getValue());
            return todaySelectedRouteInfo;
        }
        //再判断是否已经拜访了任何一个线路的客户(包括之前的线路)
        KeyValueEntity otherRouteInfo = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_get_visited_routeid_template_v210310,
                workTemplateId, VSfaInnerClock.getCurrentDateTime4DB()));
        // Unlike the first result, this fallback row is returned without a key check, so null here
        // means neither query found a row.
        if(otherRouteInfo!=null) {
            LogEx.w("getTodaySelectedRouteInfo", "otherRouteInfo", otherRouteInfo.getKey(),otherRouteInfo.getValue());
        }
        return otherRouteInfo;
    }
    /**
     * 获取当日,该模板是否已经选择过线路(包含更换的或原始的)
     */
    public static boolean isHadSelectedRouteToday(@NonNull String workTemplateId) {
        // True as soon as either query returns a row, including a row with a blank key from the
        // visited-route query.
        return getTodaySelectedRouteInfo(workTemplateId)!=null;
    }
}
