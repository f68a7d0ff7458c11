/*
 * Reads tenant configuration from the CM01_LesseeCM table and turns each entry into a typed
 * setting for the rest of the app. Values come either from a CM56_PersonCM personal override or
 * from getValueByServerType. That method loads all live rows of one server type, MAIN or SECOND,
 * into a key-value map once and keeps it in the shared WhenFullInitSyncThenAutoClearCache, so
 * later reads are served from memory. Second-first reads look at SECOND rows only in the
 * IS_DEV_FOR_Server_SFA_FangXiao build with a dual-server login, and otherwise use the main path.
 * Typed helpers parse the resulting string as int, double, bool (only 1 is true) or list, falling
 * back to build-dependent defaults. Feature switches, small UI helpers and product-list filters
 * are built on top of these helpers, and several of them cache their own results under fixed keys
 * in the same cache.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity.KpiItemEntity;
import net.fentalio.vsfa.v129v.jmlmp.GaoJiDutyAndBabyMomManager;

import org.json.JSONObject;

/**
 * Only static members and constants live here, so the class holds no instance state. Shared state
 * lives in WhenFullInitSyncThenAutoClearCache and the local database, which makes call order
 * matter only where a method fills cache keys that another method then reads.
 */
@SuppressWarnings("ALL")
public class CM01_LesseeCM {
    /**
     * Main-path value, so a personal CM56 value takes precedence. obj2int falls back to 0 when
     * nothing usable is stored.
     */
    public static int getImageExpirationTime() {
        return Utils.obj2int(getValueOnlyFromMainServer("图片保留天数"), 0);
    }
    /**
     * Runs the query once per server type and caches the resulting key-to-value map under "CM01."
     * + serverType, for example "CM01.MAIN" or "CM01.SECOND". Later calls read only that map, so
     * new rows show up only after the cache entry is removed. Only rows with IsDelete = 0 and
     * Belong = 1 are loaded. A key with no row yields "" rather than null, so callers can test
     * blank values without a null check.
     */
    @NonNull
    private static String getValueByServerType(String code, String serverType) {
        final String cacheKey = "CM01." + serverType;
        // put returns the map it stores, so the first call both fills the cache and uses the fresh
        // map in one expression. The unchecked cast assumes that nothing else writes another type
        // under a "CM01."-prefixed server key.
        Map<String, String> map = WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey) ? (Map<String, String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey)
                : WhenFullInitSyncThenAutoClearCache.put(cacheKey, DBHelper.getStringMap(DBHelper.getCursorByArgs("SELECT DISTINCT LesseeCMKey,\n" +
                "                LesseeCMValue\n" +
                "FROM CM01_LesseeCM\n" +
                "WHERE IsDelete = 0\n" +
                "  AND Belong = 1\n" +
                "  AND f_server_type = ?1", new String[]{serverType})));
        return TextUtils.valueOfNoNull(map.get(code));
    }

    /**
     * Reads SECOND rows only. Unlike the main path, no personal override is consulted here, and a
     * missing key gives "".
     */
    @NonNull
    public static String getValueOnlyFromSecondServer(String code) {
        return getValueByServerType(code, "SECOND");
    }

    /**
     * A non-blank CM56_PersonCM value for the same code wins. Otherwise the value comes from the
     * MAIN map, or "" when there is no row. Every main-only getter below goes through here, so
     * personal overrides reach all of them.
     */
    @NonNull
    public static String getValueOnlyFromMainServer(String code) {
        String result = CM56_PersonCM.getString(code);
        // Blank or whitespace-only personal values count as unset, so an empty personal entry
        // never hides the server value.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(result))
        {
            return result;
        }
        return getValueByServerType(code, "MAIN");
    }

    /**
     * 同getValueOnlyFromMainServer：主服务器的配置值(有个人配置时优先)，没有时为""
     */
    @NonNull
    public static String getValue(String code) {
        return getValueOnlyFromMainServer(code);
    }

    /**
     * 标签文字大小(sp)，未配置时为0(保持布局中的大小)
     */
    public static int getReportTagTextSizeSp() {
        // Goes through the second-first path, so in dual-server mode a SECOND value can override
        // the main one.
        return getIntFromSecondServerFirstThenMainServer("ReportTagTextSizeSp", 0);
    }

    /**
     * Only the IS_DEV_FOR_Server_SFA_FangXiao build with a last login in dual-server mode looks at
     * SECOND rows. In every other case, including that build before any login, the main path
     * answers. So no SECOND value is ever returned outside dual-server mode.
     */
    public static String getValueFromSecondServerFirstThenMainServer(String code) {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && lastLoginEntity.isEnabledDualServerMode())
            {
                // A non-blank SECOND value is returned as stored, with no personal override
                // applied on top of it.
                String secondValue = getValueOnlyFromSecondServer(code);
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(secondValue))
                {
                    return secondValue;
                }
                // A blank SECOND value is not final: the main path, including its personal
                // override, still gets a chance, so dual-server tenants may configure only the
                // keys that differ.
                return getValueOnlyFromMainServer(code);
            }

            return getValueOnlyFromMainServer(code);
        }
        else
        {
            return getValueOnlyFromMainServer(code);
        }
    }

    /**
     * True only when obj2int yields 1. Its fallback here is 0, so an unset code is false and a
     * stored "0" is false too.
     */
    public static boolean getBoolFromSecondServerFirstThenMainServer(String code) {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer(code), 0);
    }

    /**
     * The caller's default is turned into 1 or 0 for obj2int's fallback. Example: with
     * defaultValue=true and no row, obj2int returns 1, so the result is true. An explicit "0"
     * still gives false.
     */
    public static boolean getBoolFromSecondServerFirstThenMainServer(String code, boolean defaultValue) {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer(code), defaultValue?1:0);
    }

    /**
     * A blank result from either server is replaced by defaultValue, so a stored whitespace-only
     * value never reaches the caller.
     */
    public static String getValueFromSecondServerFirstThenMainServer(String code, String defaultValue) {
        String value = getValueFromSecondServerFirstThenMainServer(code);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value))
        {
            return value;
        }

        return defaultValue;
    }

    /**
     * Inverted flag: the result is true unless C312 reads as 1 on the main path, so an unset C312
     * gives true.
     */
    @Deprecated
    public static boolean getGPSIsHidden() {
        return !getBoolOnlyFromMainServer("C312");
    }

    /**
     * Main-only counterpart of the second-first bool. Only a value that obj2int turns into 1 is
     * true, and an unset code is false.
     */
    public static boolean getBoolOnlyFromMainServer(String code) {
        return 1 == Utils.obj2int(getValueOnlyFromMainServer(code), 0);
    }

    /**
     * Main-only bool whose default becomes obj2int's fallback of 1 or 0. A stored "0" overrides
     * even a true default.
     */
    public static boolean getBoolOnlyFromMainServer(String code, boolean defaultValue) {
        return 1 == Utils.obj2int(getValueOnlyFromMainServer(code), defaultValue?1:0);
    }

    /**
     * Returns defaultValue as given when the main value is blank, null included; isDutyHSYDs
     * relies on this by passing null.
     */
    public static String getValueOnlyFromMainServer(String code, String defaultValue) {
        String value = getValueOnlyFromMainServer(code);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value))
        {
            return value;
        }

        return defaultValue;
    }

    /**
     * obj2double parses the main-path value, and defaultValue is used where obj2double falls back.
     * The photo-check thresholds below use this.
     */
    public static double getDoubleOnlyFromMainServer(String code, double defaultValue) {
        return Utils.obj2double(getValueOnlyFromMainServer(code), defaultValue);
    }

    /**
     * The int form of the main-path value; defaultValue is used where obj2int falls back.
     */
    public static int getIntOnlyFromMainServer(String code, int defaultValue) {
        return Utils.obj2int(getValueOnlyFromMainServer(code), defaultValue);
    }


    /**
     * The string, or defaultValue when it is blank, is turned into a list by
     * getListFromCacheFirstNotFromDB. The cache key is the bare code, shared with the main-only
     * list getters.
     */
    @NonNull
    public static List<String> getListFromSecondServerFirstThenMainServer(String code, String defaultValue) {
        return getListFromCacheFirstNotFromDB(code, getValueFromSecondServerFirstThenMainServer(code, defaultValue));
    }

    /**
     * The cache is keyed by the code alone, so whichever list getter first asks for a code fixes
     * the list for later calls, whatever value or default they pass. Example: "0;0.5;1" becomes
     * ["0","0.5","1"], "200,500" becomes ["200","500"], and "1;2,3" becomes ["1","2,3"]. A blank
     * value gives an empty ArrayList. Lists from Arrays.asList are fixed-size, so callers must
     * copy them before adding or removing.
     */
    @NonNull
    private static List<String> getListFromCacheFirstNotFromDB(String code, String value) {
        List<String> resultList = WhenFullInitSyncThenAutoClearCache.containsKey(code) ?
                (List<String>) WhenFullInitSyncThenAutoClearCache.get(code) : null;
        // A cached empty list is not null, so an empty config is also remembered and not split
        // again.
        if(resultList == null)
        {
            //含有';'时按';'分隔,否则按','分隔
            resultList = TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value) ?
                    Arrays.asList(TextUtils.fastSplit(value.contains(";") ? ';': ',', value)) : new ArrayList<>();
            // The same list object is handed to every later caller, so changing it in place would
            // change the setting for all of them.
            WhenFullInitSyncThenAutoClearCache.put(code, resultList);
        }
        return resultList;
    }

    /**
     * Second-first list with no default: a blank value gives an empty list.
     */
    @NonNull
    public static List<String> getListFromSecondServerFirstThenMainServer(String code) {
        return getListFromCacheFirstNotFromDB(code, getValueFromSecondServerFirstThenMainServer(code));
    }

    /**
     * Main-only list. defaultValue replaces a blank value before splitting, so the default follows
     * the same ';' or ',' rule.
     */
    @NonNull
    public static List<String> getListOnlyFromMainServer(String code, String defaultValue) {
        return getListFromCacheFirstNotFromDB(code, getValueOnlyFromMainServer(code, defaultValue));
    }

    /**
     * Main-only list with no default; blank gives an empty list that stays cached under the code.
     */
    @NonNull
    public static List<String> getListOnlyFromMainServer(String code) {
        return getListFromCacheFirstNotFromDB(code, getValueOnlyFromMainServer(code));
    }


    /**
     * Second-first int with obj2int's fallback of 0.
     */
    public static int getIntFromSecondServerFirstThenMainServer(String code) {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer(code), 0);
    }

    /**
     * Second-first int in which defaultValue is used only where obj2int falls back, so a stored
     * "0" still gives 0.
     */
    public static int getIntFromSecondServerFirstThenMainServer(String code, int defaultValue) {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer(code), defaultValue);
    }

    /**
     * C423 on the main path as an int, 3 when unset. What each number means is decided by the
     * callers.
     */
    public static int getTakeOverOrShareCustomerType(){
        return Utils.obj2int(getValueOnlyFromMainServer("C423"),3);
    }
    /**
     * Defaults to true in the IS_DEV_FOR_JMLMP and IS_DEV_FOR_JMLMP_JXS builds and to false
     * elsewhere, unless configured.
     */
    public static boolean isAccountAddNeedSelectPersonBelong(){
        return getBoolFromSecondServerFirstThenMainServer("AccountAdd.NeedSelectPersonBelong", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Its default is the exact opposite of the PersonBelong switch above, so with no config
     * exactly one of the two selections is requested.
     */
    public static boolean isAccountAddNeedSelectRole(){
        return getBoolFromSecondServerFirstThenMainServer("AccountAdd.NeedSelectRole", !(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS));
    }

    /**
     * Main-only; an unset IsTakePhoto4Sell gives false.
     */
    public static boolean isEnableTakePhoto4SellPic() {
        return getBoolOnlyFromMainServer( "IsTakePhoto4Sell");
    }
    /**
     * Defaults to true, so the forced-photo rule applies unless a value other than 1 is stored.
     */
    public static boolean isEnableTakePhoto4SellPicAndForceNeedPhoto() {
        return getBoolOnlyFromMainServer( "IsTakePhoto4SellAndForceNeedPhoto", true);
    }

    /**
     * Order counterpart of the sell photo flag, main-only, false when unset.
     */
    public static boolean isEnableTakePhoto4OrderPic() {
        return getBoolOnlyFromMainServer( "IsTakePhoto4Order");
    }
    /**
     * Defaults to true like the sell variant; a stored "0" turns it off.
     */
    public static boolean isEnableTakePhoto4OrderPicAndForceNeedPhoto() {
        return getBoolOnlyFromMainServer( "IsTakePhoto4OrderAndForceNeedPhoto", true);
    }

    /**
     * The print-button codes share the C385 prefix, with one suffix per screen. This one defaults
     * to true in the JMLMP builds.
     */
    public static boolean isShowPrintButtonAtOrderAllInOne(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385.OrderAllInOne", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Same default rule as the all-in-one order button, for the VOL order screen.
     */
    public static boolean isShowPrintButtonAtOrderVOL(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385.VOL", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Return-sales print button, off unless C385.ReturnSales reads 1.
     */
    public static boolean isShowPrintButtonAtReturnSales(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385.ReturnSales");
    }

    /**
     * Sell print button, off unless C385.Sell reads 1.
     */
    public static boolean isShowPrintButtonAtSell(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385.Sell");
    }
    /**
     * Plain C385 without a suffix controls the collections screen;
     * isShowMakeCollectionsPrintButton forwards here.
     */
    public static boolean isShowPrintButtonAtMakeCollections(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385");
    }

    /**
     * 同isShowPrintButtonAtMakeCollections
     */
    public static boolean isShowMakeCollectionsPrintButton(){
        return isShowPrintButtonAtMakeCollections();
    }

    /**
     * A separate switch for the print-all action on the collections screen, false when unset.
     */
    public static boolean isShowPrintButtonAtMakeCollectionsOfPrintAll() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("C385.PrintAll");
    }

    /**
     * Compares the raw C387 string with "1" exactly, with no numeric parsing, unlike the
     * obj2int-based bool getters.
     */
    public static boolean isHadHeXiao(){
        return "1".equals(isHadHeXiaoRawValue());
    }
    /**
     * All three conditions must hold: V5 (C564), C387 equal to "1", and EnablePrePayment. The &&
     * chain stops reading config at the first false.
     */
    public static boolean isEnablePrePayment(){
        return CM01_LesseeCM.isEnableV5() && CM01_LesseeCM.isHadHeXiao()
                && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnablePrePayment");
    }
    /**
     * The raw C387 string from the second-first path, "" when unset.
     */
    public static String isHadHeXiaoRawValue(){
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C387");
    }


    /**
     * Defaults to true except in the IS_DEV_FOR_JMLMP and IS_DEV_FOR_WeiLongCx builds.
     */
    public static boolean isNeedLimitExchangeAmount(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isNeedLimitExchangeAmount", !BuildConfig.IS_DEV_FOR_JMLMP&&!BuildConfig.IS_DEV_FOR_WeiLongCx);
    }


    /**
     * Exact "1" on the main path; any other text, blank included, is false.
     */
    public static boolean getIsShowScore() {
        return "1".equals(CM01_LesseeCM.getValueOnlyFromMainServer("C354"));
    }

    /**
     * Exact "1" match on C370, main path only.
     */
    public static boolean isCostAutomaticAduit() {
        return "1".equals(CM01_LesseeCM.getValueOnlyFromMainServer("C370"));
    }

    /**
     * The default "01" means an unset C390 counts as enabled; only a stored value other than "01"
     * disables it.
     */
    public static boolean isEnableProductLastSalesPrice() {
        return "01".equals(CM01_LesseeCM.getValueOnlyFromMainServer("C390", "01")) ;
    }

    /**
     * Exact "1" match on C383, main path.
     */
    public static boolean isOpenPingFen() {
        return "1".equals(CM01_LesseeCM.getValueOnlyFromMainServer("C383"));
    }

    /**
     * Exact "1" match on C331, main path.
     */
    public static boolean isOpenNavigatMap() {
        return "1".equals(CM01_LesseeCM.getValueOnlyFromMainServer("C331"));
    }

    /**
     * Falls back to "1,2,3,4" when C313 is blank. Both reads go through the main path; the second
     * one returns the same value the check saw.
     */
    @NonNull
    public static String getRadioButtonSequence() {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getValueOnlyFromMainServer("C313")))
        {
            return "1,2,3,4";
        }
        return CM01_LesseeCM.getValueOnlyFromMainServer("C313");
    }

    /**
     * A substring test for the character '3', so the default "1,2,3,4" counts, and so does any
     * entry that merely contains a 3, such as "13".
     */
    public static boolean getRadioButtonSequenceIsHadReview() {
        return getRadioButtonSequence().contains("3");
    }

    /**
     * Returned as decimal text, for example "90" when C343 is unset.
     */
    public static String getMaxLimitedDate() {
        return String.valueOf(Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C343"), 90));
    }

    /**
     * Receipt footer text, second-first, "" when unset.
     */
    public static String getReceiptEndInfo() {
        return getValueFromSecondServerFirstThenMainServer("C324");
    }

    /**
     * Receipt header text, second-first, "" when unset.
     */
    public static String getReceiptStartInfo() {
        return getValueFromSecondServerFirstThenMainServer("C323");
    }
    /**
     * Receipt title, second-first, "" when unset.
     */
    public  static String getReceipTitle(){
        return getValueFromSecondServerFirstThenMainServer("C325");
    }

    /**
     * An empty white list lets every role see the meeting menu. Otherwise only a current role ID
     * that appears exactly in the list gets it.
     */
    public static boolean isNeedAddMeetingMenuOfCurrentRole() {
        final List<String> whiteRoleIDList = CM01_LesseeCM.getListOnlyFromMainServer("AddMeetingMenuItemWhiteRoleIDList");
        if(whiteRoleIDList.isEmpty())
        {
            return true;
        }

        return whiteRoleIDList.contains(VSfaConfig.getCurrentRoleID());
    }

    /**
     * The configured position defaults to 2, and only an exact match with the caller's position
     * returns true.
     */
    public static boolean isNeedAddMeetingMenuAtPosition(int position) {
        final int showAtPosition = CM01_LesseeCM.getIntOnlyFromMainServer("AddMeetingMenuAtPosition", 2);
        return showAtPosition == position;
    }


    /**
     * Defaults to true everywhere except the IS_DEV_FOR_Server_SFA_FangXiao build.
     */
    public static boolean isCoinNeedOnline() {
        return getBoolFromSecondServerFirstThenMainServer("isCoinNeedOnline", !BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao);
    }

    /**
     * Defaults to true except in the IS_DEV_FOR_JMLMF build.
     */
    public static boolean isEnableExchangeCoin() {
        return getBoolFromSecondServerFirstThenMainServer("EnableExchangeCoin", !BuildConfig.IS_DEV_FOR_JMLMF);
    }



    /**
     * Offset in days from C434, second-first, 1 when unset.
     */
    public static int getExpectedDeliveryDateOffsetDays(){
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("C434"), 1);
    }
    /**
     * The first entry of the radius list is passed as the default to getUserSelectedSearchRadius,
     * so a user choice can override it. With the built-in list the default is 200.
     */
    public static int getDefaultSearchRadius() {
        List<Integer> defaultSearchRadiusList = getDefaultSearchRadiusList();
        if(defaultSearchRadiusList.isEmpty())
        {
            return VSfaConfig.getUserSelectedSearchRadius(200);
        }
        return VSfaConfig.getUserSelectedSearchRadius(defaultSearchRadiusList.get(0));
    }

    /**
     * A blank config becomes "200,500,1000", which gives [200, 500, 1000]. The split is on ','
     * only, and the result is rebuilt on every call instead of going through the shared list
     * cache.
     */
    @NonNull
    public static List<Integer> getDefaultSearchRadiusList() {
        String radiusValue = getValueFromSecondServerFirstThenMainServer("DefaultSearchRadiusList");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(radiusValue))
        {
            radiusValue = "200,500,1000";
        }

        List<Integer> result = new ArrayList<>();
        // obj2int is called without a default, so a non-numeric piece gets obj2int's own fallback,
        // and it still takes a slot in the list.
        for (String s : TextUtils.fastSplit(',', TextUtils.valueOfNoNull(radiusValue))) {
            result.add(Utils.obj2int(s));
        }
        return result;
    }

    /**
     * The relative H5 page path used when the main value is blank.
     */
    @NonNull
    public static String getWorkStepFinishVisitWebViewUrl() {
        return getValueOnlyFromMainServer("WorkStepFinishVisitWebViewUrl", "/H5/Module/FinishVisit/FinishVisit.dist/#/pages/index/index");
    }

    /**
     * Expects exactly two entries, a label and a page path, for example "Label;/path". Any other
     * count, an empty config included, falls back to the built-in pair.
     */
    public static List<String> getMyHomeLeftButtonConfig() {
        List<String> xList = getListOnlyFromMainServer("MyHomeLeftButtonConfig", "");
        if(xList.size() != 2)
        {
            xList = Arrays.asList("我的评价", "/H5/Module/Mengniu/view.visit.comment.ng.html");
        }

        return xList;
    }

    /**
     * Same two-entry rule as the left button, with its own key and built-in pair.
     */
    public static List<String> getMyHomeRightButtonConfig() {
        List<String> xList = getListOnlyFromMainServer("MyHomeRightButtonConfig", "");
        if(xList.size() != 2)
        {
            xList = Arrays.asList("拜访信息", "/H5/Module/Reports/Visit/Visit.aspx");
        }

        return xList;
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JMLMP_JXS build.
     */
    public static boolean isEnableDefaultDisplayAllJieSuanAccount(){
        return getBoolFromSecondServerFirstThenMainServer("DefaultDisplayAllJieSuanAccount", BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Main-only and defaults to true, so only a stored non-1 value turns the frequent refresh off.
     */
    public static boolean isDeliveryListRefreshOffen(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("DeliveryListRefreshOffen", true);
    }

    /**
     * C318 as an int, 30 when unset.
     */
    public static int getAttendanceGpsTimeOut()  {
        return Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C318"), 30);
    }

    /**
     * Resolves the main image host once and caches the string under "CM01.Main.ImageServerHost".
     * The channel comes from getImageUploadChannel, which also honours a personal override.
     */
    @NonNull
    public static String getImageServerHost()
    {
        if(WhenFullInitSyncThenAutoClearCache.containsKey("CM01.Main.ImageServerHost"))
        {
            return (String) WhenFullInitSyncThenAutoClearCache.get("CM01.Main.ImageServerHost");
        }

        return WhenFullInitSyncThenAutoClearCache.put("CM01.Main.ImageServerHost", getImageServerHost(getImageUploadChannel(), "MAIN"));
    }

    /**
     * Same as the main host, but both the channel and the host keys come from SECOND rows, cached
     * under their own key.
     */
    @NonNull
    public static String getImageServerHostFromSecondServer()
    {
        if(WhenFullInitSyncThenAutoClearCache.containsKey("CM01.Second.ImageServerHost"))
        {
            return (String) WhenFullInitSyncThenAutoClearCache.get("CM01.Second.ImageServerHost");
        }

        return WhenFullInitSyncThenAutoClearCache.put("CM01.Second.ImageServerHost", getImageServerHost(getImageUploadChannelFromSecondServer(), "SECOND"));
    }
    /**
     * A non-blank CDNDomain for the server type wins outright. Otherwise the channel code picks
     * the host: "1" to "4" fill a bucket (a C339 key) and an endpoint (a C340 key) into a fixed
     * URL pattern per channel, while "0", "5" and any other code return C303 as stored. Results
     * from the two public wrappers are cached, but direct calls to this overload are not.
     */
    public static String getImageServerHost(String channel, String serverType) {


        // The CDN value is read for the same server type as the channel, so SECOND and MAIN can
        // use different CDNs.
        String cdnDomain = getValueByServerType("CDNDomain", serverType);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(cdnDomain))
        {
            LogEx.i("CDN前缀=", cdnDomain);
            return cdnDomain;
        }

        // valueOfNoNull turns a null channel into "", because a switch on a null String throws
        // NullPointerException; "" then falls into the C303 branch.
        switch (TextUtils.valueOfNoNull(channel))
        {
            // "0", "5" and unknown codes share this branch. A blank C303 is logged and a toast is
            // shown, but the blank value is still returned.
            case QINIU:
            case UCLOUD:
            default:
            {
                String result = getValueByServerType("C303", serverType);
                if (TextUtils.isEmptyOrOnlyWhiteSpace(result)) {
                    LogEx.w("CM01_LesseeCM.getSyncImageUrl()获得的数据为空；缺少CM01表的C303配置数据导致无法下载图片!");
                    ToastEx.makeTextAndShowLong(R.string.label_LeakOfParamError);
                }
                return result;
            }
            // The two %s slots are filled in order, bucket from C339 first and endpoint from C340
            // second.
            case ALI_YUN:
                return String.format("http://%s.%s.aliyuncs.com/",
                        getValueByServerType("C339", serverType),
                        getValueByServerType("C340", serverType));
            // Same bucket-then-endpoint order, using the .OBS-suffixed keys.
            case HUAWEI:
                return String.format("http://%s.obs.%s.myhuaweicloud.com/",
                        getValueByServerType("C339.OBS", serverType),
                        getValueByServerType("C340.OBS", serverType));
            // Same order, using the .BOS-suffixed keys.
            case BAI_DU:
                return String.format("http://%s.%s.bcebos.com/",
                        getValueByServerType("C339.BOS", serverType),
                        getValueByServerType("C340.BOS", serverType));
            case TENCENT://{bucket}.cos.{endpoint}.myqcloud.com/{key}
                return String.format("http://%s.cos.%s.myqcloud.com/",
                        getValueByServerType("C339.COS", serverType),
                        getValueByServerType("C340.COS", serverType));
        }
    }

    /**
     * Raw C560 from the main path, "" when unset.
     */
    @NonNull
    public static String getBuVersion() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("C560");
    }

    /**
     * Off unless EnableShowPayTaxH5 reads 1.
     */
    public static boolean EnableShowPayTaxH5() {
        return getBoolFromSecondServerFirstThenMainServer("EnableShowPayTaxH5");
    }

    /**
     * Defaults to true; getFeeMonthAmountAvgType returns "0" whenever this is off.
     */
    public static boolean isEnableFeeMonthAmountAvgType1ByDays() {
        return getBoolFromSecondServerFirstThenMainServer("EnableFeeMonthAmountAvgType1ByDays", true);
    }
    /**
     * Main-only list cached under its code; empty when unset.
     */
    @NonNull
    public static List<String> getEnableVOL2WorkTemplateIDList() {
        return CM01_LesseeCM.getListOnlyFromMainServer("EnableVOL2.WorkTemplateIDList");
    }

    /**
     * Reads DisableSearchDistanceLimit, so a true result turns the distance limit off.
     */
    public static boolean isEnableSearchCustomerNameOnlyAndDisableDistanceLimit(){
        return getBoolFromSecondServerFirstThenMainServer("DisableSearchDistanceLimit", false);
    }

    /**
     * Upload channel code from C341, matched against the constants below in getImageServerHost.
     */
    public static String getImageUploadChannel(){
        return getValueOnlyFromMainServer("C341");
    }
    /**
     * The SECOND-only channel, with no fallback to the main value.
     */
    public static String getImageUploadChannelFromSecondServer(){
        return getValueOnlyFromSecondServer("C341");
    }
    /**
     * The channel codes stored in C341, compared as strings rather than numbers.
     */
    private static final String QINIU = "0";
    private static final String ALI_YUN = "1";
    private static final String HUAWEI = "2";
    private static final String BAI_DU = "3";
    private static final String TENCENT = "4";//{bucket}.cos.{endpoint}.myqcloud.com/{key}
    private static final String UCLOUD = "5";

    /**
     * The default splits on ';' into the delay steps 0, 0.5, 1, 2, 3, 4 and 5.
     */
    @NonNull
    public static List<String> getBigFileUploadDelayTimeList() {
        return CM01_LesseeCM.getListOnlyFromMainServer("BigFileUploadDelayTimeList", "0;0.5;1;2;3;4;5;");
    }

    //新客户状态的键值
    @NonNull
    public static String getNewCustomerStatusKey() {
        // A blank C315 or "1" maps to "01"; any other value, for example "0", maps to "02".
        String newCustomerStatusActiveFlag = CM01_LesseeCM.getValueOnlyFromMainServer("C315");
        return TextUtils.isEmptyOrOnlyWhiteSpace(newCustomerStatusActiveFlag) || "1".equals(newCustomerStatusActiveFlag) ? "01" : "02";
    }

    /**
     * Fill rule for the sell screen, populated by JsonUtils.fromJson in getDefaultFillConfig4Sell.
     * Mode is kept as received and normalized by getMode, and the By* fields give look-back
     * windows counted from the app clock.
     */
    public static class DefaultFillConfig {
        /**
         * The two accepted Mode texts; everything else is treated as "无".
         */
        private static final String MODE_MANUAL = "手动";
        private static final String MODE_AUTO   = "自动";
        /**
         * Starts as "无", with all By* counts at 0, before any JSON is applied.
         */
        public String Mode = "无";
        public int ByDays;
        public int ByCount;
        public int ByMonths;

        /**
         * Anything other than the two known modes, including null, reads as "无", so isAutoFillMode
         * and isManualFillMode are then both false.
         */
        @NonNull
        public String getMode() {
            switch (TextUtils.valueOfNoNull(Mode))
            {
                case MODE_MANUAL:
                case MODE_AUTO:
                    return Mode;
                default:
                    return "无";
            }
        }

        public boolean isAutoFillMode() {
            return getMode().equals(MODE_AUTO);
        }

        public boolean isManualFillMode() {
            return getMode().equals(MODE_MANUAL);
        }

        /**
         * Invalid only when none of the three windows is positive. Example: ByDays=0, ByCount=0,
         * ByMonths=3 is valid.
         */
        public boolean isInvalid() {
            return ByDays <= 0 && ByCount <= 0 && ByMonths <= 0;
        }

        /**
         * Midnight ByDays days before the app clock's current time. Example: at 14:20 on the 15th
         * with ByDays=7, it returns the 8th at 00:00:00.000. A negative ByDays moves forward
         * instead.
         */
        public Calendar getTargetCalendarByDays() {
            Calendar targetCalendar = VSfaInnerClock.getCurrentCalendar();
            targetCalendar.add(Calendar.DAY_OF_MONTH, -1 * ByDays);

            targetCalendar.set(Calendar.HOUR_OF_DAY, 0);//精确到天即可
            targetCalendar.set(Calendar.MINUTE, 0);//精确到天即可
            targetCalendar.set(Calendar.SECOND, 0);//精确到天即可
            targetCalendar.set(Calendar.MILLISECOND, 0);//精确到天即可
            return targetCalendar;
        }

        /**
         * First day of the month ByMonths months back, at midnight. Example: on the 31st with
         * ByMonths=1, it gives the 1st of the previous month.
         */
        public Calendar getTargetCalendarByMonths() {
            Calendar targetCalendar = VSfaInnerClock.getCurrentCalendar();
            targetCalendar.set(Calendar.DAY_OF_MONTH, 1);//精确到月即可
            targetCalendar.add(Calendar.MONTH, -1 * ByMonths);

            targetCalendar.set(Calendar.HOUR_OF_DAY, 0);//精确到月即可
            targetCalendar.set(Calendar.MINUTE, 0);//精确到月即可
            targetCalendar.set(Calendar.SECOND, 0);//精确到月即可
            targetCalendar.set(Calendar.MILLISECOND, 0);//精确到月即可
            return targetCalendar;
        }

    }

    /**
     * Each entry is parsed with a default of -1, and anything not positive is dropped. The key is
     * the number as text; the shown text is the number followed by the label chosen by isNoVisit.
     * The default "7;10;30" gives keys "7", "10" and "30".
     */
    @NonNull
    public static List<KeyValueEntity/*ShowText,ListOfValue*/> getUnVisitDateRangeList(boolean isNoVisit) {
        List<KeyValueEntity> result = new ArrayList<>();
        for (String value : getListFromSecondServerFirstThenMainServer("UnVisitDateRangeList", "7;10;30")) {
            // Non-numeric entries and zero are skipped rather than failing the whole list.
            int valueInt= Utils.obj2int(value, -1);
            if(valueInt <= 0)
                continue;
            result.add(new KeyValueEntity( ""+valueInt,valueInt + TextUtils.getString(isNoVisit ? R.string.info_n_day_no_visit : R.string.info_n_day_had_visit)));
        }
        return result;
    }

    /**
     * The default is the one-character space string written in the call, used when the main value
     * is blank.
     */
    @NonNull
    public static String getUnitSpaceChars() {
        return CM01_LesseeCM.getValueOnlyFromMainServer("UnitSpaceChars", "　");
    }

    @NonNull
    public static String getStateRegionLastUpdateTime() {
        return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("StateRegionLastUpdateTime"));
    }

    /**
     * Outside the JMLMP builds this is "" without reading any config. Inside them it is the main
     * value or the built-in key.
     */
    @NonNull
    public static String getZengPinProductBrandKeyOfJMLMP() {
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return CM01_LesseeCM.getValueOnlyFromMainServer("JMLMP的赠品对应的品牌KEY", "348fa170-073b-4a32-8475-c65f8d10cf34");
        }
        return "";
    }

    /**
     * C481 is split on ',' only and not cached; isEnableSpecialProductSellLimit treats any
     * non-empty array as enabled.
     */
    @NonNull
    public static String[] getSpecialProductSellLimitConfig() {
        return TextUtils.fastSplit(',', TextUtils.valueOfNoNull(getValueOnlyFromMainServer("C481")));
    }

    /**
     * True as soon as the split gives at least one piece.
     */
    public static boolean isEnableSpecialProductSellLimit() {
        return getSpecialProductSellLimitConfig().length > 0;
    }

    /**
     * In the IS_DEV_FOR_Server_SFA_FangXiao build, a dual-server login reads C355 from SECOND
     * only, matching exactly "1"; otherwise, with no login included, it reads the main key
     * C355.CanSellMultiStockStatus. All other builds read plain C355 on the main path.
     */
    public static boolean isCanSellMultiStockStatus() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && lastLoginEntity.isEnabledDualServerMode())
            {
                return "1".equals(getValueOnlyFromSecondServer("C355"));
            }
            return CM01_LesseeCM.getBoolOnlyFromMainServer("C355.CanSellMultiStockStatus");
        }else {
            return CM01_LesseeCM.getBoolOnlyFromMainServer("C355");
        }
    }

    /**
     * 同isCanSellMultiStockStatus：是否允许销售多种库存状态的商品
     */
    public static boolean isCanSaleMultiStockSatus() {
        return isCanSellMultiStockStatus();
    }

    /**
     * Defaults to true for the VOL order screen.
     */
    public static boolean isCanOrderMultiStockStatusOfVOL() {
        return getBoolFromSecondServerFirstThenMainServer("C355.OrderVOL", true);
    }

    /**
     * Defaults to isCanSellMultiStockStatus, so an unset C355.OrderAllInOne inherits the sell
     * setting.
     */
    public static boolean isCanOrderMultiStockStatusOfAllInOne() {
        return getBoolFromSecondServerFirstThenMainServer("C355.OrderAllInOne", isCanSellMultiStockStatus());
    }

    /**
     * Only "01" and "02" pass. Anything else is logged and replaced by "01", and a blank value
     * already comes back as "01" from the defaulted getter.
     */
    @NonNull
    public static String getPoundagePayMode() {
        String result = getValueFromSecondServerFirstThenMainServer("C512", "01");

        switch (TextUtils.valueOfNoNull(result))
        {
            case "01":
            case "02":
                return result;
            default:
                LogEx.w("CM01.C512=PoundagePayMode", "后台配置了不再预期范围[01个人账户|02公司账户]里的值=", result);
                result = "01";
        }

        return result;
    }

    /**
     * The order matters: a login that enables reset returns true at once, even in the dealer
     * builds. Then the IS_DEV_FOR_JMLJXS and IS_DEV_FOR_JMLMP_JXS builds return false. Only after
     * that is the config read, with a default of 1 in the JML and JMLMP builds.
     */
    public static boolean isEnableResetPassword() {
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        if(lastLoginEntity != null && VSfaConfig.getLastLoginEntity().isEnabledResetPassword())
        {
            return true;
        }

        if(BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return false;
        }

        // obj2int with a build-based fallback, so a stored "0" disables reset even where the
        // default is on.
        return Utils.obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("isEnableResetPassword"),
                (BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLMP) ? 1 : 0) == 1;
    }

    /**
     * Timeout from the second-first path; 0 when unset.
     */
    public static int getTakePhotoTimeoutByMinutes() {
        return getIntFromSecondServerFirstThenMainServer("TakePhotoTimeoutByMinutes", 0);
    }

    /**
     * In the IS_DEV_FOR_Server_SFA_FangXiao build, a login without dual-server mode forces false.
     * With no login, in dual mode, or in any other build, C480 decides and defaults to true.
     * isEnableStockSimulate returns the opposite.
     */
    public static boolean isEnableStockLimit() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && !lastLoginEntity.isEnabledDualServerMode())
            {
                return false;
            }
        }
        return getBoolFromSecondServerFirstThenMainServer("C480", true);
    }

    /**
     * Second-first with the default "1"; the value is not validated.
     */
    @Deprecated
    public static String getDefaultStatus4Ms223() {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms223", "1");
    }

    /**
     * Second-first status text; "1" when blank.
     */
    public static String getDefaultStatus4Ms236() {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms236", "1");
    }
    /**
     * Accepts only "01" through "07". Anything else is logged and becomes "07", and a blank value
     * already arrives as "07" from the defaulted getter.
     */
    public static String getDefaultStatus4Ms93VOL() {
        String result = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms93VOL", "07");
        switch (TextUtils.valueOfNoNull(result)) {
            case "01":
            case "02":
            case "03":
            case "04":
            case "05":
            case "06":
            case "07":
                return result;
            default:
                LogEx.w("CM01.DefaultStatus4Ms93VOL", "配置有误,已默认为07待确认,预期的有效值为01~07,结果却=", result);
                result = "07";
                return result;
        }
    }

    /**
     * Same 01 to 07 rule as the VOL variant, with its own key.
     */
    public static String getDefaultStatus4Ms93AllInOne() {
        String result = CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms93AllInOne", "07");
        switch (TextUtils.valueOfNoNull(result)) {
            case "01":
            case "02":
            case "03":
            case "04":
            case "05":
            case "06":
            case "07":
                return result;
            default:
                LogEx.w("CM01.DefaultStatus4Ms93AllInOne", "配置有误,已默认为07待确认,预期的有效值为01~07,结果却=", result);
                result = "07";
                return result;
        }
    }
    /**
     * When the build is JML or JMLMP and GaoJiDutyAndBabyMomManager.isBabyMom() is true,
     * DefaultStatus4Ms93OfBabyMom is read from the main path only. In every other case
     * DefaultStatus4Ms93 is read second-first. Both results are checked against the same 01 to 07
     * range.
     */
    public static String getDefaultStatus4Ms93() {
        String result = ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JML) && GaoJiDutyAndBabyMomManager.isBabyMom()) ?
                CM01_LesseeCM.getValueOnlyFromMainServer("DefaultStatus4Ms93OfBabyMom", "07") :
                CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms93", "07");
        switch (TextUtils.valueOfNoNull(result)) {
            case "01":
            case "02":
            case "03":
            case "04":
            case "05":
            case "06":
            case "07":
                return result;
            default:
                LogEx.w("CM01.DefaultStatus4Ms93", "配置有误,已默认为07待确认,预期的有效值为01~07,结果却=", result);
                result = "07";
                return result;
        }
    }

    /**
     * Second-first, "1" when blank, not validated.
     */
    public static String getDefaultStatus4Ms99() {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms99", "1");
    }

    /**
     * The route-name regex as stored, "" when unset; compiling it is left to the caller.
     */
    public static String getRouteNameRuleRegex() {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C470");
    }

    /**
     * The hint text paired with the C470 regex.
     */
    public static String getRouteNameRuleTip() {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C471");
    }


    /**
     * Main-only; off unless a 1 is stored.
     */
    public static boolean isEnableTakePhoto4PurchaseAndStockIn() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "IsTakePhoto4Purchase", false);
    }

    /**
     * Main-only; off unless a 1 is stored.
     */
    public static boolean isEnableTakePhoto4SalesReport() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "IsTakePhoto4SalesReport", false);
    }

    /**
     * A dual-server IS_DEV_FOR_Server_SFA_FangXiao login reads C357 second-first, default 2. The
     * same build without dual mode, or with no login, is fixed at 2 with no config read. All other
     * builds read C357 main-only, default 2.
     */
    public static int getPriceDigit() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && lastLoginEntity.isEnabledDualServerMode())
            {
                return getIntFromSecondServerFirstThenMainServer("C357", 2);
            }
            return 2;
        }
        return getIntOnlyFromMainServer("C357", 2);
    }

    /**
     * Splits with String.split on ',' only, without ';' support and without the list cache. A
     * blank value uses the built-in keys. Example: "01,02" gives ["01","02"] and "01,,02" gives
     * ["01","","02"].
     */
    public static List<String> getUseTypeKeyList4Sell() {
        final String value = getValueFromSecondServerFirstThenMainServer("C398");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            // String.split never returns null. It returns an empty array only for text made solely
            // of commas, such as ",,", and that case also gets the built-in keys.
            return values == null || values.length == 0 ? Arrays.asList("01", "02", "03", "09") : Arrays.asList(values);
        } else{
            return Arrays.asList("01", "02", "03", "09");
        }
    }

    /**
     * Same split rule as the sell list, reading C399 with its own built-in keys.
     */
    public static List<String> getUseTypeKeyList4Order() {
        final String value = getValueFromSecondServerFirstThenMainServer("C399");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02", "03", "05", "09") : Arrays.asList(values);
        } else{
            return Arrays.asList("01", "02", "03", "05", "09");
        }
    }
    /**
     * Same split rule for the VOL order screen, with its own key and built-in list.
     */
    public static List<String> getUseTypeKeyList4OrderVOL() {
        final String value = getValueFromSecondServerFirstThenMainServer("C399.VOL.230912");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02", "03", "11") : Arrays.asList(values);
        } else{
            return Arrays.asList("01", "02", "03", "11");
        }
    }
    /**
     * Same split rule for the second VOL screen; the default is just "01" and "02".
     */
    public static List<String> getUseTypeKeyList4OrderVOL2() {
        final String value = getValueFromSecondServerFirstThenMainServer("C399.VOL2");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02") : Arrays.asList(values);
        } else{
            return Arrays.asList("01", "02");
        }
    }
    /**
     * Same split rule for the all-in-one order screen, with the longest built-in list.
     */
    public static List<String> getUseTypeKeyList4OrderAllInOne() {
        final String value = getValueFromSecondServerFirstThenMainServer("C399.AllInOne");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02", "03", "09", "10", "11") : Arrays.asList(values);
        }else{
            return Arrays.asList("01", "02", "03", "09", "10", "11");
        }
    }
    /**
     * Same split rule for loading, reading C401.
     */
    public static List<String> getUseTypeKeyList4Loading() {
        final String value = getValueFromSecondServerFirstThenMainServer("C401");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02", "03", "05") : Arrays.asList(values);
        } else {
            return Arrays.asList("01", "02", "03", "05");
        }
    }

    /**
     * Same split rule for sales reports, reading C467.
     */
    public static List<String> getUseTypeKeyList4SalesReport() {
        final String value = getValueFromSecondServerFirstThenMainServer("C467");
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(value)) {
            String values[] = value.split(",");
            return values == null || values.length == 0 ? Arrays.asList("01", "02") : Arrays.asList(values);
        } else {
            return Arrays.asList("01", "02");
        }
    }
    /**
     * Off unless configured, on the second-first path.
     */
    public static boolean isEnableNoApplyBillLoadingOrUnloading() {
        return getBoolFromSecondServerFirstThenMainServer("EnableNoApplyBillLoadingOrUnloading", false);
    }

    /**
     * Only 1 and 2 are valid, and any other number becomes 2 in every build. Example: a stored 3
     * gives 2 even where the default would be 1.
     */
    public static int getProductOtherInfoDisplayMode4Sell() {
        int mode = getIntFromSecondServerFirstThenMainServer("ProductOtherInfoDisplayMode4Sell", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS ? 2 : 1);
        switch (mode)
        {
            case 2:
            case 1:
                return mode;
            default:
                return 2;
        }
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isOrderEnableSelectMainWarehouseStockCountFirstThenAll() {
        return getBoolFromSecondServerFirstThenMainServer("OrderEnableSelectMainWarehouseStockCountFirst", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Exact "1" match on the second-first path.
     */
    public static boolean isNeedOrderTaskCanAutoMatchWareHouse() {
        return "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C437"));
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_WeiLongCx build.
     */
    public static boolean isExchangeCashNeedPayTax(){
       return getBoolFromSecondServerFirstThenMainServer("ExchangeCashNeedPayTax", BuildConfig.IS_DEV_FOR_WeiLongCx);
    }


    /**
     * Main-only C574, false when unset.
     */
    public static boolean isEnableFeeItemDetailSpecsUnit() {
        return getBoolOnlyFromMainServer("C574", false);
    }

    /**
     * The maximum list size, 10 when unset.
     */
    public static int getFeeItemDetailSpecsUnitListMaxCount() {
        return getIntOnlyFromMainServer("FeeItemDetailSpecsUnitListMaxCount", 10);
    }

    /**
     * One of four keys that together drive the finish-visit reminder; this one is off when unset.
     */
    public static boolean isFinishVisitNeedShowVisitTimeReminder_NoTimeNoSave() {
        return getBoolFromSecondServerFirstThenMainServer("FinishVisitTimeReminderNoTimeNoSave");
    }

    /**
     * Reminder text, with the built-in sentence used when blank.
     */
    @NonNull
    public static String isFinishVisitNeedShowVisitTimeReminder_getDisplayInfo() {
        return getValueFromSecondServerFirstThenMainServer("FinishVisitTimeReminderTip", "建议店内作业5分钟后再结束拜访");
    }

    /**
     * Read as an int and widened to long; 5 when unset.
     */
    public static long isFinishVisitNeedShowVisitTimeReminder_getLimitMinutes() {
        return getIntFromSecondServerFirstThenMainServer("FinishVisitTimeReminderLimitMinutes", 5);
    }

    /**
     * Master switch of the reminder, false when unset.
     */
    public static boolean isFinishVisitNeedShowVisitTimeReminder() {
        return getBoolFromSecondServerFirstThenMainServer("FinishVisitTimeReminder");
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_WeiLongCx build.
     */
    public static boolean isEnableEContract() {
        return getBoolFromSecondServerFirstThenMainServer("EnableEContract",BuildConfig.IS_DEV_FOR_WeiLongCx);
    }
    /**
     * The default is 1 only when a login exists and isMadeForBrandsSMRY() is true. The login is
     * fetched twice, and both reads must see the same login.
     */
    public static boolean isEnableSalesReportLotMode()  {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isEnableSalesReportLotMode"),
                VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY() ? 1 : 0);
    }

    /**
     * Off unless configured to 1.
     */
    public static boolean isEnableStockReportLotMode()  {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isEnableStockReportLotMode"), 0);
    }
    /**
     * Off unless configured to 1.
     */
    public static boolean isEnableStockReportMutiStatusMode()  {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isEnableStockReportMutiStatusMode"), 0);
    }
    /**
     * Same login-based default as the sales-report lot mode.
     */
    public static boolean isEnableStockReportCacheTheInput()  {
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isEnableStockReportCacheTheInput"),
                VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY() ? 1 : 0);
    }

    /**
     * Second-first raw text, "" when unset.
     */
    public static String getPrintStamp() {
        return getValueFromSecondServerFirstThenMainServer("C380");
    }

    /** C523 兑现手续费收取方式: 01 固定手续费, 02 按比例 */
    public static final String ExchangeChargeMode_fixed_charge = "01";
    public static final String ExchangeChargeMode_charge_in_percentage = "02";

    /**
     * Matches the two constants above. Anything else is logged and falls back to "01", the
     * fixed-charge value.
     */
    public static String getExchangeChargeMode(){
        String str = TextUtils.valueOfNoNull(getValueFromSecondServerFirstThenMainServer("C523", "01"));
        switch (str)
        {
            case "01":
            case "02":
                return str;
            default:
                LogEx.w("CM01.C523", "兑现手续费收取方式的配置无效,既不是01固定也不是02比例", str);
                return "01";
        }
    }

    /**
     * C524 as an int, 0 when unset; fractional values are not supported here.
     */
    public static int getExchangeCashCharge4Percentage() {
        return getIntFromSecondServerFirstThenMainServer("C524");
    }

    /**
     * C525 as an int, 0 when unset.
     */
    public static int getExchangeProductCharge4Percentage() {
        return getIntFromSecondServerFirstThenMainServer("C525");
    }

    /**
     * The key depends on build and mode. A dual-server IS_DEV_FOR_Server_SFA_FangXiao login reads
     * C420 from SECOND only, the same build otherwise reads C351 on the main path, and other
     * builds read C420 on the main path.
     */
    public static String getExchangeCashCharge() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && lastLoginEntity.isEnabledDualServerMode())
            {
                return TextUtils.valueOfNoNull(getValueOnlyFromSecondServer("C420"));
            }
            return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C351"));
        }else {
            return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C420"));
        }
    }

    /**
     * Same three-way choice as the cash charge, using C421, C352 and C421.
     */
    public static String getExchangeProductCharge() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && lastLoginEntity.isEnabledDualServerMode())
            {
                return TextUtils.valueOfNoNull(getValueOnlyFromSecondServer("C421"));
            }
            return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C352"));
        }else {
            return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C421"));
        }
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isNeedExchangeProductSwitch() {
        return getBoolFromSecondServerFirstThenMainServer("EnableExchangeProductSwitch", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Off unless configured.
     */
    public static boolean isExchangeProductNeedChangePrice() {
        return getBoolFromSecondServerFirstThenMainServer("ExchangeProductNeedChangePrice", false);
    }

    /**
     * C417 as stored; isTodayInExchangeCashValidDate parses it.
     */
    public static String getExchangeCashValidDate() {
        return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C417"));
    }

    /**
     * Free text shown alongside the valid days, "" when unset.
     */
    public static String getExchangeCashValidDateIntroduction() {
        return TextUtils.valueOfNoNull(CM01_LesseeCM.getValueOnlyFromMainServer("C418"));
    }

    /**
     * C417 is a comma list of days of the month and day ranges. Example: "1-5,15,31-" covers days
     * 1 to 5, day 15 and the last day of the current month. An empty config yields one empty piece
     * and no valid days from it.
     */
    public static boolean isTodayInExchangeCashValidDate(){
        final String dateRangeText = getExchangeCashValidDate();
        String[] values = dateRangeText.split(",");
        List<Integer> effectiveDateList = new ArrayList<>();
        for (String value : values) {
            //"31-"表示当月最后一天
            if (value.equals("31-")) {
                // Without this check, "31-".split("-") would give just ["31"], day 31, which never
                // occurs in a shorter month.
                effectiveDateList.add(VSfaInnerClock.getCurrentCalendar().getActualMaximum(Calendar.DAY_OF_MONTH));
                continue;
            }

            // Pieces with more than one '-' give three or more parts and are ignored.
            String[] pair = value.split("-");
            // A single number adds that day if obj2int parses it; -1 marks a failed parse.
            if(pair.length == 1)
            {
                int day = Utils.obj2int(pair[0], -1);
                if(day != -1)
                {
                    effectiveDateList.add(day);
                }
            }
            else if(pair.length == 2)
            {
                // In a range, both ends must parse. A reversed range such as "10-5" adds nothing,
                // because the loop does not run.
                int startDay = Utils.obj2int(pair[0], -1);
                if(startDay != -1)
                {
                    int endDay = Utils.obj2int(pair[1], -1);
                    if(endDay != -1)
                    {
                        for(int i = startDay; i <= endDay; i++)
                        {
                            effectiveDateList.add(i);
                        }
                    }
                }
            }
        }

        // Matches today's day of the month on the app clock; duplicate days in the list do no
        // harm.
        return effectiveDateList.contains(VSfaInnerClock.getCurrentCalendar().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_WeiLongCx build.
     */
    public static boolean isMustExchangeAllValidCash() {
        return getBoolFromSecondServerFirstThenMainServer("C419", BuildConfig.IS_DEV_FOR_WeiLongCx);
    }

    /**
     * Lot mode switch, second-first, off when unset.
     */
    public static boolean isEnableLotMode() {
        return getBoolFromSecondServerFirstThenMainServer("C415");
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JLB build.
     */
    public static boolean isEnableWorkWithPersonOnlyShowScanQrMode() {
        return getBoolOnlyFromMainServer("EnableWorkWithPersonOnlyShowScanQrMode", BuildConfig.IS_DEV_FOR_JLB);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_LH build.
     */
    public static boolean isNeedSelectDealer4Order() {
        return getBoolFromSecondServerFirstThenMainServer("isNeedSelectDealer4Order", BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * Off unless configured.
     */
    public static boolean isNeedSelectDealer4OrderWithRs37() {
        return getBoolFromSecondServerFirstThenMainServer("isNeedSelectDealer4OrderWithRs37");
    }

    /**
     * Exact match of ms137Id, with null mapped to "", against the cached main-only list.
     */
    public static boolean isNeedSelectDealer4Order_JML(String ms137Id) {
        return getListOnlyFromMainServer("isNeedSelectDealer4Order.Ms137IdList").contains(TextUtils.valueOfNoNull(ms137Id));
    }

    /**
     * Returns the current account's dealer from MS320_BlockEntity only when DefaultFromRs87 is on,
     * which defaults to true in the IS_DEV_FOR_JML build. Otherwise it returns null.
     */
    @Nullable
    public static KeyValueEntity isNeedSelectDealer4Order_getDefaultDealer() {
        if(getBoolOnlyFromMainServer("isNeedSelectDealer4Order.DefaultFromRs87", BuildConfig.IS_DEV_FOR_JML))
        {
            return MS320_BlockEntity.DAO.getDealerIdAndNameOfCurrentAccount();
        }
        return null;
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isNeedSelectDealer4OrderAndFilterProductByDealer(){
        return getBoolOnlyFromMainServer("NeedSelectDealer4OrderAndFilterProductByDealer", true);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_LH build.
     */
    public static boolean isNeedSelectDealer4Fee(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isNeedSelectDealer4Fee", BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * An IS_DEV_FOR_Server_SFA_FangXiao login without dual mode always hides the warehouse info.
     * Otherwise the flag decides, defaulting to true in the IS_DEV_FOR_LH build.
     */
    public static boolean isOrderNeedHideMainWarehouseInfo() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
            if(lastLoginEntity != null && !lastLoginEntity.isEnabledDualServerMode())
            {
                return true;
            }
        }
        return getBoolFromSecondServerFirstThenMainServer("isOrderNeedHideMainWarehouseInfo", BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * The plain negation, so it shares every rule of the hide check.
     */
    public static boolean isOrderEnableMainWarehouseInfo() {
        return !isOrderNeedHideMainWarehouseInfo();
    }

    /**
     * Defaults to true in the JML and JMLJXS builds.
     */
    public static boolean isOrderNeedSelectShippingAddress() {
        return getBoolFromSecondServerFirstThenMainServer("isOrderNeedSelectShippingAddress", BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Off unless configured.
     */
    public static boolean isOrderNeedSelectDeliveryPersion() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isOrderNeedSelectDeliveryPersion", false);
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isEnableQianHuoWithProductGroup() {
        return getBoolFromSecondServerFirstThenMainServer("EnableQianHuoWithProductGroup", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * The default mode is "ProductBelongKey" in the JMLMP builds and "MS292" elsewhere; a
     * configured value replaces either.
     */
    @NonNull
    public static String isEnableQianHuoWithProductGroup_getQianHuoMode() {
        return getValueFromSecondServerFirstThenMainServer("EnableQianHuoWithProductGroupMode", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS ? "ProductBelongKey": "MS292");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAutoOrder4Sell() {
        return getBoolFromSecondServerFirstThenMainServer("AutoOrder4Sell", false);
    }

    /**
     * Off unless Add2LastOne4Sell reads 1.
     */
    public static boolean isNeedAdd2LastOne4Sell(){
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("Add2LastOne4Sell");
    }

    /**
     * Exact "1" on the second-first path.
     */
    public static boolean isSearchOnGlobalWhenAddDeliveryTask(){
        return "1".equals(getValueFromSecondServerFirstThenMainServer("C413"));
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isEnableUseTypeAutoShowOnce() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isEnableUseTypeAutoShowOnce", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true.
     */
    public static boolean isPrintCustomerInfoAtTop() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintCustomerInfoAtTop", true);
    }
    /**
     * Off unless configured.
     */
    public static boolean isPrintTotalInfoLarger() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintTotalInfoLarger");
    }
    /**
     * Reads isPrintTuiHuoProductUseType; off unless configured.
     */
    public static boolean isPrintProductUseTypeTuiHuo() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintTuiHuoProductUseType");
    }
    /**
     * Defaults to true.
     */
    public static boolean isPrintProductUseTypeXiao() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintProductUseTypeXiao", true);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JMLJXS build.
     */
    public static boolean isPrintTotalCountInfo4Loading() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintTotalCountInfo4Loading", BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Default 1 everywhere except the IS_DEV_FOR_WeiLongCx build, where it is 0.
     */
    public static boolean isNeedShowCustomerBalance(){
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isNeedShowCustomerBalance"), BuildConfig.IS_DEV_FOR_WeiLongCx ? 0 : 1);
    }

    /**
     * The raw reordermode text, "" when unset, with no parsing.
     */
    @NonNull
    public static String getDefaultFillConfig4Sell2(){
       return TextUtils.valueOfNoNull(getValueFromSecondServerFirstThenMainServer("reordermode"));
    }

    /**
     * Defaults to true; the loading variant inherits it.
     */
    public static boolean isPrintProductionStatus() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintProductionStatus", true);
    }
    /**
     * Exact "1" on the main path.
     */
    public static boolean isEnableMultiOrder(){
        return "1".equals(getValueOnlyFromMainServer("C395"));
    }
    /**
     * Exact "1" on the main path.
     */
    public static boolean isNeedAutoFinishDailyWork(){
        return "1".equals(getValueOnlyFromMainServer("C436"));
    }
    /**
     * Defaults to the general production-status flag, so one setting covers both unless this key
     * is set.
     */
    public static boolean isPrintProductionStatus4Loading() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintProductionStatus4Loading", isPrintProductionStatus());
    }

    /**
     * Exact "1" on the main path.
     */
    public static boolean isEnableHongXingYuanSearchDialog() {
        return "1".equals(getValueOnlyFromMainServer("IsEnableHongXingYuanSearchDialog"));
    }
    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableMessageDetailShowHeaderInfo() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableMessageDetailShowHeaderInfo", true);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isFinishVisitNoteRequired() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("IsVisitNoteRequired");
    }

    /**
     * Defaults to 1 in the JMLMP builds, otherwise to VSfaConfig.getImageMaxTakeCount().
     */
    public static int getCustomerAddMaxTakePhotoCount() {
        return getIntFromSecondServerFirstThenMainServer("CustomerAddMaxTakePhotoCount", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS ? 1 : VSfaConfig.getImageMaxTakeCount());
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAutoOrder4SellV2() {
        return getBoolFromSecondServerFirstThenMainServer("AutoOrder4SellV2", false);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableJMLYPFeeChangeDuiXianProduct() {
        return getBoolOnlyFromMainServer("EnableJMLYPFeeChangeDuiXianProduct");
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableAutoOrder4SellAskBox() {
        return getBoolFromSecondServerFirstThenMainServer("AutoOrder4SellAskBox", true);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAutoOrder4LoadingApplyBill() {
        return getBoolFromSecondServerFirstThenMainServer("AutoOrder4LoadingApplyBill", false);
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableAutoOrder4LoadingApplyBillAskBox() {
        return getBoolFromSecondServerFirstThenMainServer("AutoOrder4LoadingApplyBillAskBox", true);
    }

    /**
     * Defaults to true; the loading and unloading auto-fill switches below also all default to
     * true.
     */
    public static boolean isEnableAutoFillCountAsStockCount4UnloadingApplyBill() {
        return getBoolFromSecondServerFirstThenMainServer("AutoFillCountAsStockCount4UnloadingApplyBill", true);
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isEnablePrint2ImageMode() {
        return getBoolFromSecondServerFirstThenMainServer("EnablePrint2ImageMode", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableAutoFillCountAsStockCount4LoadingApplyBill() {
        return getBoolFromSecondServerFirstThenMainServer("AutoFillCountAsStockCount4LoadingApplyBill", true);
    }
    /**
     * Defaults to true.
     */
    public static boolean isEnableAutoFillCountAsStockCount4Loading() {
        return getBoolFromSecondServerFirstThenMainServer("AutoFillCountAsStockCount4Loading", true);
    }
    /**
     * Defaults to true.
     */
    public static boolean isEnableAutoFillCountAsStockCount4Unloading() {
        return getBoolFromSecondServerFirstThenMainServer("AutoFillCountAsStockCount4Unloading", true);
    }

    /**
     * Main-only, defaults to true; isEnableFeeAddNeedAudit02_getDefaultFeeStatus maps it to a
     * status.
     */
    public static boolean isEnableFeeAddNeedAudit02(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableFeeAddNeedAudit02", true);
    }
    /**
     * The built-in number, also used as the comparison base for a dedicated line.
     */
    @NonNull
    public static String getServiceHotLineOfDefault() {
       return "400-000-0000";
    }
    /**
     * A blank config returns the default number, so callers can detect a dedicated line by
     * comparing against getServiceHotLineOfDefault.
     */
    @NonNull
    public static String getServiceHotLine() {
       return CM01_LesseeCM.getValueOnlyFromMainServer("ServiceHotLine", getServiceHotLineOfDefault());
    }
    /**
     * Picks one of two fixed labels depending on whether a dedicated number is configured.
     */
    public static CharSequence getServiceHotLineDisplayText() {
        return getServiceHotLineOfDefault().equals(getServiceHotLine()) ?
                "联系客服" : "联系专属客服";
    }
    //服务热线
    public static void getServiceHotLine_makeDialNow(Context context){
        // A non-blank ServiceHotLineWebUrl takes priority: it opens WebActivity with the resolved
        // URL and returns.
        final String webUrl = CM01_LesseeCM.getValueOnlyFromMainServer("ServiceHotLineWebUrl");

        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(webUrl))
        {
            // If starting the activity throws, the error is logged and the method goes on to the
            // dial path instead.
            try {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", ServerConfig.getWebServiceUrl(webUrl, null));
                intent.putExtra("title", "");
                intent.putExtra("是否启用H5容器模式", true);
                intent.putExtra("是否启用全屏", false);
                intent.putExtra("是否隐藏标题栏", true);
                intent.putExtra("是否使用横屏显示", false);
                context.startActivity(intent);
                return;
            }
            catch (Exception e){
                LogEx.e("ServiceHotLineWebUrl", webUrl, e);
            }
        }

        // When the configured number equals the default, it is dialed directly without asking.
        if(getServiceHotLineOfDefault().equals(getServiceHotLine()))
        {
            Utils.makeDial(getServiceHotLineOfDefault());
        }
        else
        {
            // With a dedicated number, a picker shows the dedicated line first and the default
            // second; the chosen entry's key is the number that gets dialed.
            MessageUtils.showSelectDialog(context, TextUtils.getString(R.string.info_choose), Arrays.asList(
                    new KeyValueEntity(CM01_LesseeCM.getServiceHotLine(), TextUtils.getString(R.string.info_vip_service_colon) + CM01_LesseeCM.getServiceHotLine()),
                    new KeyValueEntity(CM01_LesseeCM.getServiceHotLineOfDefault(), TextUtils.getString(R.string.info_vip_400_colon) + CM01_LesseeCM.getServiceHotLineOfDefault())

            ), keyValueEntity -> {
                // A dismissed picker delivers null and nothing is dialed.
                if(keyValueEntity == null)
                {
                    return;
                }
                Utils.makeDial(keyValueEntity.getKey());
            });
        }
    }
    /**
     * Exact "1" on the second-first path.
     */
    public static boolean isEnableJieSuan(){
        return "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("C393"));
    }
    /**
     * Exact "1" on C394, second-first.
     */
    public static boolean is装车申请是否需要显示UseType(){
        return "1".equals(getValueFromSecondServerFirstThenMainServer("C394"));
    }
    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isCprScoreMoreThanUpLimitThenLimitInput() {
        return getBoolOnlyFromMainServer("IsCprScoreMoreThanUpLimitThenLimitInput", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Fixed at 300, with no config read.
     */
    public static int getPrintStampMaxSize() {
        return 300;
    }

    /**
     * Every "条码" in the configured template is replaced by the barcode. Example: the template
     * "[条码]" with barcode 690123 gives "[690123]". The default template is just that word, so the
     * barcode alone comes back, or "" for a null barcode.
     */
    @NonNull
    public static String isPrintProductionBarcodeWithFormat(String barCode) {
        return TextUtils.valueOfNoNull(getValueFromSecondServerFirstThenMainServer("isPrintProductionBarcodeWithFormat", "条码")
                .replace("条码", TextUtils.valueOfNoNull(barCode)));
    }
    /**
     * Off unless configured.
     */
    public static boolean isPrintListItemIndex() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintListItemIndex");
    }

    /**
     * Off unless configured; it also feeds the price default below.
     */
    public static boolean isPrintSubtotal4Loading() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintSubtotal4Loading", false);
    }

    /**
     * Defaults to true in the IS_DEV_FOR_JMLJXS build or whenever subtotals are printed.
     */
    public static boolean isPrintProductPrice4Loading() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("isPrintProductPrice4Loading", BuildConfig.IS_DEV_FOR_JMLJXS || isPrintSubtotal4Loading());
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isShowDirectSalesOptionForTakeOverOrShareSetting() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("ShowDirectSalesOptionForTakeOverOrShareSetting");
    }

    /**
     * Defaults to 1, except 3 in the IS_DEV_FOR_JML build.
     */
    public static int getSpeechMode() {
        return getIntOnlyFromMainServer("SpeechMode", !BuildConfig.IS_DEV_FOR_JML ? 1 : 3);
    }

    /**
     * Off unless configured.
     */
    public static boolean isReturnSalesOnlyEnableMoneyMode() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("ReturnSalesOnlyEnableMoneyMode");
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableOnSaveShowMustSellDiffInfo() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableOnSaveShowMustSellDiffInfo");
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isShowFeeCheckCount() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("IsShowFeeCheckCount");
    }

    /**
     * Default 1, so barcodes are printed unless a value other than 1 is stored.
     */
    public static boolean isPrintProductionBarcode() {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isPrintProductionBarcode"), 1) == 1;
    }


    /**
     * 3 when unset.
     */
    public static int getTicketCardOnlyShowProductCount() {
       return getIntFromSecondServerFirstThenMainServer("TicketCardOnlyShowProductCount", 3);
    }


    /**
     * Needs the main flag, whose key contains ">=" and defaults to true in the JMLMP builds. It
     * also needs the current role to be absent from the black list.
     */
    public static boolean isEnable拜访得分要不小于上次拜访得分() {
        return getBoolOnlyFromMainServer("拜访得分要>=上次拜访得分", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
                && !getListOnlyFromMainServer("拜访得分要不小于上次拜访得分BlackRoleIDList").contains(VSfaConfig.getCurrentRoleID());
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableTakePhotoCheckSimilarity() {
        return getBoolOnlyFromMainServer("EnableTakePhotoCheckSimilarity");
    }
    /**
     * Off unless configured.
     */
    public static boolean isEnableLoadingApplyBillAddBatchInfo() {
        return getBoolFromSecondServerFirstThenMainServer("EnableLoadingApplyBillAddBatchInfo");
    }


    /**
     * The threshold is 0.0 outside the JMLMP builds unless configured; callers decide what 0
     * means.
     */
    public static double getTakePhotoCheckerThresholdOfSharpness() {
        return getDoubleOnlyFromMainServer("TakePhotoCheckerThresholdOfSharpness",
                (BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? 30.0 : 0.0);
    }
    /**
     * Same build-based default pattern, 2.0 in the JMLMP builds.
     */
    public static double getTakePhotoCheckerThresholdOfExposure() {
        return getDoubleOnlyFromMainServer("TakePhotoCheckerThresholdOfExposure",
                (BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? 2.0 : 0.0);
    }


    /**
     * 70.0 in the JMLMP builds, 0.0 elsewhere.
     */
    public static double getTakePhotoCheckerThresholdOfSimilarityAHash() {
        return getDoubleOnlyFromMainServer("TakePhotoCheckerThresholdOfSimilarityAHash",
                (BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? 70.0 : 0.0);
    }

    /**
     * Same default as the first similarity threshold.
     */
    public static double getTakePhotoCheckerThresholdOfSimilarityAHash2() {
        return getDoubleOnlyFromMainServer("TakePhotoCheckerThresholdOfSimilarityAHash2",
                (BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? 70.0 : 0.0);
    }

    /**
     * 0.0 in every build unless configured.
     */
    public static double getTakePhotoCheckerThresholdOfSimilarityAHash3() {
        return getDoubleOnlyFromMainServer("TakePhotoCheckerThresholdOfSimilarityAHash3", 0.0);
    }


    /**
     * Main-only, off when unset.
     */
    public static boolean isNeedFace4TakeProofPhoto() {
        return getBoolOnlyFromMainServer("NeedFace4TakeProofPhoto");
    }

    /**
     * Defaults to true in the JMLMP builds; it also picks the F12 route in the map filter below.
     */
    public static boolean isEnableSelectProductFilterByBuKuPinPai() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableSelectProductFilterByBuKuPinPai", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Loaded once from enabled, non-deleted MS06_Product rows with a non-empty F12, and cached
     * under the plain key "getF12AndBelongKeyMap".
     */
    @NonNull
    public static Map<String/*f12*/, String/*ProductBelongKey*/> isEnableSelectProductFilterByBuKuPinPai_getF12AndBelongKeyMap() {
        final String code = "getF12AndBelongKeyMap";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (Map<String/*f12*/, String/*ProductBelongKey*/>) WhenFullInitSyncThenAutoClearCache.get(code);
        }
        Map<String, String> map = DBHelper.getStringMap(DBHelper.getCursorByArgs("select distinct F12, ProductBelongKey\n" +
                    "from MS06_Product\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and F12 != ''\n" +
                    "  and F12 is not null;", new String[0]));
        // put returns the stored map, so the first call fills the cache and returns the same
        // object later calls get.
        return WhenFullInitSyncThenAutoClearCache.put(code, map);
    }

    /**
     * An SKU-to-F12 map built the same way and cached under "getSkuAndF12Map". The yp filters use
     * it to find each product's F12.
     */
    @NonNull
    public static Map<String/*sku*/, String/*f12*/> isEnableSelectProductFilterByBuKuPinPai_getSkuAndF12Map() {
        final String code = "getSkuAndF12Map";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (Map<String/*sku*/, String/*f12*/>) WhenFullInitSyncThenAutoClearCache.get(code);
        }
        Map<String, String> map = DBHelper.getStringMap(DBHelper.getCursor("select distinct SKU, F12\n" +
                    "from MS06_Product\n" +
                    "where IsDelete = 0\n" +
                    "  and IsEnabled = 1\n" +
                    "  and F12 != ''\n" +
                    "  and F12 is not null;", new Object[0]));
        return WhenFullInitSyncThenAutoClearCache.put(code, map);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableShowProductImageAtSelectedView() {
        return getBoolOnlyFromMainServer("EnableShowProductImageAtSelectedView", true);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableCusListSearchByHadVisitMode() {
        return getBoolOnlyFromMainServer("EnableCusListSearchByHadVisitMode");
    }

    /**
     * The key is built as "DefaultSortType4" + tag, for example tag "Sell" reads
     * DefaultSortType4Sell. The caller's default applies when that key is blank.
     */
    public static String getDefaultSortTypeByTag(String tag, String defaultValue) {
        return getValueFromSecondServerFirstThenMainServer("DefaultSortType4" + tag, defaultValue);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableHongChongModifyMode() {
        return getBoolFromSecondServerFirstThenMainServer("EnableHongChongModifyMode", false);
    }

    /**
     * Off unless TakePhotoForceLocate reads 1.
     */
    public static boolean isEnableTakePhotoForceLocate(){
        return getBoolFromSecondServerFirstThenMainServer("TakePhotoForceLocate");
    }

    /**
     * With no login it returns false before reading any config. Then the global flag is checked,
     * then whether any ID from the login's getOrgIdAndAllParentOrgIdList appears in the configured
     * org list.
     */
    public static boolean isEnableTakePhotoForceLocateOfAi() {
        if(VSfaConfig.getLastLoginEntity() == null)
        {
            return false;
        }
        if(getBoolOnlyFromMainServer("TakePhotoForceLocateOfAi"))
        {
            return true;
        }

        final List<String> aiOrgIds = getListOnlyFromMainServer("TakePhotoForceLocateOfAi_OrgIdList");
        // Stops at the first org ID found in the list.
        for (String orgId : VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
             if(aiOrgIds.contains(orgId))
             {
                 return true;
             }
        }

        return false;
    }

    /**
     * Always off in the two JXS builds. Otherwise it needs CheckIdCardBeforeVisit, and the current
     * role+duty must not be exempted by isNoTs115AndNoCheckSelfFace.
     */
    public static boolean isNeedCheckIdentityVerificationBeforeVisit() {
        return !BuildConfig.IS_DEV_FOR_JMLMP_JXS && !BuildConfig.IS_DEV_FOR_JMLJXS &&
                getBoolOnlyFromMainServer("CheckIdCardBeforeVisit" , false) &&
                !isNoTs115AndNoCheckSelfFace();
    }
    /**
     * Main-only, defaults to true.
     */
    public static boolean isNeedCheckIdentityVerificationAndEnableLater() {
        return getBoolOnlyFromMainServer("CheckIdCardAndEnableLater" , true);
    }
    /**
     * Needs the flag, default false, and no role+duty exemption.
     */
    public static boolean isNeedCheckIdentityVerificationAtRouteVisit() {
        return getBoolOnlyFromMainServer("isNeedCheckIdentityVerification", false) &&
                !isNoTs115AndNoCheckSelfFace();
    }

    public static boolean isNoTs115AndNoCheckSelfFace() {
        //配置项为"角色ID+职务ID"的列表
        final List<String> listOnlyFromMainServer = getListOnlyFromMainServer("NoTs115NoCheckSelfFaceBlackRoleIdAndDutyIdList", "");
        // Entries must be written exactly as roleId + "+" + dutyId, for example "R1+D2"; contains
        // does no trimming or case folding.
        return listOnlyFromMainServer.contains(VSfaConfig.getCurrentRoleID() + "+" + VSfaConfig.getCurrentDutyId());
    }


    /**
     * Defaults to true in the JML and JMLJXS builds.
     */
    public static boolean isCustomerDetailDownloadEnableEditOnline() {
        return getBoolOnlyFromMainServer( "CustomerDetailDownloadEnableEditOnline", BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Main-only list cached under its code; empty when unset.
     */
    public static List<String> isEnableJmlMpSellYp_getBelongKeyList() {
        return getListOnlyFromMainServer("EnableJmlMpSellYp_BelongKeyList");
    }

    /**
     * Removes, in place, the products whose brand key is on the yp belong list. This happens only
     * in the JMLMP builds, only for users that isEnableJmlMpSellYp rejects, and only when that
     * list is non-empty. The collection must support Iterator.remove.
     */
    public static void isEnableJmlMpSellYp_removeYpProductList(Collection<? extends ProductV1Entity> productList, boolean isOrder) {
        if(!BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return;
        }
        // An empty collection returns before any config is read.
        if(productList.isEmpty())
        {
            return;
        }
        // Allowed users keep every product, so nothing is removed.
        if(isEnableJmlMpSellYp())
        {
            LogEx.i("JMLMP是否能销售饮品", "部分架构或者角色时,能选择饮品(啥都不用做)");
            return;
        }

        // With no brands configured, nothing can be matched, so the list stays as it is.
        final List<String/*PersonBelong*/> ypBelongList = isEnableJmlMpSellYp_getBelongKeyList();
        if(ypBelongList.isEmpty())
        {
            LogEx.i("JMLMP是否能销售饮品", "其它部分架构或者其它角色,不能选择饮品,但是没有配置饮品品牌,不知道移除啥,所以啥都不用做");
            return;
        }

        int delCount = 0;
        // The SKU map is built only for orders, the only branch that reads it.
        final Map<String, String> lastProductMap = isOrder?isEnableSelectProductFilterByBuKuPinPai_getSkuAndF12Map():null;
        final Iterator<? extends ProductV1Entity> iter = productList.iterator();
        while (iter.hasNext())
        {
            final ProductV1Entity item = iter.next();
            // For orders the brand is looked up as F12 through the SKU; otherwise the product's
            // own ProductBelongKey is used.
            if(ypBelongList.contains(isOrder?lastProductMap.get(item.getSKU()): item.getProductBelongKey()))
            {
                iter.remove();
                delCount++;
            }
        }

        // The original size is rebuilt as remaining plus removed, because the collection has
        // already shrunk.
        LogEx.i("JMLMP是否能销售饮品", "其它部分架构或者其它角色,不能选择饮品", "饮品品牌数量=", ypBelongList.size(), "产品原数=",productList.size() + delCount, "移除数=", delCount, "后数=", productList.size());
    }

    /**
     * Builds a new HashMap with the kept entries instead of editing the input, while the early
     * exits return the input map itself, so callers must always use the return value. Here the F12
     * route follows isEnableSelectProductFilterByBuKuPinPai rather than an order flag.
     */
    public static Map<String, ProductSKUEntity> isEnableJmlMpSellYp_removeYpProductList(Map<String, ProductSKUEntity> productSKUMap) {
        if(!BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return productSKUMap;
        }
        if(productSKUMap.isEmpty())
        {
            return productSKUMap;
        }
        // Allowed users get the input map back unchanged.
        if(isEnableJmlMpSellYp())
        {
            LogEx.i("JMLMP是否能销售饮品2", "部分架构或者角色时,能选择饮品(啥都不用做)");
            return productSKUMap;
        }

        final List<String/*PersonBelong*/> ypBelongList = isEnableJmlMpSellYp_getBelongKeyList();
        if(ypBelongList.isEmpty())
        {
            LogEx.i("JMLMP是否能销售饮品2", "其它部分架构或者其它角色,不能选择饮品,但是没有配置饮品品牌,不知道移除啥,所以啥都不用做");
            return productSKUMap;
        }

        // Read once before the loop so every entry is tested the same way.
        final boolean isEnableSelectProductFilterByBuKuPinPai = isEnableSelectProductFilterByBuKuPinPai();
        final Map<String, String> lastProductMap = isEnableSelectProductFilterByBuKuPinPai?isEnableSelectProductFilterByBuKuPinPai_getSkuAndF12Map():null;
        int delCount = 0;
        // Entries whose brand is not on the list are copied over with their original keys.
        final Map<String, ProductSKUEntity> productSKUMap2 = new HashMap<>();
        for (Map.Entry<String, ProductSKUEntity> entry : productSKUMap.entrySet()) {
            final ProductSKUEntity item = entry.getValue();
            if(ypBelongList.contains(isEnableSelectProductFilterByBuKuPinPai?lastProductMap.get(item.getSKU()): item.getProductBelongKey()))
            {
                delCount++;
            }
            else
            {
                productSKUMap2.put(entry.getKey(), entry.getValue());
            }
        }

        LogEx.i("JMLMP是否能销售饮品2", "其它部分架构或者其它角色,不能选择饮品", "饮品品牌数量=", ypBelongList.size(), "产品原数=",productSKUMap.size(), "移除数=", delCount, "后数=", productSKUMap2.size());
        // The filtered copy; the input map still holds the removed entries.
        return productSKUMap2;
    }

    /**
     * Computed once and cached under "cm01.isEnableJmlMpSellYp". With the main flag on, which
     * defaults to true in the JMLMP builds, a role name containing "面饮" or a matching login org
     * allows it. A flag that is off, or no match, caches false.
     */
    public static boolean isEnableJmlMpSellYp() {
        final String codeSellYp = "cm01.isEnableJmlMpSellYp";
        // The cached Boolean is unboxed; only true or false is ever stored under this key.
        if(WhenFullInitSyncThenAutoClearCache.containsKey(codeSellYp))
        {
            return (boolean) WhenFullInitSyncThenAutoClearCache.get(codeSellYp);
        }
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableJmlMpSellYp", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS))
        {
            final String roleName = VSfaConfig.getCurrentRoleName();
            // The role check comes first and needs no login entity.
            if(roleName != null && roleName.contains("面饮"))
            {
                LogEx.i("JMLMP是否能销售饮品", "命中角色=", roleName);
                return WhenFullInitSyncThenAutoClearCache.put(codeSellYp, true);
            }
            else if(VSfaConfig.getLastLoginEntity() == null)
            {
                // No login returns false without caching, so the check runs again once a login
                // exists.
                return false;
            }

            boolean isOk = false;
            // Checks the login's own org and its parent org IDs against this list, stopping at the
            // first hit.
            final List<String/*OrgIdAndAllParentOrgIdList*/> orgIdList = CM01_LesseeCM.getListOnlyFromMainServer("EnableJmlMpSellYp_OrgIdList");
            for (String orgId : VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
                if(orgIdList.contains(orgId))
                {
                    LogEx.i("JMLMP是否能销售饮品", "命中orgId=", orgId);
                    isOk = true;
                    break;
                }
            }

            if(isOk)
            {
                return WhenFullInitSyncThenAutoClearCache.put(codeSellYp, true);
            }
            else
            {
                LogEx.i("JMLMP是否能销售饮品", "CM01=允许,但是不符合规则", "角色=", roleName, "架构数量=", orgIdList.size());
            }
        }
        else if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            // Only logs; the result is the cached false below.
            LogEx.i("JMLMP是否能销售饮品", "CM01=不允许");
        }

        // Reached when the flag is off or no role or org matched.
        return WhenFullInitSyncThenAutoClearCache.put(codeSellYp, false);
    }

    /**
     * Defaults to true except in the IS_DEV_FOR_JLB build.
     */
    public static boolean isEnableShowFullOrgNames() {
        return getBoolOnlyFromMainServer("EnableShowFullOrgNames", !BuildConfig.IS_DEV_FOR_JLB);
    }
    /**
     * Defaults to true only in the IS_DEV_FOR_JMLMP build.
     */
    public static boolean isPrintRemark() {
        return getBoolFromSecondServerFirstThenMainServer("PrintRemark",
                BuildConfig.IS_DEV_FOR_JMLMP);
    }


    /**
     * The codes 01, 02 and 03 each return the first list entry, as does an unrecognized value
     * outside the JMLMP builds. In the JMLMP builds an unrecognized or blank value returns null.
     * Callers must pass a non-empty list, since every non-null branch reads index 0.
     */
    @Nullable
    public static KeyValueEntity getReturnSalesDefaultMode(List<KeyValueEntity> returnSalesTypeList) {
        String modeValue = getValueFromSecondServerFirstThenMainServer("ReturnSalesDefaultMode");
        if("01".equals(modeValue))
        {
            return returnSalesTypeList.get(0);
        }
        else if("02".equals(modeValue))
        {
            return returnSalesTypeList.get(0);
        }
        else if("03".equals(modeValue))
        {
            return returnSalesTypeList.get(0);
        }
        else
        {
            if(BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS)
            {
                return null;
            }
            else
            {
                return returnSalesTypeList.get(0);
            }
        }
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isUseTypeTeJiaNeedCtrlPrice() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("UseTypeTeJiaNeedCtrlPrice", !BuildConfig.IS_DEV_FOR_JMLMP&&!BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

        /**
         * For a use type that C042.isNotTeJia accepts, C042.isHadValidPrice decides. For any other
         * use type, the UseTypeTeJiaNeedCtrlPrice flag decides.
         */
        public static boolean isNotTeJiaAndNeedCtrlPrice(String useType) {
        if (C042.isNotTeJia(useType)) {
            return C042.isHadValidPrice(useType);
        }
        if (isUseTypeTeJiaNeedCtrlPrice()) {
            return true;
        }

        return false;
    }

    /**
     * Exact "1" on C361, second-first.
     */
    public static boolean isPrintProductionDate() {
        return "1".equals(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer( "C361"));
    }

    /**
     * Exact "1" on the main path.
     */
    public static boolean isNeedUserInputBankName() {
        return "1".equals(CM01_LesseeCM.getValueOnlyFromMainServer( "isNeedUserInputBankName"));
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isCprSetDefaultExpandAllGroup() {
        return getBoolOnlyFromMainServer("CprSetDefaultExpandAllGroup");
    }

    /**
     * Defaults to true in the BX, BX_SFA and BX_TGB builds.
     */
    public static boolean isEnableCprItemScoreRuleMaxMinLimitForAll() {
        return getBoolOnlyFromMainServer( "EnableCprItemScoreRuleMaxMinLimitForAll",
                (BuildConfig.IS_DEV_FOR_BX  || BuildConfig.IS_DEV_FOR_BX_SFA || BuildConfig.IS_DEV_FOR_BX_TGB));
    }

    /**
     * Master switch for the V5 features; several flags below and isEnablePrePayment require it.
     */
    public static boolean isEnableV5() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "C564");
    }
    /**
     * Needs V5 as well as C571.
     */
    public static boolean isEnableV5_NewDelivery() {
        return isEnableV5() && CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "C571");
    }

    /**
     * Needs V5; the second key then defaults to true.
     */
    public static boolean isEnableV5_NewHongChong() {
        return isEnableV5() && getBoolFromSecondServerFirstThenMainServer("EnableV5HongChongDmsApi", true);
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isPrintProductionBarcodeOfSkuAlways() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "PrintProductionBarcodeOfSkuAlways", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Off unless configured.
     */
    public static boolean isPrintProductionBarcodeOfAllUnitsAlways() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "PrintProductionBarcodeOfAllUnitAlways");
    }
    /**
     * Off unless configured.
     */
    public static boolean isPrintProductionBarcodeAs1D() {//打印商品条码是否使用1D模式
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("PrintProductionBarcodeAs1D", false);
    }


    /**
     * Defaults to true except in the IS_DEV_FOR_Server_SFA_FangXiao build.
     */
    public static boolean isEnableDownloadLevel4StateRegion() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableDownloadLevel4StateRegion",
                !BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao);
    }

    /**
     * No login means false before any config is read.
     */
    public static boolean isEnableFloatHelper() {
        LoginEntity lastLoginEntity = VSfaConfig.getLastLoginEntity();
        if(lastLoginEntity == null)
        {
            return false;
        }

        return getBoolFromSecondServerFirstThenMainServer( "EnableFloatHelper", BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * Main-only, off by default.
     */
    public static boolean isEnableFloatHelperShowUploadingState() {
         return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableFloatHelperShowUploadingState", false);
    }


    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableFloatHelperOfAIAssistant() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableFloatHelperOfAIAssistant");
    }

    /**
     * Defaults to true except in the IS_DEV_FOR_JLB build.
     */
    public static boolean isEnableFeeSalesVolumeMonthlyAndCostBenefitRatio() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "C577", !BuildConfig.IS_DEV_FOR_JLB);
    }

    /**
     * One count query on MS07_Customer with tid bound as ?1, where null becomes "". A customer
     * with category 01, 03 or 04 reads the main-only dealer key, which defaults to true. All other
     * customers read the second-first key, which defaults to false.
     */
    public static boolean isCustomerInfoBarNoNeedAll(String tid) {
        //经销商类客户使用单独的配置
        if(DBHelper.getIntByArgs("select count(0) from MS07_Customer\n" +
                "where CustormerCategoryKey in ('01', '03', '04')\n" +
                "  and TID = ?1;", new String[] {
                TextUtils.valueOfNoNull(tid)
        }) > 0)
        {
            return CM01_LesseeCM.getBoolOnlyFromMainServer( "isCustomerInfoBarNoNeedAllOfDealer", true);
        }

        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "isCustomerInfoBarNoNeedAll");
    }

    /**
     * Default 1 only in the IS_DEV_FOR_JMLMF build.
     */
    public static boolean isCustomerInfoBarNeedShowVisitCount() {//是否显示拜访次数
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowVisitCount"), BuildConfig.IS_DEV_FOR_JMLMF ?1:0);
    }
    /**
     * Defaults to 1.
     */
    public static boolean isCustomerInfoBarNeedShowCustomerDetail() {//是否显示客户档案信息
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowCustomerDetail"), 1);
    }
    /**
     * Default 1 in the JMLMF and JMLMP builds.
     */
    public static boolean isCustomerInfoBarNeedShowTargetScore() {//是否显示目标分
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowTargetScore"), BuildConfig.IS_DEV_FOR_JMLMF ||BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS ? 1 : 0);
    }
    /**
     * Defaults to true in the JML and JMLJXS builds.
     */
    public static boolean isCustomerInfoBarNeedShowRichScan() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "isCustomerInfoBarNeedShowRichScan", BuildConfig.IS_DEV_FOR_JML||BuildConfig.IS_DEV_FOR_JMLJXS);
    }
    /**
     * Defaults to 1.
     */
    public static boolean isCustomerInfoBarNeedShowHistory() {//是否显示历史
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowHistory"), 1);
    }
    /**
     * Defaults to true in the JMLMF, JML and JMLMP builds.
     */
    public static boolean isCustomerInfoBarNeedShowHistoryMaxScore() {//是否显示历史最高分
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "isCustomerInfoBarNeedShowHistoryMaxScore", BuildConfig.IS_DEV_FOR_JMLMF ||BuildConfig.IS_DEV_FOR_JML ||BuildConfig.IS_DEV_FOR_JMLMP ||BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }
    /**
     * The default path is one page for the IS_DEV_FOR_Server_SFA_FangXiao build and another for
     * all other builds.
     */
    public static String isCustomerInfoBarNeedShowHistory_getNeedJointUrl(){
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer( "isCustomerInfoBarNeedShowHistory.H5Url",
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? "/H5/Module/Visit/History.html" : "/H5/Module/Mengniu/view.visit.comment.ng.html");
    }
    /**
     * Default 0 in the FangXiao, JMLMF, JML and JMLMP builds, and 1 elsewhere.
     */
    public static boolean isCustomerInfoBarNeedShowYuEYuHuo() {//是否显示余额+余货
        return 1 == Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowYuEYuHuo"), BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JMLMF ||BuildConfig.IS_DEV_FOR_JML ||BuildConfig.IS_DEV_FOR_JMLMP ||BuildConfig.IS_DEV_FOR_JMLMP_JXS ? 0 : 1);
    }
    /**
     * Same build-based default as the balance item, 0 in the listed builds.
     */
    public  static  boolean isCustomerInfoBarNeedShowAddOrRemoveWatch(){//是否显示收藏/取消收藏
        int result = Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowAddOrRemoveWatch"),
                (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao||BuildConfig.IS_DEV_FOR_JMLMF ||BuildConfig.IS_DEV_FOR_JML ||BuildConfig.IS_DEV_FOR_JMLMP ||BuildConfig.IS_DEV_FOR_JMLMP_JXS) ? 0 : 1);
        return result == 1;
    }

    /**
     * Default 1 in the JML and JMLMP builds.
     */
    public  static  boolean isCustomerInfoBarNeedShowMaxMaLi(){//是否显示最大毛利
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowMaxMaLi"),
               (BuildConfig.IS_DEV_FOR_JML ||BuildConfig.IS_DEV_FOR_JMLMP ||BuildConfig.IS_DEV_FOR_JMLMP_JXS)? 1:0) == 1;
    }

    /**
     * Off unless configured.
     */
    public  static  boolean isCustomerInfoBarNeedShowFeedback(){//是否显示反馈
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowFeedback"), 0) == 1;
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isCustomerListEnableRefreshWithDialog() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableRefreshWithDialogOfCustomerList", true);
    }

    /**
     * The name is stored only as a side effect of getCustomerAddAfterSaveStartWorkTemplateId when
     * a template is found. If none is found, this caches "" so the name key is settled too.
     */
    public static String getCustomerAddAfterSaveStartWorkTemplateName() {
        final String code = "getCustomerAddAfterSaveStartWorkTemplateName";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (String) WhenFullInitSyncThenAutoClearCache.get(code);
        }

        //必先调用相关耦合方法检测结果
        getCustomerAddAfterSaveStartWorkTemplateId();
        // Present only if the ID lookup found a template just now.
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (String) WhenFullInitSyncThenAutoClearCache.get(code);
        }

        // Reached when no template was found; it caches "" rather than null for the name.
        return WhenFullInitSyncThenAutoClearCache.put(code, "");
    }

    /**
     * The configured ID is lower-cased with Locale.ROOT before the MS137 lookup. When the template
     * is found, its entity and name are cached under their own keys, then the ID. When it is
     * configured but missing, or not configured, null is cached, and containsKey still reports it,
     * so the database is not queried again.
     */
    @Nullable
    public static String getCustomerAddAfterSaveStartWorkTemplateId() {
        final String code = "getCustomerAddAfterSaveStartWorkTemplateId";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (String) WhenFullInitSyncThenAutoClearCache.get(code);
        }

        // getValueOnlyFromMainServer never returns null, so toLowerCase is safe to call here.
        String workTemplateId = CM01_LesseeCM.getValueOnlyFromMainServer("CustomerAddAfterSaveStartWorkTemplateId").toLowerCase(Locale.ROOT);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(workTemplateId))
        {
            MS137_WorkTemplateEntity workTemplateEntity = new MS137_WorkTemplateEntity.DAO(VSfaApplication.getInstance()).getByMs137Id(workTemplateId);
            if(workTemplateEntity == null)
            {
                LogEx.w("门店新增后普查问卷", "只配置了CM01的数据,却没有实际去新增对应的工作模版", "workTemplateId=", workTemplateId);
                return WhenFullInitSyncThenAutoClearCache.put(code, null);
            }

            // These two puts feed the name and entity getters, and must happen before the ID is
            // cached.
            WhenFullInitSyncThenAutoClearCache.put("getCustomerAddAfterSaveStartWorkTemplateEntity", workTemplateEntity);
            WhenFullInitSyncThenAutoClearCache.put("getCustomerAddAfterSaveStartWorkTemplateName", workTemplateEntity.getWorkTemplateName());
            return WhenFullInitSyncThenAutoClearCache.put(code, workTemplateId);
        }

        return WhenFullInitSyncThenAutoClearCache.put(code, null);
    }

    /**
     * Same pattern as the name getter: it runs the ID lookup once, then reads the entity key, and
     * caches null when no template exists.
     */
    @Nullable
    public static MS137_WorkTemplateEntity getCustomerAddAfterSaveStartWorkTemplateEntity() {
        final String code = "getCustomerAddAfterSaveStartWorkTemplateEntity";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (MS137_WorkTemplateEntity) WhenFullInitSyncThenAutoClearCache.get(code);
        }

        //必先调用相关耦合方法检测结果
        getCustomerAddAfterSaveStartWorkTemplateId();
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code)) {
            return (MS137_WorkTemplateEntity) WhenFullInitSyncThenAutoClearCache.get(code);
        }

        return WhenFullInitSyncThenAutoClearCache.put(code, null);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAddedApprovalShowAsFullCustomerDetail() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "AddedApprovalShowAsFullCustomerDetail");
    }


    /**
     * Main-only, off by default.
     */
    public static boolean isEnableAiVoice() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableAiVoice", false);
    }

    /**
     * Defaults to the MS06 common-mode switch, so enabling that also enables the online barcode
     * lookup unless this key is set.
     */
    public static boolean isEnableGetJingPinBarcodeInfoOnline() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableGetJinPinBarcodeInfoOnline", isEnableCprSelectProductAsCommonMode_AllComeFromMS06());

    }

    /**
     * Main-only, off by default.
     */
    public static boolean isEnableCprSelectProductAsCommonMode_AllComeFromMS06() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableCprSelectProductAsCommonMode_AllComeFromMS06", false);
    }


    /**
     * Defaults to true only in the IS_DEV_FOR_LH build.
     */
    public static boolean isCm14SelectNearbyCustomerOnly() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "Cm14SelectNearbyCustomerOnly", BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableGetWareHouseOnline() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableGetWareHouseOnline");
    }

    /**
     * Off unless C591 reads 1.
     */
    public static boolean isEnableSellWithLot() {
        return CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer( "C591");
    }

    /**
     * Main-only, defaults to true; it adds "01" to the dealer type list.
     */
    public static boolean isCustomerAddCouldSelectNearbyDealers() {
        return getBoolOnlyFromMainServer("CustomerAddCouldSelectNearbyDealers", true);
    }

    /**
     * Main-only, off when unset; it adds "02" to the dealer type list.
     */
    public static boolean isCustomerAddCouldSelectDealersOfStateRegion() {
        return getBoolOnlyFromMainServer("AddCustomerGetDealersByStateRegion");
    }

    /**
     * Main-only, defaults to true; it adds "03" to the dealer type list.
     */
    private static boolean isCustomerAddCouldSelectDealersOfOrg() {
        return getBoolOnlyFromMainServer("AddCustomerGetDealersByOrg", true);
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isEnableOneKeyUnloading() {
        return getBoolFromSecondServerFirstThenMainServer("EnableOneKeyUnloading", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }


    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isEnableInputAddressAtAddIdCard() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "TS115.Add.Enable.Address", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isEnablePayPsw() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnablePayPsw", !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }


    /**
     * Main-only C580, off when unset.
     */
    public static boolean isCustomerAddAutoCalcChannel() {
       return CM01_LesseeCM.getBoolOnlyFromMainServer( "C580");
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableDeliveryOnlyRejectMode() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer( "EnableDeliveryOnlyRejectMode");
    }

    /**
     * The default is a task-center path in the IS_DEV_FOR_JML build, an index path in
     * IS_DEV_FOR_JMLMP, and the literal "CardList" otherwise.
     */
    public static String MainTabOfMyInfo_getTheOnlyOneH5Url() {
        return getValueFromSecondServerFirstThenMainServer("MainTabOfMyInfo.TheOnlyOneH5Url",
                BuildConfig.IS_DEV_FOR_JML ? "/H5/Module/TaskCenter/TaskCenter.dist/#/"
                        : BuildConfig.IS_DEV_FOR_JMLMP ? "/H5/Module/Index/Index.aspx" : "CardList");
    }

    /**
     * Defaults to true outside the JML and JMLJXS builds.
     */
    public static boolean MainTabOfMyInfo_isNeedShowMyInfoBar() {
        return getBoolFromSecondServerFirstThenMainServer("MainTabOfMyInfo.ShowMyInfoBar",
                !BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Maps a misread barcode to its correction through a JSON object of wrong-to-right strings.
     * Example: {"123":"456"} turns "123" into "456". A blank input, a missing or empty map, or a
     * blank mapping returns the input unchanged.
     */
    public static String fixErrorBarcode(String barcode) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barcode))
        {
            return barcode;
        }
        JSONObject map = fixErrorBarcode_getMap();
        if(map != null && map.length() != 0)
        {
            // optString returns "" for a key that is not in the map, which the blank check below
            // treats as no correction.
            String fixedBarcode = map.optString(barcode);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fixedBarcode))
            {
                LogEx.i("错误条码纠正机制", "错=", barcode, "正=", fixedBarcode);
                return fixedBarcode;
            }
        }
        return barcode;
    }

    /**
     * Parses fixErrorBarcode_MapConfigJson once. Blank or malformed JSON caches null, so parsing
     * is not retried while the cache entry exists.
     */
    private static JSONObject fixErrorBarcode_getMap() {
        final String code = "fixErrorBarcode_MapConfigJson";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code))
        {
            return (JSONObject) WhenFullInitSyncThenAutoClearCache.get(code);
        }
        String json = getValueOnlyFromMainServer(code);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(json))
        {
            return WhenFullInitSyncThenAutoClearCache.put(code, null);
        }
        try {
            // JSONObject throws on malformed text; the catch turns that into a cached null.
            JSONObject map = new JSONObject(json);
            LogEx.i("错误条码纠正机制", "映射数量=", map.length());
            return WhenFullInitSyncThenAutoClearCache.put(code, map);
        } catch (Exception e) {
            LogEx.w("错误条码纠正机制", "json=", json, e);
            return WhenFullInitSyncThenAutoClearCache.put(code, null);
        }
    }

    /**
     * Returns 0 with no login, or when the account ID equals the fixed ID in the condition.
     * Otherwise it returns C429 as an int, 0 when unset. isNeedAlwaysOpenGPS treats any positive
     * span as enabled.
     */
    public static int getAlwaysOnLocationScanSpan() {
        if(VSfaConfig.getLastLoginEntity() != null
                && !"00000000-0000-0000-0000-000000000000".equals(VSfaConfig.getLastLoginEntity().getAccountID()))
        {
            return Utils.obj2int(getValueOnlyFromMainServer("C429"), 0);
        }
        return 0;
    }

    /**
     * Two entries in the form label;path become a KeyValueEntity with the label as key and the
     * path as value. The default depends on the build group, and any count other than two returns
     * null.
     */
    @Nullable
    public static KeyValueEntity getCoinHomeRightButtonNameAndUrl() {
        List<String> config = getListFromSecondServerFirstThenMainServer("CoinHomeRightButtonConfig",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS
                        ? "积分确认;/H5/Module/Wages/Wages.dist/#/pages/list/list"
                        : BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS
                        ? "积分确认;/H5/Module/Wages/Wages.dist/#/pages/jmlyp/list/list" : null);
        // One entry or three entries are both rejected, for example a label without a path.
        if(config.size() != 2)
        {
            return null;
        }
        return new KeyValueEntity(config.get(0), config.get(1));
    }

    /**
     * C386 is parsed once with a default of 2, then boxed and cached under "CM01.C386"; put
     * returns the Integer that is unboxed here.
     */
    public static int getCprDoubleDigit() {
        if(WhenFullInitSyncThenAutoClearCache.containsKey("CM01.C386"))
        {
            return (Integer) WhenFullInitSyncThenAutoClearCache.get("CM01.C386");
        }
        return WhenFullInitSyncThenAutoClearCache.put("CM01.C386", Utils.obj2int(getValueOnlyFromMainServer("C386"), 2)).intValue();
    }

    /**
     * 200 when unset.
     */
    public static int getCprTextViewMaxLength() {
        return getIntOnlyFromMainServer("CprTextViewMaxLength", 200);
    }

    /**
     * The order is fixed as "03", "02", "01", each added only when its flag is on. With the
     * default flags (on, off, on) the result is ["03", "01"].
     */
    @NonNull
    public static List<String> getCustomerAddCouldSelectDealerTypeDefaultList() {
        List<String> result = new ArrayList<>();
        if(isCustomerAddCouldSelectDealersOfOrg())
        {
            result.add("03");
        }
        if(isCustomerAddCouldSelectDealersOfStateRegion())
        {
            result.add("02");
        }
        if(isCustomerAddCouldSelectNearbyDealers())
        {
            result.add("01");
        }
        return result;
    }

    /**
     * Default 2 in the JML and JMLMP build groups, 0 elsewhere.
     */
    public static int getCustomerAddDefaultDealerSelectType() {
        return getIntFromSecondServerFirstThenMainServer("CustomerAddDefaultDealerSelectType",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS
                        || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS ? 2 : 0);
    }

    /**
     * Those builds default to "CusJXS"; other builds return the caller's defaultTypeKey unless the
     * key is set.
     */
    public static String getCustomerCM11BasicDataConfigControlType11DealerForceTypeKey(String defaultTypeKey) {
        return getValueFromSecondServerFirstThenMainServer("CM11_ForceTypeKey_For_11_Dealer",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLMP
                        || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JMLMF ? "CusJXS" : defaultTypeKey);
    }

    /**
     * Same build rule, with "CusRouteSingle" as the forced default.
     */
    public static String getCustomerCM11BasicDataConfigControlType12RouteForceTypeKey(String defaultTypeKey) {
        return getValueFromSecondServerFirstThenMainServer("CM11_ForceTypeKey_For_12_Route",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLMP
                        || BuildConfig.IS_DEV_FOR_JMLMP_JXS || BuildConfig.IS_DEV_FOR_JMLMF ? "CusRouteSingle" : defaultTypeKey);
    }

    /**
     * serverType must be exactly "SECOND" or "MAIN". Anything else throws RuntimeException, and a
     * null serverType throws NullPointerException at the switch. The SECOND branch has no fallback
     * to the main value.
     */
    @NonNull
    public static String[] getCustomerGroupAutoBindingConfig(String serverType) {
        String value;
        switch (serverType)
        {
            case "SECOND":
                value = getValueOnlyFromSecondServer("C479");
                break;
            case "MAIN":
                value = getValueOnlyFromMainServer("C479");
                break;
            default:
                throw new RuntimeException();
        }
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(value))
        {
            return TextUtils.fastSplit(',', TextUtils.valueOfNoNull(value));
        }
        return new String[0];
    }

    /**
     * Builds the starting object first (manual mode and 3 months in the IS_DEV_FOR_JMLMF build)
     * and hands it to JsonUtils.fromJson together with the DefaultFillConfig4Sell JSON.
     */
    @NonNull
    public static DefaultFillConfig getDefaultFillConfig4Sell() {
        DefaultFillConfig config = new DefaultFillConfig();
        if(BuildConfig.IS_DEV_FOR_JMLMF)
        {
            config.Mode = "手动";
            config.ByMonths = 3;
        }
        return JsonUtils.fromJson(getValueFromSecondServerFirstThenMainServer("DefaultFillConfig4Sell"), config);
    }

    /**
     * The default splits on ';' into a single "01".
     */
    @NonNull
    public static List<String> getDefaultFilterStatusList4Loading() {
        return getListOnlyFromMainServer("DefaultFilterStatusList4Loading", "01;");
    }

    /**
     * Copied into a new ArrayList so the caller may change it without touching the cached list.
     */
    @NonNull
    public static ArrayList<String> getDefaultFilterStatusList4MoveStock() {
        return new ArrayList<>(getListOnlyFromMainServer("DefaultFilterStatusList4MoveStock", "01;02;03;04;"));
    }

    /**
     * Returns the cached list itself, so callers must not modify it.
     */
    public static List<String> getDefaultFilterStatusList4UnLoading() {
        return getListOnlyFromMainServer("DefaultFilterStatusList4UnLoading", "01;02;03;04");
    }

    /**
     * Also copied, for the same reason as the move-stock list.
     */
    @NonNull
    public static ArrayList<String> getDefaultFilterStatusList4VehicleOrderV5() {
        return new ArrayList<>(getListOnlyFromMainServer("DefaultFilterStatusList4VehicleOrderV5", "01;03;"));
    }

    /**
     * "1" when blank.
     */
    public static String getDefaultStatus4Ms118() {
        return getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms118", "1");
    }

    /**
     * DefaultStatus4Ms31 wins when set; otherwise the older MS31DefaultStatus is used, then "1".
     * Both keys are read on every call, because the inner lookup is an argument.
     */
    public static String getDefaultStatus4Ms31() {
        return getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms31",
                getValueFromSecondServerFirstThenMainServer("MS31DefaultStatus", "1"));
    }

    /**
     * "1" when blank.
     */
    public static String getDefaultStatus4Ms32() {
        return getValueFromSecondServerFirstThenMainServer("DefaultStatus4Ms32", "1");
    }

    /**
     * The default is -31 for the LH and LHv25 fee modes and -14 otherwise; a configured value
     * overrides either.
     */
    public static int getFeeDisplayTimeRangeOfInvalid() {
        int defaultValue;
        switch (getFeeMode())
        {
            case "LH":
            case "LHv25":
                defaultValue = -31;
                break;
            default:
                defaultValue = -14;
                break;
        }
        return getIntFromSecondServerFirstThenMainServer("InvalidFeeDisplayTimeRange", defaultValue);
    }

    /**
     * C459 split on ',' only; the raw form is kept by the method below.
     */
    @NonNull
    public static String[] getFeeItemVisibleConfig4TS122() {
        return TextUtils.fastSplit(',', TextUtils.valueOfNoNull(getValueOnlyFromMainServer("C459")));
    }

    /**
     * The same C459 text unsplit, "" when unset.
     */
    public static String getFeeItemVisibleConfig4TS122RawStr() {
        return TextUtils.valueOfNoNull(getValueOnlyFromMainServer("C459"));
    }

    /**
     * Build flags decide first, in a fixed order: LH, JML or JMLJXS, JMLMF, then the JMLMP builds.
     * Next comes a login with isMadeForBrandsSMRY. Only then is C461 read: recognized values pass
     * through, and anything else, blank included, becomes "BX".
     */
    @NonNull
    public static String getFeeMode() {
        if(BuildConfig.IS_DEV_FOR_LH)
        {
            return "LHv25";
        }
        if(BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS)
        {
            return "JMLYP";
        }
        if(BuildConfig.IS_DEV_FOR_JMLMF)
        {
            return "JMLYP_OLD";
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return "JMLMP";
        }
        // The SMRY login check comes before C461, so such a login ignores the configured mode.
        if(VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY())
        {
            return "SMRY";
        }
        // valueOfNoNull keeps a null value from throwing in the switch.
        switch (TextUtils.valueOfNoNull(getValueOnlyFromMainServer("C461")))
        {
            case "LH":
                return "LH";
            case "YDL":
                return "YDL";
            case "JXPJ":
                return "JXPJ";
            case "SMRY":
                return "SMRY";
            case "JMLMP":
                return "JMLMP";
            case "JMLYP":
                return "JMLYP";
            case "LHv25":
                return "LHv25";
            case "JMLYP_OLD":
                return "JMLYP_OLD";
            default:
                return "BX";
        }
    }

    /**
     * The type is forced to "0" when EnableFeeMonthAmountAvgType1ByDays is off; otherwise the
     * configured type, with "0" as default.
     */
    public static String getFeeMonthAmountAvgType() {
        if(isEnableFeeMonthAmountAvgType1ByDays())
        {
            return getValueFromSecondServerFirstThenMainServer("FeeMonthAmountAvgType", "0");
        }
        return "0";
    }

    /**
     * The default order is "02" then "01".
     */
    public static List<String> getFeePayTypeList() {
        return getListFromSecondServerFirstThenMainServer("FeePayTypeList", "02;01");
    }

    /**
     * Exact "1" on C327, main path.
     */
    public static boolean getIsCameraShow() {
        return "1".equals(getValueOnlyFromMainServer("C327"));
    }

    /**
     * Exact "1" on C309, main path.
     */
    public static boolean getIsOnlyEnableWifiUpload() {
        return "1".equals(getValueOnlyFromMainServer("C309"));
    }

    /**
     * Pieces without ':' are skipped, and only the first two parts of a piece are used, so "a:b:c"
     * yields key "a" and value "b".
     */
    @NonNull
    public static List<KeyValueEntity> getJGCountItemList() {
        String value = getValueFromSecondServerFirstThenMainServer("C469");
        // The text length is only a capacity hint; the list holds one entry per valid pair.
        List<KeyValueEntity> result = new ArrayList<>(value.length());
        //格式为 key:value,key:value
        for (String item : TextUtils.fastSplit(',', value)) {
            String[] pair = TextUtils.fastSplit(':', item);
            if(pair.length < 2)
            {
                continue;
            }
            result.add(new KeyValueEntity(pair[0], pair[1]));
        }
        return result;
    }

    /**
     * 30 when unset.
     */
    public static int getMaxApplyLeaveDays() {
        return getIntFromSecondServerFirstThenMainServer("MaxApplyLeaveDays", 30);
    }

    /**
     * 0 when unset.
     */
    public static int getMenuItemInsertPosition4Cm14ClockOutRule() {
        return getIntOnlyFromMainServer("MenuItemInsertPosition4Cm14", 0);
    }

    /**
     * An empty default, so an unset key yields an empty list.
     */
    public static List<String> getMianFenDaiCategoryKeyList() {
        return getListOnlyFromMainServer("MianFenDaiCategoryKeyList", "");
    }

    /**
     * The built-in name is used when the key is blank.
     */
    public static String getMianFenDaiCprItemName() {
        return getValueOnlyFromMainServer("MianFenDaiCprItemName", "面粉袋");
    }

    /**
     * 0 when unset.
     */
    public static int getMinApplyLeaveHours() {
        return getIntOnlyFromMainServer("MinApplyLeaveHours", 0);
    }

    /**
     * The JMLMP builds default to modes "0" and "1", other builds to "0" alone; the comma default
     * is split on ','.
     */
    public static List<String> getPrintModeKeyList4MakeCollections() {
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS)
        {
            return getListOnlyFromMainServer("PrintModeKeyList4MakeCollections", "0,1");
        }
        return getListOnlyFromMainServer("PrintModeKeyList4MakeCollections", "0");
    }

    /**
     * 36 when unset.
     */
    public static int getPrintProductBarCode1DHeight() {
        return getIntFromSecondServerFirstThenMainServer("PrintProductBarCodeHeight", 36);
    }

    /**
     * Raw C328 text, second-first.
     */
    public static String getPrintQRCodeSetting() {
        return getValueFromSecondServerFirstThenMainServer("C328");
    }

    /**
     * An empty immutable list outside IS_DEV_FOR_JMLMP, with no config read.
     */
    @NonNull
    public static List<String> getProductCategoryKeyWhiteList() {
        return BuildConfig.IS_DEV_FOR_JMLMP
                ? getListOnlyFromMainServer("ProductCategoryKeyWhiteList", "") : Collections.emptyList();
    }

    /**
     * JMLMP-only list with built-in category keys as the default, split on ';'.
     */
    @NonNull
    public static List<String> getProductCategoryKeyWhiteListOfGuaMian() {
        return BuildConfig.IS_DEV_FOR_JMLMP
                ? getListOnlyFromMainServer("ProductCategoryKeyWhiteListOfGuaMian",
                "792328d1-6e7a-4718-b291-cef22cab753a;e0c613f4-c3f4-4690-97ca-0c35e5ecf96e;") : Collections.emptyList();
    }

    /**
     * Same pattern as the previous list, with its own key and built-in keys.
     */
    @NonNull
    public static List<String> getProductCategoryKeyWhiteListOfMianFen() {
        return BuildConfig.IS_DEV_FOR_JMLMP
                ? getListOnlyFromMainServer("ProductCategoryKeyWhiteListOfMianFen",
                "7fec8d76-3320-40fb-8c67-752f2789fe0d;e186eed4-7131-4a82-a5f4-3218011738b5;") : Collections.emptyList();
    }

    /**
     * Default 1 in the IS_DEV_FOR_LH build, 0 elsewhere.
     */
    public static int getPromotionAttendanceFaceVerifyType() {
        return getIntFromSecondServerFirstThenMainServer("EnablePromotionAttendanceFaceVerify",
                BuildConfig.IS_DEV_FOR_LH ? 1 : 0);
    }

    /**
     * 10.0 in the IS_DEV_FOR_JMLMP build, 0.0 elsewhere.
     */
    public static double getSellCountWithAiCountLimitRatio() {
        return getDoubleOnlyFromMainServer("SellCountWithAiCountLimitRatio",
                BuildConfig.IS_DEV_FOR_JMLMP ? 10.0 : 0.0);
    }

    /**
     * 5.0 in the IS_DEV_FOR_JMLMP build, 0.0 elsewhere.
     */
    public static double getSellCountWithAiCountLimitRatioOfSingle() {
        return getDoubleOnlyFromMainServer("SellCountWithAiCountLimitRatioOfSingle",
                BuildConfig.IS_DEV_FOR_JMLMP ? 5.0 : 0.0);
    }

    /**
     * 5 when unset.
     */
    public static int getStayTimeoutLimitByMinutes4Attendance() {
        return getIntOnlyFromMainServer("StayTimeoutByMinutes", 5);
    }

    /**
     * 60 when unset.
     */
    public static int getStayTimeoutLimitByMinutes4Proof() {
        return getIntOnlyFromMainServer("StayTimeoutByMinutes4Proof", 60);
    }

    /**
     * 50 when unset.
     */
    public static int getUnReadMsgNotifyMaxCount() {
        return getIntOnlyFromMainServer("UnReadMsgNotifyMaxCount", 50);
    }

    /**
     * C430 as an int, 20 when unset.
     */
    public static int getWatermarkTextFontSize() {
        return Utils.obj2int(getValueOnlyFromMainServer("C430"), 20);
    }

    /**
     * String.split on ','. An unset value gives a one-element array holding "", not an empty
     * array.
     */
    public static String[] getWatermarkValue() {
        return getValueOnlyFromMainServer("C311").split(",");
    }

    /**
     * 0 when unset.
     */
    public static int getWorkProofRemarkMinLength() {
        return getIntOnlyFromMainServer("WorkProofRemarkMinLength", 0);
    }

    /**
     * All three must hold: the role is not on the black list, the role+duty is not exempted, and
     * the personal CM56 setting is true, which defaults to true.
     */
    public static boolean isCprTakePhotoNeedSelfFaceAndCurrentRoleIDNotInBlackList() {
        return !getListOnlyFromMainServer("CprTakePhotoNeedSelfFaceBlackRoleIDList").contains(VSfaConfig.getCurrentRoleID())
                && !isNoTs115AndNoCheckSelfFace()
                && CM56_PersonCM.getBool("EnableCprTakePhotoNeedSelfFace", true);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isCustomerAddAutoFillSelectOcrText2CusName() {
        return getBoolOnlyFromMainServer("CustomerAddAutoFillSelectOcrText2CusName", true);
    }

    /**
     * Defaults to true in the JML and JMLJXS builds.
     */
    public static boolean isCustomerEditChannelNeedAdult() {
        return getBoolFromSecondServerFirstThenMainServer("isCustomerEditChannelNeedAdult",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Same build default as the channel audit flag.
     */
    public static boolean isCustomerEditChannelNeedRecordBuNoAdult() {
        return getBoolFromSecondServerFirstThenMainServer("isCustomerEditChannelNeedRecordBuNoAdult",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Defaults to true in the FangXiao, JML and JMLMP build groups.
     */
    public static boolean isCustomerEditNeedAdult() {
        return getBoolFromSecondServerFirstThenMainServer("isCustomerEditNeedAdult",
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JML
                        || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMP
                        || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Off unless configured.
     */
    public static boolean isCustomerEditNeedAdultOnline() {
        return getBoolFromSecondServerFirstThenMainServer("isCustomerEditNeedAdultOnline", false);
    }

    /**
     * The default comes from CM11_BasiceDataConfigEntity.DAO, which is created and queried on
     * every call, even when the main value is set, because it is an argument.
     */
    public static boolean isCustomerEditNeedAdultPerFieldMode() {
        return getBoolOnlyFromMainServer("CustomerEditNeedAdultPerFieldMode",
                new CM11_BasiceDataConfigEntity.DAO(VSfaApplication.getInstance()).isCustomerEditNeedAdultPerFieldMode());
    }

    /**
     * Two keys with the same default, 1 only in the IS_DEV_FOR_Server_SFA_FangXiao build. The
     * first key wins when it reads 1; otherwise isNeedShowNewTagsInfo decides.
     */
    public static boolean isCustomerInfoBarNeedShowNewTagsInfo() {
        final int defaultValue = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao ? 1 : 0;
        if(Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isCustomerInfoBarNeedShowNewTagsInfo"), defaultValue) == 1)
        {
            return true;
        }
        // Reached only when the first key did not yield 1, including when it is stored as "0".
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("isNeedShowNewTagsInfo"), defaultValue) == 1;
    }

    /**
     * An exact "1" with default "1": unset allows inner spaces, while "0" or any other text
     * disallows them.
     */
    public static boolean isCustomerNameAllowInnerSpace() {
        return "1".equals(getValueFromSecondServerFirstThenMainServer("AllowInnerSpace", "1"));
    }

    /**
     * Off unless configured.
     */
    public static boolean isDefaultFilterShowNoStock4Loading() {
        return getBoolFromSecondServerFirstThenMainServer("DefaultFilterShowNoStock4Loading", false);
    }

    /**
     * Off unless configured.
     */
    public static boolean isDefaultFilterShowNoStock4UnLoading() {
        return getBoolFromSecondServerFirstThenMainServer("DefaultFilterShowNoStock4UnLoading", false);
    }

    /**
     * Exact "1" on C427, main path.
     */
    public static boolean isDefaultStartFrontCamera4TakeAttendancePhoto() {
        return "1".equals(getValueOnlyFromMainServer("C427"));
    }

    /**
     * Exact "1" on C425, main path.
     */
    public static boolean isDefaultStartFrontCamera4TakeDoorPhoto() {
        return "1".equals(getValueOnlyFromMainServer("C425"));
    }

    /**
     * Exact "1" on C426, main path.
     */
    public static boolean isDefaultStartFrontCamera4TakeProofPhoto() {
        return "1".equals(getValueOnlyFromMainServer("C426"));
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isDefaultStartFrontCamera4TakeShouChiIdCardPhoto() {
        return getBoolOnlyFromMainServer("TS115.Add.ShouChiIdCard.FrontCamera",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JMLMF build.
     */
    public static boolean isDisableCheXiaoLimit() {
        return getBoolFromSecondServerFirstThenMainServer("DisableCheXiaoLimit", BuildConfig.IS_DEV_FOR_JMLMF);
    }

    /**
     * Main-only, off by default.
     */
    public static boolean isDisableCustomerPicAudit() {
        return getBoolOnlyFromMainServer("DisableCustomerPicAudit", false);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isDisableMultiCustomerVisiting() {
        return getBoolOnlyFromMainServer("DisableMultiCustomerVisiting", true);
    }

    /**
     * Passes null as the default, so a blank config hands null to the list builder rather than "".
     */
    public static boolean isDutyHSYDs(String dutyKey) {
        return getListOnlyFromMainServer("DutyHSYDs", null).contains(dutyKey);
    }

    /**
     * Resolves the duty name to its key through SCM04_LesseeKey, category C220, first match only.
     * It then checks that key against DutyHSYDs.
     */
    public static boolean isDutyHSYDsByName(String dutyName) {
        return isDutyHSYDs(DBHelper.getStringByArgs("select Key\n" +
                "from SCM04_LesseeKey\n" +
                "where IsDelete = 0\n" +
                "  and CodeCategory = 'C220'\n" +
                "  and Value = ?1\n" +
                "limit 1;", new String[]{TextUtils.valueOfNoNull(dutyName)}));
    }

    /**
     * A count of zero or below always allows adding, and a blank BackCardMaxCount means no limit.
     * Otherwise adding is allowed while currentCount is below the maximum, so max 2 allows at 1
     * and blocks at 2.
     */
    public static boolean isEnableAddBackCard(int currentCount) {
        if(currentCount <= 0)
        {
            return true;
        }
        // Read only after the count check, so a first card never touches config.
        String maxCount = getValueOnlyFromMainServer("BackCardMaxCount");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(maxCount))
        {
            return true;
        }
        // obj2int without a default; the comparison uses whatever it returns for the stored text.
        return currentCount < Utils.obj2int(maxCount);
    }

    /**
     * Same rule as the bank-card limit, using IdCardMaxCount.
     */
    public static boolean isEnableAddIdCard(int currentCount) {
        if(currentCount <= 0)
        {
            return true;
        }
        String maxCount = getValueOnlyFromMainServer("IdCardMaxCount");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(maxCount))
        {
            return true;
        }
        return currentCount < Utils.obj2int(maxCount);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAddSelectProductItemStockStatusMultiSelectWithBadStatusFirst() {
        return getBoolFromSecondServerFirstThenMainServer("StockStatusBadStatusFirst");
    }

    /**
     * Also requires the built-in camera setting; with that off, the config is not read.
     */
    public static boolean isEnableAllInOneTakePhotoMode() {
        return VSfaConfig.getTakePhotoIsUseBuiltInCamera()
                && "1".equals(getValueOnlyFromMainServer("EnableAllInOneTakePhotoMode"));
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableAutoFillAmount4Fee() {
        return getBoolFromSecondServerFirstThenMainServer("AutoFillAmount4Fee");
    }

    /**
     * Defaults to true in the BX, BX_SFA and BX_TGB builds.
     */
    public static boolean isEnableBXFeeShowHelpOnline() {
        return getBoolOnlyFromMainServer("BXFeeShowHelpOnline",
                BuildConfig.IS_DEV_FOR_BX || BuildConfig.IS_DEV_FOR_BX_SFA || BuildConfig.IS_DEV_FOR_BX_TGB);
    }

    /**
     * Same BX build default.
     */
    public static boolean isEnableBXFeeStartEndDateSelectAsMonth() {
        return getBoolOnlyFromMainServer("BXFeeStartEndDateSelectAsMonth",
                BuildConfig.IS_DEV_FOR_BX || BuildConfig.IS_DEV_FOR_BX_SFA || BuildConfig.IS_DEV_FOR_BX_TGB);
    }

    /**
     * Same BX build default.
     */
    public static boolean isEnableBXFeeType() {
        return getBoolOnlyFromMainServer("EnableBXFeeType",
                BuildConfig.IS_DEV_FOR_BX || BuildConfig.IS_DEV_FOR_BX_SFA || BuildConfig.IS_DEV_FOR_BX_TGB);
    }

    /**
     * The face and OCR switches here all default to true on the main path.
     */
    public static boolean isEnableBaiduFaceVerify() {
        return getBoolOnlyFromMainServer("EnableBaiduFaceVerify", true);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableBaiduOcrBankCard() {
        return getBoolOnlyFromMainServer("EnableBaiduOcrBankCard", true);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableBaiduOcrIdCard() {
        return getBoolOnlyFromMainServer("EnableBaiduOcrIdCard", true);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableBigFileUploadWarningTips() {
        return getBoolOnlyFromMainServer("EnableBigFileUploadWarningTips", true);
    }

    /**
     * Reads IsCDNDomainJQ, off when unset.
     */
    public static boolean isEnableCDNAuthMode() {
        return getBoolOnlyFromMainServer("IsCDNDomainJQ");
    }

    /**
     * Defaults to true in the IS_DEV_FOR_JMLMP build.
     */
    public static boolean isEnableCheckIsFakeDoorPhoto() {
        return getBoolFromSecondServerFirstThenMainServer("EnableCheckIsFakeDoorPhoto", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * Defaults to true in the JMLMP and JML builds.
     */
    public static boolean isEnableCheckIsFakeProofPhoto() {
        return getBoolFromSecondServerFirstThenMainServer("EnableCheckIsFakeProofPhoto",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JML);
    }

    /**
     * Main-only, off by default.
     */
    public static boolean isEnableCprSelectProductAsCommonMode() {
        return getBoolOnlyFromMainServer("EnableCprSelectProductAsCommonMode", false);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JML build.
     */
    public static boolean isEnableCustomerUnVisitCountByTenMode() {
        return getBoolOnlyFromMainServer("EnableCustomerUnVisitCountByTenMode", BuildConfig.IS_DEV_FOR_JML);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableDeleteTs115WhenPass() {
        return getBoolFromSecondServerFirstThenMainServer("EnableDeleteTs115WhenPass", false);
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableDeliverWithRouteVisit() {
        return getBoolOnlyFromMainServer("EnableDeliverWithRouteVisit", true);
    }

    /**
     * Reads EnableCoinByDuiHuanMaMode, default true in the JML and JMLJXS builds.
     */
    public static boolean isEnableDuiHuanMaMode() {
        return getBoolOnlyFromMainServer("EnableCoinByDuiHuanMaMode",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Audit on gives status "02", off gives "01".
     */
    public static String isEnableFeeAddNeedAudit02_getDefaultFeeStatus() {
        return isEnableFeeAddNeedAudit02() ? "02" : "01";
    }

    /**
     * Defaults to true in the JML and JMLMP build groups.
     */
    public static boolean isEnableFloatHelperSpeakTip() {
        return getBoolFromSecondServerFirstThenMainServer("EnableFloatHelperSpeakTip",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS
                        || BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableLimitSelectRouteModeOfOnlyOne() {
        return getBoolOnlyFromMainServer("EnableLimitSelectRouteModeOfOnlyOne");
    }

    /**
     * FangXiao builds use the second-first path through obj2int with default 1. Other builds need
     * the main value to be exactly "1", and a blank value becomes "1".
     */
    public static boolean isEnableMultiProductUnitsMode() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao)
        {
            return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("EnableMultiProductUnitsMode"), 1) == 1;
        }
        return "1".equals(getValueOnlyFromMainServer("EnableMultiProductUnitsMode", "1"));
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableOneKeyTakeStock() {
        return getBoolFromSecondServerFirstThenMainServer("EnableOneKeyTakeStock", true);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableOneKeyUnloadingUnNormalOnly() {
        return getBoolFromSecondServerFirstThenMainServer("EnableOneKeyUnloadingUnNormalOnly", false);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableOneKeyUnloadingWithSelectStockStatus() {
        return getBoolFromSecondServerFirstThenMainServer("EnableOneKeyUnloadingWithSelectStockStatus", false);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableOrderAllInOneQianHuoOnlyShowCouldSelectProduct() {
        return getBoolOnlyFromMainServer("OrderAllInOneQianHuoOnlyShowCouldSelectProduct");
    }

    /**
     * Defaults to true in the JML and JMLJXS builds.
     */
    public static boolean isEnableOrderTaskReviewRejectOrder() {
        return getBoolOnlyFromMainServer("EnableOrderTaskReviewRejectOrder",
                BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableOrderVOLQianHuoOnlyShowCouldSelectProduct() {
        return getBoolOnlyFromMainServer("OrderVOLQianHuoOnlyShowCouldSelectProduct");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnablePickVehicleWhenApplyLoading() {
        return getBoolFromSecondServerFirstThenMainServer("isEnablePickVehicleWhenApplyLoading");
    }

    /**
     * Exact "1" on C422, main path.
     */
    public static boolean isEnableRS11_Product_CustomerGroup() {
        return "1".equals(getValueOnlyFromMainServer("C422"));
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_LH build.
     */
    public static boolean isEnableRS130() {
        return getBoolFromSecondServerFirstThenMainServer("EnableRS130", BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableReportProductPriceBuildDate() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductPriceBuildDate");
    }

    /**
     * Reads EnableReportProductPriceDeleteAll; off unless configured.
     */
    public static boolean isEnableReportProductPriceDeleteAllItem() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductPriceDeleteAll");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableReportProductPriceDeleteOnlyOne() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductPriceDeleteOnlyOne");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableReportProductPricePromotionDate() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductPricePromotionDate");
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableReportProductStockLimitCurrentCount() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductStockLimitCurrentCount", true);
    }

    /**
     * Defaults to true.
     */
    public static boolean isEnableReportProductStockShowLastOrder() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReportProductStockShowLastOrder", true);
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JLB build.
     */
    public static boolean isEnableReportSkuDateAndPriceMode() {
        return getBoolOnlyFromMainServer("EnableReportSkuDateAndPriceMode", BuildConfig.IS_DEV_FOR_JLB);
    }

    /**
     * Defaults to the date-and-price mode, so turning that on also turns on the OCR unless this
     * key is set.
     */
    public static boolean isEnableReportSkuDateAndPriceMode_EnableAiOcr() {
        return getBoolOnlyFromMainServer("EnableReportSkuDateAndPriceMode.EnableAiOcr",
                isEnableReportSkuDateAndPriceMode());
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableReportSkuDateMultiStockStatusMode() {
        return getBoolOnlyFromMainServer("EnableReportSkuDateMultiStockStatusMode");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableReserveCtrlPriceRange() {
        return getBoolFromSecondServerFirstThenMainServer("EnableReserveCtrlPriceRange");
    }

    /**
     * Reads IsMaxMinPriceEffectReturnPrice, main-only.
     */
    public static boolean isEnableReturnSalesCtrlPriceRange() {
        return getBoolOnlyFromMainServer("IsMaxMinPriceEffectReturnPrice");
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableReturnSalesOnlyUseNormalPrice() {
        return getBoolOnlyFromMainServer("EnableReturnSalesOnlyUseNormalPrice");
    }

    /**
     * kpiItemEntity must not be null; its control type string is matched exactly against the
     * cached list.
     */
    public static boolean isEnableRs256OfCprControlTypeKeyList(KpiItemEntity kpiItemEntity) {
        return getListOnlyFromMainServer("EnableRs256OfCprControlTypeKeyList").contains(kpiItemEntity.getControlTypeString());
    }

    /**
     * Default 1 only for a login with isMadeForBrandsSMRY.
     */
    public static boolean isEnableSalesReportPrice() {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("C405"),
                VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isMadeForBrandsSMRY() ? 1 : 0) == 1;
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableSalesReportReportSalesDate() {
        return getBoolOnlyFromMainServer("EnableSalesReportReportSalesDate");
    }

    /**
     * Off unless configured.
     */
    public static boolean isEnableSelectProductAndEditNow() {
        return getBoolFromSecondServerFirstThenMainServer("EnableSelectProductAndEditNow", false);
    }

    /**
     * The built-in action text is used when blank.
     */
    public static String isEnableSelectProductAndEditNow_getActionOnTouchOutside() {
        return getValueFromSecondServerFirstThenMainServer("EnableSelectProductAndEditNowActionOnTouchOutside", "自动保存");
    }

    /**
     * C478 must parse to 1; 0 when unset.
     */
    public static boolean isEnableSelectWorkTypeInProof() {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("C478"), 0) == 1;
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableSelectZengPinOnlyMode() {
        return getBoolOnlyFromMainServer("选择产品页面只可选赠品品牌", true);
    }

    /**
     * The global flag is read before the login check, so it can return true with no login. After
     * that, any ID from the login's org list that appears in the configured list enables it.
     */
    public static boolean isEnableSellNewOnlyWhenNoAiResult() {
        if(getBoolOnlyFromMainServer("EnableSellNewOnlyWhenNoAiResult"))
        {
            return true;
        }
        if(VSfaConfig.getLastLoginEntity() == null)
        {
            return false;
        }
        final List<String> orgIdList = getListOnlyFromMainServer("EnableSellNewOnlyWhenNoAiResult_OrgIdList");
        for (String orgId : VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
            if(orgIdList.contains(orgId))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnableShowCustomerListItemValidCustomerMarker() {
        return getBoolOnlyFromMainServer("EnableShowCustomerListItemValidCustomerMarker");
    }

    /**
     * Same flag-then-org rule as isEnableSellNewOnlyWhenNoAiResult, with its own two keys.
     */
    public static boolean isEnableShowMeiTuanDoNotHadProductListWeb() {
        if(getBoolOnlyFromMainServer("EnableShowMeiTuanDoNotHadProductListWeb"))
        {
            return true;
        }
        if(VSfaConfig.getLastLoginEntity() == null)
        {
            return false;
        }
        final List<String> orgIdList = getListOnlyFromMainServer("EnableShowMeiTuanDoNotHadProductListWeb_OrgIdList");
        for (String orgId : VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
            if(orgIdList.contains(orgId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Main-only, defaults to true.
     */
    public static boolean isEnableShowTotalPXCount() {
        return getBoolOnlyFromMainServer("EnableShowTotalPXCount", true);
    }

    /**
     * The exact inverse of isEnableStockLimit, including its FangXiao login rule.
     */
    public static boolean isEnableStockSimulate() {
        return !isEnableStockLimit();
    }

    /**
     * Defaults to true in the JMLMP and JML build groups.
     */
    public static boolean isEnableStrongPswMode() {
        return getBoolOnlyFromMainServer("EnableStrongPswMode",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS
                        || BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLJXS);
    }

    /**
     * 8 when unset.
     */
    public static int isEnableStrongPswMode_getPswLength() {
        return getIntOnlyFromMainServer("StrongPswModeLength", 8);
    }

    /**
     * 3 when unset, counted out of four classes.
     */
    public static int isEnableStrongPswMode_getTypeCount() {
        return getIntOnlyFromMainServer("StrongPswModeTypeCount", 3);
    }

    /**
     * True means the password fails the strong rule: it is shorter than the configured length, or
     * uses too few classes among upper case, lower case, digits and other visible ASCII. Example:
     * "abcdefg1" has 2 classes and fails at the default 3, while "Abcdefg1" passes. psw must not
     * be null.
     */
    public static boolean isEnableStrongPswMode_isInvalid(String psw) {
        if(!isEnableStrongPswMode())
        {
            return false;
        }
        //长度为32时不做校验
        if(psw.length() == 32)
        {
            return false;
        }
        // Length counts every char, so 8 characters outside ASCII meet the length but add no
        // class, and still fail.
        if(psw.length() < isEnableStrongPswMode_getPswLength())
        {
            return true;
        }
        // One flag per class, so repeats of a class never count twice.
        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasDigit = false;
        boolean hasOther = false;
        for (int index = 0; index < psw.length(); index++) {
            // Each char falls into at most one class, checked in the order upper, lower, digit,
            // other.
            char c = psw.charAt(index);
            //只统计可见的ASCII字符
            if(c >= ' ' && c <= '~')
            {
                if(Character.isUpperCase(c))
                {
                    hasUpper = true;
                }
                else if(Character.isLowerCase(c))
                {
                    hasLower = true;
                }
                else if(Character.isDigit(c))
                {
                    hasDigit = true;
                }
                else
                {
                    hasOther = true;
                }
            }
        }
        // typeCount ranges from 0 to 4.
        int typeCount = 0;
        if(hasUpper)
        {
            typeCount++;
        }
        if(hasLower)
        {
            typeCount++;
        }
        if(hasDigit)
        {
            typeCount++;
        }
        if(hasOther)
        {
            typeCount++;
        }
        // Compared against the configured count on each call, not cached.
        return typeCount < isEnableStrongPswMode_getTypeCount();
    }

    /**
     * Returns null when strong mode is on and VSfaConfig.isStrongPsw rejects the password,
     * otherwise the password itself. The test here is VSfaConfig's, not
     * isEnableStrongPswMode_isInvalid.
     */
    public static String isEnableStrongPswMode_isNeedReInputPsw(String psw) {
        if(isEnableStrongPswMode() && !VSfaConfig.isStrongPsw(psw))
        {
            return null;
        }
        return psw;
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableUseTypeSingleChoiceMode() {
        return getBoolOnlyFromMainServer("EnableUseTypeSingleChoiceMode");
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JMLMF build.
     */
    public static boolean isEnableWorkPlan4JMLMF() {
        return getBoolFromSecondServerFirstThenMainServer("EnableWorkPlan4JMLMF", BuildConfig.IS_DEV_FOR_JMLMF);
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isEnableWorkStepAwardEmptyFirstMode() {
        return getBoolFromSecondServerFirstThenMainServer("WorkStepAwardEmptyFirstMode",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true except in the IS_DEV_FOR_LH build.
     */
    public static boolean isEnableWorkSummaryAndPlan() {
        return getBoolOnlyFromMainServer("EnableWorkSummaryAndPlan", !BuildConfig.IS_DEV_FOR_LH);
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableWorkSummaryOnly() {
        return getBoolOnlyFromMainServer("EnableWorkSummaryOnly");
    }

    /**
     * Main-only, off when unset.
     */
    public static boolean isEnableWorkTypeKey02IsOutLineFromMs19() {
        return getBoolOnlyFromMainServer("EnableWorkTypeKey02IsOutLineFromMs19");
    }

    /**
     * Requires V5 first; BanAppCollectionAllowance then defaults to true.
     */
    public static boolean isEnable收款折让() {
        return isEnableV5() && getBoolFromSecondServerFirstThenMainServer("BanAppCollectionAllowance", true);
    }

    /**
     * TV devices return false before any config is read. Otherwise the default is true in the
     * FangXiao, JMLJXS and JMLMF builds.
     */
    public static boolean isMustTakeLocationBeforeLogin() {
        if(Utils.isTV(ActivityTracker.requireContext()))
        {
            return false;
        }
        return getBoolFromSecondServerFirstThenMainServer("MustTakeLocationBeforeLogin",
                BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JMLJXS || BuildConfig.IS_DEV_FOR_JMLMF);
    }

    /**
     * TV devices return false. Otherwise the result is true when the always-on scan span is
     * positive or C396 is exactly "1".
     */
    public static boolean isNeedAlwaysOpenGPS() {
        if(Utils.isTV(ActivityTracker.requireContext()))
        {
            return false;
        }
        return getAlwaysOnLocationScanSpan() > 0 || "1".equals(getValueOnlyFromMainServer("C396"));
    }

    /**
     * Exact "1" on C397, main path.
     */
    public static boolean isNeedAlwaysOpenNetwork() {
        return "1".equals(getValueOnlyFromMainServer("C397"));
    }

    /**
     * Exact "1" on C384, second-first.
     */
    public static boolean isNeedAuditDeliveryError() {
        return "1".equals(getValueFromSecondServerFirstThenMainServer("C384"));
    }

    /**
     * Defaults to true.
     */
    public static boolean isNeedCheckTs122FeeItemAmount() {
        return getBoolFromSecondServerFirstThenMainServer("isNeedCheckTs122FeeItemAmount", true);
    }

    /**
     * Reads EX_COIN_TOTAL; off unless configured.
     */
    public static boolean isNeedExchangeNewCoinOnlyTotalOne() {
        return getBoolFromSecondServerFirstThenMainServer("EX_COIN_TOTAL");
    }

    /**
     * Defaults to true only in the IS_DEV_FOR_JMLMP build.
     */
    public static boolean isNeedForceSearchCustomerFromFangXiao() {
        return getBoolFromSecondServerFirstThenMainServer("ForceSearchCustomerFromFangXiao", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * An IS_DEV_FOR_Server_SFA_FangXiao login without dual mode never blocks selling. Otherwise
     * the flag decides, defaulting to true in the JMLMP builds.
     */
    public static boolean isNeedNoScoreTodayThenNoSell() {
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity() != null
                && !VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())
        {
            return false;
        }
        return getBoolFromSecondServerFirstThenMainServer("NoScoreTodayThenNoSell",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Off unless configured.
     */
    public static boolean isNeedOpenWorkCompletionPage() {
        return getBoolFromSecondServerFirstThenMainServer("OpenWorkCompletionPage");
    }

    /**
     * Defaults to true.
     */
    public static boolean isNeedShowChuBeiJinChargeButton() {
        return getBoolFromSecondServerFirstThenMainServer("ShowChuBeiJinChargeButton", true);
    }

    /**
     * Defaults to true in the JMLMP builds.
     */
    public static boolean isNeedShowCollectionInputView() {
        return getBoolFromSecondServerFirstThenMainServer("isNeedShowCollectionInputView",
                BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * The IS_DEV_FOR_JMLMF build always shows it, without reading C432.
     */
    public static boolean isNeedShowExpectedDeliveryDate() {
        if(BuildConfig.IS_DEV_FOR_JMLMF)
        {
            return true;
        }
        return "1".equals(getValueFromSecondServerFirstThenMainServer("C432"));
    }

    /**
     * Exact "1" on C465, main path.
     */
    public static boolean isNeedShowHandwritingAtFee() {
        return "1".equals(getValueOnlyFromMainServer("C465"));
    }

    /**
     * Default 1 only in the IS_DEV_FOR_JMLMF build.
     */
    public static boolean isNeedShowNextVisitAndType() {
        return Utils.obj2int(getValueFromSecondServerFirstThenMainServer("C442"), BuildConfig.IS_DEV_FOR_JMLMF ? 1 : 0) == 1;
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isNeedShowRecommendedRetailPrice() {
        return getBoolFromSecondServerFirstThenMainServer("ShowRecommendedRetailPrice",
                !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true.
     */
    public static boolean isNeedShowRemark4OrderAllInOneTotal() {
        return getBoolFromSecondServerFirstThenMainServer("ShowRemark4AllInOneTotal", true);
    }

    /**
     * Defaults to true.
     */
    public static boolean isNeedShowRemark4OrderVOLTotal() {
        return getBoolFromSecondServerFirstThenMainServer("ShowRemark4VOLTotal", true);
    }

    /**
     * Defaults to true outside the JMLMP builds.
     */
    public static boolean isNeedShowRemark4SellDetail() {
        return getBoolFromSecondServerFirstThenMainServer("ShowRemark4SellDetail",
                !BuildConfig.IS_DEV_FOR_JMLMP && !BuildConfig.IS_DEV_FOR_JMLMP_JXS);
    }

    /**
     * Defaults to true.
     */
    public static boolean isNeedShowRemark4SellTotal() {
        return getBoolFromSecondServerFirstThenMainServer("ShowRemark4SellTotal", true);
    }

    /**
     * The IS_DEV_FOR_JMLMF build always returns true; other builds need C433 to be exactly "1".
     */
    public static boolean isNeedShowShiFen() {
        if(BuildConfig.IS_DEV_FOR_JMLMF)
        {
            return true;
        }
        return "1".equals(getValueOnlyFromMainServer("C433"));
    }

    /**
     * Returns true, meaning the number is not as expected, when the C358 regex matches nothing or
     * cannot be used. A blank or invalid regex also shows an error box. Example: the regex
     * \d{16,19} accepts a 16-digit number and rejects one that contains a space.
     */
    public static boolean isNotExpectedBankCardNumber(Context context, String bankCardNumber) {
        String regex = getValueOnlyFromMainServer("C358");
        boolean matches;
        try {
            if(TextUtils.isEmptyOrOnlyWhiteSpace(regex))
            {
                MessageUtils.showErrorMessageBox(context, "", TextUtils.getString(R.string.h1098), false);
                return true;
            }
            // matches() must cover the whole number, not just part of it, and the pattern is
            // compiled anew on each call.
            matches = Pattern.compile(regex).matcher(bankCardNumber).matches();
        } catch (Exception e) {
            // Any exception here, an invalid pattern for one, is logged and shown with the regex
            // and message, and the number counts as not expected.
            LogEx.w("CM01.C358", "C358=", regex, "出现未知异常", e);
            MessageUtils.showErrorMessageBox(context, TextUtils.getString(R.string.h1134),
                    String.format("服务器配置的银行卡号验证规则无效!\n规则信息:%s\n错误信息:%s",
                            regex, e.getMessage()), false);
            return true;
        }
        // Inverted so that true keeps meaning the number does not match.
        return !matches;
    }

    /**
     * Defaults to true.
     */
    public static boolean isWorkProofDisableSubmitWorkPlanAtWeekend() {
        return getBoolFromSecondServerFirstThenMainServer("WorkProofDisableSubmitWorkPlanAtWeekend", true);
    }

    /**
     * Defaults to true.
     */
    public static boolean isWorkProofEnableIndependentMode() {
        return getBoolFromSecondServerFirstThenMainServer("WorkProofEnableIndependentMode", true);
    }

    /**
     * Reads EnableWorkStepFeeRequired, default true in the IS_DEV_FOR_JMLMP build.
     */
    public static boolean isWorkStepFeeRequired() {
        return getBoolOnlyFromMainServer("EnableWorkStepFeeRequired", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    /**
     * Sets both width and height to the configured pixel size, keeping the button square. A null
     * view, missing layout params, or no positive config leave the view untouched.
     */
    public static void setCprCircleButtonHeight(View view) {
        if(view == null)
        {
            return;
        }
        int height = setCprCircleButtonHeight_getCprCircleButtonHeight();
        if(height <= 0)
        {
            return;
        }
        // The existing params are edited in place, so margins and other fields stay as they were.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null)
        {
            return;
        }
        layoutParams.width = height;
        layoutParams.height = height;
        // setLayoutParams is called so the view lays itself out again with the new size; editing
        // the fields alone would not trigger that.
        view.setLayoutParams(layoutParams);
    }

    /**
     * The grid variant sets only the column width to the same pixel size.
     */
    public static void setCprCircleButtonHeightOfGridView(GridView view) {
        if(view == null)
        {
            return;
        }
        int height = setCprCircleButtonHeight_getCprCircleButtonHeight();
        if(height <= 0)
        {
            return;
        }
        view.setColumnWidth(height);
    }

    /**
     * CprCircleButtonHeight is read in dp, with -1 meaning unset, converted once with
     * ScreenUtils.dip2px, and cached. A non-positive raw value is cached unchanged, so callers can
     * skip resizing.
     */
    private static int setCprCircleButtonHeight_getCprCircleButtonHeight() {
        final String code = "CprCircleButtonHeightDpValue";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(code))
        {
            return (Integer) WhenFullInitSyncThenAutoClearCache.get(code);
        }
        // The main value is read only on the first call; later calls use the cached Integer.
        int heightDp = getIntOnlyFromMainServer("CprCircleButtonHeight", -1);
        if(heightDp <= 0)
        {
            return WhenFullInitSyncThenAutoClearCache.put(code, heightDp).intValue();
        }
        return WhenFullInitSyncThenAutoClearCache.put(code, ScreenUtils.dip2px(heightDp)).intValue();
    }

    /**
     * Uploads a zipped log at most once a day after a sync task keeps failing. It needs a
     * non-blank error, a retryCount of at least the configured threshold (default 2), and no
     * upload yet today. Example: retryCount 1 returns at once with the default threshold.
     */
    public static void try2AutoUploadLog(int retryCount, String errorMessage) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(errorMessage)
                || retryCount < getIntOnlyFromMainServer("SyncTaskErrorAutoUploadLogUserRetryCount", 2)
                || VSfaConfig.isTodayHadAutoUploadLog())
        {
            return;
        }
        //错误信息包含以下关键字时不自动上传日志
        for (String keyWord : getListOnlyFromMainServer("SyncTaskErrorAutoRetryKeyWords",
                "拒绝访问,操作过时,超时时间,没有反应,deadlocked")) {
            // A case-sensitive substring match against the first keyword list, whose default is
            // split on ','.
            if(errorMessage.contains(keyWord))
            {
                return;
            }
        }
        // A second keyword list whose default is split on ';'; any match also skips the upload.
        for (String keyWord : getListOnlyFromMainServer("SyncTaskErrorAutoRetryKeyWordsAndroidOnly",
                "SocketException;ConnectException;connection;Network;unreachable;网络;")) {
            if(errorMessage.contains(keyWord))
            {
                return;
            }
        }
        // The day is marked before the async work starts, so a later call on the same day returns
        // at the first check even while the zip is still being built.
        VSfaConfig.setTodayHadAutoUploadLog();
        Context context = ActivityTracker.requireContext();
        // Whether the database goes into the zip follows SyncTaskErrorAutoUploadLogIncludeDB,
        // default false. The zip is written under the app cache directory, and the callback
        // uploads it with an empty JsonObject.
        VSfaPushManager.getZipFileAsync(context, true,
                getBoolOnlyFromMainServer("SyncTaskErrorAutoUploadLogIncludeDB"), true, context.getCacheDir(),
                file -> VSfaPushManager.UploadData(file, null, new JsonObject()));
    }
}
