/*
 * Answers menu and permission questions for the current role and account, and gates vehicle-sales
 * screens on vehicle and delivery-data state. Role menus load once from MenuConfig.Dao into a
 * URL-keyed map plus two H5 menu items; the getters trigger the load and
 * clearCache4MenuUrlAndMenuConfigMap resets it. Account-wide lists of menu URLs, H5 entries,
 * work-step keys and work-type keys are memoized in WhenFullInitSyncThenAutoClearCache under fixed
 * string keys. Operation permissions run a SQL query on each call, or a separate resource query
 * with two-digit operation codes when a BuildConfig flag is set. The vehicle-sales check chains
 * dialogs, sync and download screens, and can finish the calling Activity when the user backs out.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.MenuConfig;
import net.fentalio.vsfa.v002v.entity.MenuConfig4H5;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v110v.vehicle.WebApi4GetVehicleStatus;
import net.fentalio.vsfa.v110v.vehicle.add.WebApi4MonthlyPanDianReminder;
import net.fentalio.vsfa.v110v.vehicle.back.VehicleInActivity;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;
import net.fentalio.vsfa.v110v.vehicle.depart.VehicleOutActivity;

/**
 * Static holder for the current role's menu and permission lookups. Nothing is instantiated; the
 * menu state below lives until clearCache4MenuUrlAndMenuConfigMap() is called. It is read and
 * written only under the class lock: PreCachedHelper fills it on its own thread and a sync or a
 * role change clears it while the main tabs read it.
 */
public class MenuPermissionConfig {
    /**
     * Blocks instantiation; every member is static.
     */
    private MenuPermissionConfig() {
    }

    /**
     * H5 menu item for the customer list, built from the first "H5;" menu URL containing "54529".
     * It stays null when no such menu exists.
     */
    private static MenuItem mCustomerListItemH5MenuItemForCurrentRole;
    /**
     * H5 menu item for attendance check-in or clock-out, built from the first matching menu URL.
     * It stays null when the role has no such menu.
     */
    private static MenuItem sDailyAttendanceH5;
    /**
     * Keyed by menu URL in the order the DAO returned the menus. Re-putting an existing URL
     * replaces the value but keeps its first position.
     */
    private static final Map</*menuUrl*/String, MenuConfig> sMenuUrlAndMenuConfigMap = new LinkedHashMap<>();
    /**
     * Separates "never loaded" from "loaded but empty". Once true, a role with no menus gets an
     * empty map and null H5 items without another database read, until the cache is cleared.
     */
    private static boolean sIsHadInit = false;

    @NonNull
    public static List<String> getAllMenuOfAccount(){
        // The value is cached under this fixed key. A later call returns the cached list, so
        // changes in the database are seen only after that cache entry is removed.
        final String cacheKey = "AllMenuOfAccount";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            // Unchecked cast: the entry under this key must have been stored as a List<String>,
            // and only the put below writes it.
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }
        // The query result is stored and then returned as the value of the put call, so the first
        // call and cached calls return the same list.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                DBHelper.getStringList(DBHelper.getCursor(R.string.sql_getAllMenuUrlsForAccount)));
    }

    @NonNull
    public static List<String> getAllH5OfAccount(){
        // The result merges role H5 menu URLs with lessee-key remarks, and isAccountHaveAnyH5
        // matches against it by substring.
        final String cacheKey = "AllH5OfAccount";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }
        // The UNION ALL second half embeds SQL_GET_ALL_WORK_STEP_KEY as an IN subquery, so the two
        // bound arguments fill that subquery's ?1 date and ?2 step type. The first half has no
        // placeholders. SQLite LIKE ignores case for ASCII, so 'H5%' also matches "h5".
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT SMS07.MenuUrl\n" +
                                "FROM MS04_Role AS MS04\n" +
                                "         INNER JOIN SRS25_SystemRole_Rule AS SRS25\n" +
                                "                    ON SRS25.SystemRoleID = MS04.SystemRoleID\n" +
                                "                        AND SRS25.IsDelete = 0\n" +
                                "         LEFT JOIN RS80_Role_NoRule AS RS80\n" +
                                "                   ON MS04.TID = RS80.RoleID\n" +
                                "                       AND RS80.MenuID = SRS25.MenuID\n" +
                                "                       AND RS80.MenuOperationID = SRS25.MenuOperationID\n" +
                                "                       AND RS80.IsDelete = 0\n" +
                                "         INNER JOIN SMS07_SystemMenu AS SMS07\n" +
                                "                    ON SMS07.TID = SRS25.MenuID\n" +
                                "                        AND SMS07.IsDelete = 0\n" +
                                "                        AND SMS07.IsEnabled = 1\n" +
                                "         INNER JOIN SMS28_TemplateMenu AS TM\n" +
                                "                    ON TM.IsDelete = 0\n" +
                                "                        AND TM.IsEnabled = 1\n" +
                                "                        AND TM.MenuID = SMS07.TID\n" +
                                "         INNER JOIN SS12_Domains S\n" +
                                "                    ON S.IsDelete = 0\n" +
                                "                        AND S.IsEnabled = 1\n" +
                                "                        AND S.TemplateID = TM.TemplateID\n" +
                                "         INNER JOIN RS02_Account_Role AS AR\n" +
                                "                    ON AR.IsDelete = 0\n" +
                                "                        AND AR.RoleInfoID = MS04.TID\n" +
                                "         INNER JOIN MS01_Account A\n" +
                                "                    ON A.IsDelete = 0\n" +
                                "                        AND A.IsEnabled = 1\n" +
                                "                        AND A.TID = AR.AccountID\n" +
                                "WHERE MS04.IsDelete = 0\n" +
                                "  AND MS04.IsEnabled = 1\n" +
                                "  AND RS80.TID ISNULL\n" +
                                "  AND SMS07.MenuUrl like 'H5%'\n" +
                                "UNION ALL\n" +
                                "SELECT DISTINCT LK.Remark\n" +
                                "FROM SCM04_LesseeKey AS LK\n" +
                                "WHERE LK.IsDelete = 0\n" +
                                "  AND LK.IsEnabled = 1\n" +
                                "  AND LK.CodeCategory = 'C290'\n" +
                                "  AND LK.[Key] IN (" + SQL_GET_ALL_WORK_STEP_KEY + ")",
                        VSfaInnerClock.getCurrentDateTime4DB(),
                        "04")
                ));
    }

    /**
     * Work-step keys reachable through role, work template, step group and step, for templates
     * whose date range contains ?1. Only the first ten characters of each date are compared, so
     * the time of day is ignored and both ends are inclusive. ?2 filters MS139.WorkStepTypeKey.
     * The query is used directly here and is also embedded in getAllH5OfAccount.
     */
    private static final String SQL_GET_ALL_WORK_STEP_KEY = "SELECT DISTINCT MS139.WorkStepKey\n" +
            "FROM MS01_Account AS MS01\n" +
            "       INNER JOIN RS02_Account_Role AS RS02\n" +
            "               ON RS02.IsDelete = 0\n" +
            "              AND RS02.AccountID = MS01.TID\n" +
            "       INNER JOIN MS04_Role AS MS04\n" +
            "               ON MS04.IsDelete = 0\n" +
            "              AND MS04.IsEnabled = 1\n" +
            "              AND MS04.TID = RS02.RoleInfoID\n" +
            "       INNER JOIN RS63_Role_WorkTemplate AS RS63\n" +
            "               ON RS63.IsDelete = 0\n" +
            "              AND RS63.RoleID = MS04.TID\n" +
            "       INNER JOIN MS137_WorkTemplate AS MS137\n" +
            "               ON MS137.IsDelete = 0\n" +
            "              AND MS137.IsEnabled = 1\n" +
            "              AND MS137.TID = RS63.WorkTemplateID\n" +
            "       INNER JOIN RS65_WorkTemplate_WorkStepGroup_CustomerGroup AS RS65\n" +
            "               ON RS65.IsDelete = 0\n" +
            "              AND RS65.WorkTemplateID = RS63.WorkTemplateID\n" +
            "       INNER JOIN RS64_WorkStepGroupRelation AS RS64\n" +
            "               ON RS64.IsDelete = 0\n" +
            "              AND RS64.WorkStepGroupID = RS65.WorkStepGroupID\n" +
            "       INNER JOIN MS139_WorkStep AS MS139\n" +
            "               ON MS139.IsDelete = 0\n" +
            "              AND MS139.TID = RS64.WorkStepID\n" +
            "WHERE MS01.IsDelete  =  0\n" +
            "  AND MS01.IsEnabled =  1\n" +
            "  AND date(substr(?1, 1, 10)) <= date(substr(MS137.WorkEndDate  , 1, 10))\n" +
            "  AND date(substr(?1, 1, 10)) >= date(substr(MS137.WorkStartDate, 1, 10))\n" +
            "  AND MS139.WorkStepTypeKey = ?2\n";
    /**
     * Returns the cached work-step keys of step type "01" for templates active at the current
     * inner-clock time.
     */
    @NonNull
    public static List<String> getAllWorkStepKeyOfAccount(){
        final String cacheKey = "AllWorkStepKeyOfAccount";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }
        // The arguments bind ?1 to the current time and ?2 to the step type "01".
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                DBHelper.getStringList(DBHelper.getCursorByArgs(SQL_GET_ALL_WORK_STEP_KEY,
                        VSfaInnerClock.getCurrentDateTime4DB(),
                        "01")
                ));
    }

    /**
     * Work-type keys of the templates linked to the last-logged-in account's roles and active
     * today. The result is cached the same way as the lists above.
     */
    @NonNull
    public static List<String> getAllWorkTypeKeyOfAccount(){
        final String cacheKey = "AllWorkTypeKeyOfAccount";
        if(WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)){
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }
        // ?1 is the last-login account ID and ?2 is the current time. As in the work-step query,
        // only the date part is compared and both ends are inclusive.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey,
                DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT DISTINCT MS137.WorkTypeKey\n" +
                                "FROM MS01_Account AS MS01\n" +
                                "       INNER JOIN RS02_Account_Role AS RS02\n" +
                                "               ON RS02.IsDelete = 0\n" +
                                "              AND RS02.AccountID = MS01.TID\n" +
                                "       INNER JOIN MS04_Role AS MS04\n" +
                                "               ON MS04.IsDelete = 0\n" +
                                "              AND MS04.IsEnabled = 1\n" +
                                "              AND MS04.TID = RS02.RoleInfoID\n" +
                                "       INNER JOIN RS63_Role_WorkTemplate AS RS63\n" +
                                "               ON RS63.IsDelete = 0\n" +
                                "              AND RS63.RoleID = MS04.TID\n" +
                                "       INNER JOIN MS137_WorkTemplate AS MS137\n" +
                                "               ON MS137.IsDelete = 0\n" +
                                "              AND MS137.IsEnabled = 1\n" +
                                "              AND MS137.TID = RS63.WorkTemplateID\n" +
                                "WHERE MS01.IsDelete  =  0\n" +
                                "  AND MS01.IsEnabled =  1\n" +
                                "  AND MS01.TID       = ?1\n" +
                                "  AND date(substr(?2, 1, 10)) <= date(substr(MS137.WorkEndDate  , 1, 10))\n" +
                                "  AND date(substr(?2, 1, 10)) >= date(substr(MS137.WorkStartDate, 1, 10))"
                        , VSfaConfig.getLastLoginEntity().getAccountID(),
                        VSfaInnerClock.getCurrentDateTime4DB())
                ));
    }
    /**
     * Loads lazily, then returns a new list of the map's values in insertion order. Callers can
     * change the list without touching the shared map.
     */
    @NonNull
    public static synchronized List<MenuConfig> getAllMenusForCurrentRole() {
        // Both conditions must hold. If an earlier load put some entries and then threw, the map
        // is not empty, so no retry happens here.
        if(sMenuUrlAndMenuConfigMap.isEmpty() && !sIsHadInit){
            initAllMenusForCurrentRole();
        }
        return new ArrayList<>(sMenuUrlAndMenuConfigMap.values());
    }

    /**
     * Returns the live shared map, not a copy. Any change a caller makes is seen by every other
     * caller. Read it under the class lock, as isCurrentRoleHaveMenu does.
     */
    @NonNull
    public static synchronized Map<String, MenuConfig> getMenuUrlAndMenuConfigMap() {
        // Same lazy-load rule as getAllMenusForCurrentRole. Unlike that method, this returns the
        // map object itself.
        if(sMenuUrlAndMenuConfigMap.isEmpty() && !sIsHadInit){
            initAllMenusForCurrentRole();
        }
        return sMenuUrlAndMenuConfigMap;
    }

    @Nullable
    public static synchronized MenuItem getCustomerListItemH5MenuItemForCurrentRole() {
        // Once a load has finished, a null result is final until the cache is cleared. The load is
        // not repeated just because no customer-list H5 menu was found.
        if(mCustomerListItemH5MenuItemForCurrentRole == null && !sIsHadInit){
            initAllMenusForCurrentRole();
        }
        return mCustomerListItemH5MenuItemForCurrentRole;
    }

    @Nullable
    public static synchronized MenuItem getDailyAttendanceH5() {
        // Follows the same rule as the customer-list item: null after a finished load means the
        // role has no attendance H5 menu.
        if(sDailyAttendanceH5 == null && !sIsHadInit){
            initAllMenusForCurrentRole();
        }
        return sDailyAttendanceH5;
    }

    /**
     * Resets all four fields together, so the next getter reloads menus for whatever
     * VSfaConfig.getCurrentRoleID() returns at that time.
     */
    public static synchronized void clearCache4MenuUrlAndMenuConfigMap(){
        sMenuUrlAndMenuConfigMap.clear();
        mCustomerListItemH5MenuItemForCurrentRole = null;
        sDailyAttendanceH5 = null;
        sIsHadInit = false;
    }

    /**
     * Adds to the map without clearing it first. Calling this again overwrites entries with the
     * same URL, and the H5 fields keep their first value because of their null checks. Call
     * clearCache4MenuUrlAndMenuConfigMap first for a fresh load.
     */
    public static synchronized void initAllMenusForCurrentRole() {
        MenuConfig.Dao dao = new MenuConfig.Dao(VSfaApplication.getInstance());
        // The BuildConfig flag selects the DAO query variant. Both variants take the current role
        // ID.
        List<MenuConfig> menuList = BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao
                ? dao.getAllMenusForRoleJML(VSfaConfig.getCurrentRoleID())
                : dao.getAllMenusForRole(VSfaConfig.getCurrentRoleID());
        for (MenuConfig menu : menuList) {
            MenuPermissionConfig.sMenuUrlAndMenuConfigMap.put(menu.getMenuUrl(), menu);

            // Only the exact, case-sensitive prefix "H5;" counts here. This is stricter than the
            // SQL LIKE 'H5%' used in getAllH5OfAccount.
            boolean isH5 = menu.getMenuUrl().startsWith("H5;");
            //出勤打卡的H5菜单
            if(sDailyAttendanceH5 == null && isH5
                    && menu.getMenuUrl().contains("H5/Module/Attendance/Attendance.dist")
                    && (menu.getMenuUrl().contains("pages/checkIn/index")
                    || menu.getMenuUrl().contains("pages/clockOut/detail")
            )
            ){
                // The item is built from the second ';'-separated segment of the URL, the part
                // after "H5;". If the URL had no ';', index 1 would not exist. The isH5 check
                // guarantees at least one ';'.
                sDailyAttendanceH5 = MenuConfig4H5.getHtml5MenuItem(
                        -1, VSfaApplication.getInstance(), menu, TextUtils.fastSplit(';', menu.getMenuUrl())[1]);
            }

            //客户列表的H5菜单
            if(mCustomerListItemH5MenuItemForCurrentRole == null && isH5 && menu.getMenuUrl().contains("54529")){
                // The same split as the attendance item. 54529 is passed as the first argument and
                // is also the substring that selected this menu.
                mCustomerListItemH5MenuItemForCurrentRole = MenuConfig4H5.getHtml5MenuItem(
                        54529, VSfaApplication.getInstance(), menu, TextUtils.fastSplit(';', menu.getMenuUrl())[1]);
            }
        }

        // Set only after the loop finishes. If the DAO or the loop throws, the flag stays false,
        // and each getter retries only while its own field is still empty or null.
        sIsHadInit = true;
    }

    /**
     * Each wrapper below picks one of two checks. With the BuildConfig flag set, it uses the
     * operation-key query with the fixed codes "01" add, "02" edit and "03" delete, matching
     * getOperationPermissionCode4FangXiao. Otherwise it uses the role permission query with the
     * enum value.
     */
    public static boolean isCurrentRoleHadCustomerAddPermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("MD01", "01");
        }
        return isCurrentRoleHaveMenuPermissions("MD01", EOperationPermissions.Add);
    }

    public static boolean isCurrentRoleHadCustomerEditPermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("MD01", "02");
        }
        return isCurrentRoleHaveMenuPermissions("MD01", EOperationPermissions.Edit);
    }

    public static boolean isCurrentRoleHadCustomerDeletePermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("MD01", "03");
        }
        return isCurrentRoleHaveMenuPermissions("MD01", EOperationPermissions.Delete);
    }

    public static boolean isCurrentRoleHadDealerAddPermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("MD03", "01");
        }
        return isCurrentRoleHaveMenuPermissions("MD03", EOperationPermissions.Add);
    }

    public static boolean isCurrentRoleHadDealerEditPermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("MD03", "02");
        }
        return isCurrentRoleHaveMenuPermissions("MD03", EOperationPermissions.Edit);
    }

    public static boolean isCurrentRoleHadFeeAddPermission() {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey("FEE01", "01");
        }
        return isCurrentRoleHaveMenuPermissions("FEE01", EOperationPermissions.Add);
    }

    /**
     * Runs a database query on every call, with no caching. The flag branch converts the enum to
     * its two-digit code first, so an unmapped enum value throws there.
     */
    public static boolean isCurrentRoleHaveMenuPermissions(final String menuCode, final EOperationPermissions operationPermission) {
        if (BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return getSystemMenuIsHaveOperationKey(menuCode, getOperationPermissionCode4FangXiao(operationPermission));
        }
        // ?1 is the menu URL, compared case-insensitively. ?2 is the role ID. ?3 is the permission
        // key. A rule from SRS25 counts only if no undeleted RS80 row excludes that menu operation
        // for the role: the LEFT JOIN plus "RS80.TID IS NULL" keeps only rules with no such
        // exclusion.
        final String sql = "SELECT DISTINCT\n" +
                "\tSMS23.PermissionKey,\n" +
                "\tSMS23.PermissionName\n" +
                "FROM\n" +
                "\tMS04_Role AS MS04\n" +
                "INNER JOIN SRS25_SystemRole_Rule AS SRS25 ON SRS25.SystemRoleID = MS04.SystemRoleID\n" +
                "AND SRS25.IsDelete = 0\n" +
                "INNER JOIN SMS07_SystemMenu AS SMS07 ON SMS07.TID = SRS25.MenuID\n" +
                "AND SMS07.MenuUrl = ?1 COLLATE NOCASE\n" +
                "AND SMS07.IsDelete = 0\n" +
                "AND SMS07.IsEnabled = 1\n" +
                "INNER JOIN SMS28_TemplateMenu AS TM ON TM.IsDelete = 0\n" +
                "AND TM.IsEnabled = 1\n" +
                "AND TM.MenuID = SMS07.TID\n" +
                "INNER JOIN SS12_Domains S ON S.IsDelete = 0\n" +
                "AND S.TemplateID = TM.TemplateID\n" +
                "INNER JOIN SRS08_Menu_Operation AS SRS08 ON SRS08.TID = SRS25.MenuOperationID\n" +
                "AND SRS08.IsDelete = 0\n" +
                "INNER JOIN SMS23_MenuPermission AS SMS23 ON SMS23.TID = SRS08.OperationKey COLLATE NOCASE\n" +
                "AND SMS23.PermissionKey = ?3 COLLATE NOCASE\n" +
                "AND SMS23.IsDelete = 0\n" +
                "LEFT JOIN RS80_Role_NoRule AS RS80 ON RS80.MenuID = SRS25.MenuID\n" +
                "AND RS80.RoleID=MS04.TID\n" +
                "AND RS80.IsDelete = 0\n" +
                "AND RS80.MenuOperationID = SRS25.MenuOperationID\n" +
                "WHERE\n" +
                "\tMS04.TID = ?2\n" +
                "AND MS04.IsDelete = 0\n" +
                "AND MS04.IsEnabled = 1\n" +
                "AND RS80.TID IS NULL;";
        // The permission is granted when the query returns at least one row. The argument order
        // here must match the ?1, ?2 and ?3 positions in the SQL.
        return !DBHelper.getKeyValueEntityList(
                DBHelper.getCursorByArgs(sql,
                        menuCode,
                        VSfaConfig.getCurrentRoleID(),
                        TextUtils.valueOfNoNull(operationPermission))).isEmpty();
    }

    /**
     * Maps each listed enum value to a fixed two-digit code. For example, Approval gives "04". A
     * null argument makes the switch throw NullPointerException.
     */
    public static String getOperationPermissionCode4FangXiao(final EOperationPermissions operationPermission) {
        switch (operationPermission) {
            case Add:
                return "01";
            case Edit:
                return "02";
            case Delete:
                return "03";
            case Approval:
                return "04";
            case Query:
                return "05";
            case Export:
                return "06";
            default:
                // Reached by any enum value not listed above. It throws instead of returning a
                // code.
                throw new RuntimeException("未知的权限枚举值" + operationPermission);
        }
    }

    /**
     * Binds the last-login account ID, current role ID, menu code and operation key, in that
     * order, to the resource SQL. The cursor is opened only to count rows.
     */
    private static boolean getSystemMenuIsHaveOperationKey(String menuCode, String operationKey) {
        // Outside the flagged build this always reports no permission, even though the public
        // wrappers only call it inside that build.
        if (!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = DBHelper.getCursorByArgs(R.string.sql_getOperationKey,
                    VSfaConfig.getLastLoginEntity().getAccountID(),
                    VSfaConfig.getCurrentRoleID(),
                    menuCode,
                    operationKey);
            // Any matching row grants the operation. An empty result gives false.
            return cursor.getCount() > 0;
        } finally {
            // The cursor is closed in finally, so it is released after both a return and an
            // exception.
            DBHelper.closeSilently(cursor);
        }
    }

    /**
     * Exact, case-sensitive lookup of the code among the loaded menu URLs. This differs from the
     * NOCASE comparison in the SQL checks. The lazy load happens inside this call, and the class
     * lock is re-entered safely.
     */
    public static synchronized boolean isCurrentRoleHaveMenu(final String menuCode) {
        return getMenuUrlAndMenuConfigMap().containsKey(menuCode);
    }

    //region 车销及配送相关功能
    /**
     * 同isCheXiaoNotChuCheOrDataNotDownloaded(context, true)：用于界面，提醒后关闭该界面
     */
    public static boolean isCheXiaoNotChuCheOrDataNotDownloaded(final Context context) {
        return isCheXiaoNotChuCheOrDataNotDownloaded(context, true);
    }

    /**
     * Returns true when the caller should not continue, and in that case a dialog or sync flow has
     * been started. It returns false straight away for roles that are not vehicle sellers, and
     * when the vehicle is out, the data state passes, and a warehouse ID is set.
     */
    public static boolean isCheXiaoNotChuCheOrDataNotDownloaded(final Context context, final boolean needCloseOwner) {
        if (!isCurrentRoleWasCheXiaoYuan()) {
            return false;
        }
        // The vehicle not being out takes priority over the delivery-data state, which is checked
        // only after this.
        if (!MS09_VehicleEntity.DAO.isOutVehicle()) {
            //提醒还没有出车 【立即出车】【知道了】
            showVehicleNotOutDialog(context, needCloseOwner);
            return true;
        }else if(Utils.getVersionCode(context) == 15701
                && TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getDeliveryDataDownloadState())
                || "OK".equals(VSfaConfig.getDeliveryDataDownloadState())) {//如果已出车，则检验配送数据状态
            // Even with valid delivery data, a blank vehicle warehouse ID blocks the caller and
            // starts the sync prompt.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(VSfaConfig.getVehicleWarehouseID())){//车仓库ID为空时，强制弹出同步界面
                isCheXiaoNotChuCheOrDataNotDownloaded_InValidVehicleWarehouse(context);
                return true;
            }
            // The only path that lets a vehicle-sales role continue.
            return false;
        }else{
            //配送数据未下载成功，重新下载
            isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed(context, needCloseOwner);
            return true;
        }
    }

    /**
     * Shows an OK-only message. Its click starts a table-group sync or a full sync, depending on
     * whether SyncTableGroupManager is enabled. The calling screen is never finished on this path.
     */
    private static void isCheXiaoNotChuCheOrDataNotDownloaded_InValidVehicleWarehouse(final Context mContext){
        MessageUtils.showOkMessageBox(mContext,
                TextUtils.getString(R.string.h1151),
                TextUtils.getString(R.string.h1242),
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // After a failed sync nothing is shown. After a success, the toast appears
                        // only if the sync has now filled in the warehouse ID.
                        OnSyncTaskFinishedListener taskFinishedListener = isSuccess -> {
                            if(!isSuccess){
                                return;
                            }
                            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(VSfaConfig.getVehicleWarehouseID())) {
                                ToastEx.show(TextUtils.getString(R.string.p1304));
                            }
                        };
                        if (SyncTableGroupManager.isEnabled()) {
                            // "库存" is passed as the sync label to the table-group sync.
                            SyncTableGroupManager.startSyncWithDialog(mContext,"库存",taskFinishedListener);
                        }else {
                            SyncFullService.startFullSyncWithDialog(mContext,taskFinishedListener);
                        }
                    }
                });
    }

    /**
     * Opens the delivery download dialog. Success does nothing further. Failure opens the retry
     * prompt, which can call this method again, so the user can loop through retries until a
     * download succeeds or they give up.
     */
    private static void isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed(final Context mContext,final boolean needCloseOwner){
        DownDeliveryDialog downDeliveryDialog = new DownDeliveryDialog(mContext, new DownDeliveryDialog.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
            }

            @Override
            public void onDownloadFaild() {
                // The message is chosen from the download state at the moment of failure. "ZUOFEI"
                // gets the specific text, and any other state gets the generic failure text.
                String msgText = "ZUOFEI".equals(VSfaConfig.getDeliveryDataDownloadState())
                        ? "因为红冲作废触发的自动下载配送数据,结果却失败了." : "下载配送数据失败!";
                isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed_ShowFaildDialog(mContext, needCloseOwner,msgText);
            }
        });
        downDeliveryDialog.show();
    }

    /**
     * "重新下载" starts a fresh download dialog through
     * isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed. "算了" finishes the owner only when
     * needCloseOwner is true and the context is an Activity.
     */
    private static void isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed_ShowFaildDialog(
            final Context mContext,
            final boolean needCloseOwner,
            final String msgText
    ){
        MessageUtils.showQuestionMessageBox(mContext,
                msgText,
                "重新下载",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        isCheXiaoNotChuCheOrDataNotDownloaded_DownloadFailed(mContext, needCloseOwner);
                    }
                }, "算了",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        // A non-Activity context cannot be finished, so giving up then only closes
                        // the dialog.
                        if (needCloseOwner && mContext instanceof Activity) {
                            ((Activity) mContext).finish();
                        }
                    }
                });
    }


    /**
     * Public prompt with a caller-chosen message. The confirm button opens VehicleInActivity. The
     * dismiss button has no listener and never finishes the caller.
     */
    public static void showVehicleNotInDialog(final Context mContext,@StringRes final int resId){
        MessageUtils.showQuestionMessageBox(mContext,
                mContext.getString(resId),
                "立即回车",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(mContext, VehicleInActivity.class));
                    }
                }, "知道了", null);
    }

    /**
     * The confirm button runs three steps in sequence, each from the previous step's callback: the
     * monthly stock-check reminder refresh, then the vehicle status request, then opening
     * VehicleOutActivity. The owner is finished only after that launch. The dismiss button
     * finishes the owner straight away when allowed.
     */
    private static void showVehicleNotOutDialog(final Context mContext,final boolean needCloseOwner){
        MessageUtils.showQuestionMessageBox(mContext,
                mContext.getString(R.string.info_CarsNoDrive),
                "立即出车",
                new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        Context context = mContext;
                        WebApi4MonthlyPanDianReminder.refreshOnlineWithDialog(context,()->
                            WebApi4GetVehicleStatus.requestOnline(
                                    context,
                                    ()-> {
                                        context.startActivity(new Intent(context, VehicleOutActivity.class));
                                        // The owner is finished after startActivity, so
                                        // VehicleOutActivity is launched from it before it closes.
                                        if(needCloseOwner && context instanceof Activity){
                                            ((Activity)context).finish();
                                        }
                                    }
                            )
                        );
                    }
                }, "知道了", new OnNoRepeatDialogClickListener() {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which) {
                        if(needCloseOwner && mContext instanceof Activity){
                            ((Activity)mContext).finish();
                        }
                    }
                });
    }

    /**
     * True as soon as one work template of the current role is in vehicle-sales mode. With no
     * templates, or none in that mode, it falls back to the two delivery menu codes.
     */
    public static boolean isCurrentRoleWasCheXiaoYuan() {

        MS137_WorkTemplateEntity.DAO dao = new MS137_WorkTemplateEntity.DAO(BaseApplication.getInstance());
        List<MS137_WorkTemplateEntity> workTemplates = dao.getCurrentRoleWorkTemplateList();
        for (MS137_WorkTemplateEntity workTemplateEntity : workTemplates) {
            if (workTemplateEntity.IsCheXiaoMode()) {
                return true;
            }
        }
        // Each lookup uses the lazily loaded role menu map, so this can trigger the menu load.
        return isCurrentRoleHaveMenu("JRPS") || isCurrentRoleHaveMenu("LXPS");
    }
    //endregion

    public static boolean isAccountHaveAnyMenu(String... menuCodes){
        // An empty argument list means no match is requested, so the answer is false and the
        // cached list is not loaded.
        if(menuCodes.length == 0){
            return false;
        }
        // Exact string matches against the account's cached menu URLs. The result is true when any
        // one code is present.
        List<String> allMenuOfAccount = getAllMenuOfAccount();
        for(String menuCode : menuCodes){
            if(allMenuOfAccount.contains(menuCode)){
                return true;
            }
        }
        return false;
    }
    /**
     * Same any-of rule as isAccountHaveAnyMenu, applied to the cached work-type keys of the
     * last-login account.
     */
    public static boolean isAccountHaveAnyWorkTypeKey(String... workTypeKey){
        if(workTypeKey.length == 0){
            return false;
        }
        List<String> allWorkTypeKeyOfAccount = getAllWorkTypeKeyOfAccount();
        for(String workType : workTypeKey){
            if(allWorkTypeKeyOfAccount.contains(workType)){
                return true;
            }
        }
        return false;
    }

    public static boolean isAccountHaveAnyH5(String... menuCodes){
        if(menuCodes.length == 0){
            return false;
        }
        List<String> allH5OfAccount = getAllH5OfAccount();
        // An empty H5 list cannot match, so this returns before the nested loops.
        if(allH5OfAccount.isEmpty()){
            return false;
        }
        for(String menuCode : menuCodes){
            for(String menuUrl : allH5OfAccount){
                // Substring match, unlike the other any-of helpers. A code matches every URL or
                // remark that contains it: for example, "54529" matches any H5 URL that includes
                // those digits.
                if(menuUrl.contains(menuCode)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact matches against the cached work-step keys of step type "01". The parameter holds step
     * keys despite its name.
     */
    public static boolean isAccountHaveAnyWorkStepKey(String... menuCodes){
        if(menuCodes.length == 0){
            return false;
        }
        List<String> allWorkStepKeyOfAccount = getAllWorkStepKeyOfAccount();
        for(String menuCode : menuCodes){
            if(allWorkStepKeyOfAccount.contains(menuCode)){
                return true;
            }
        }
        return false;
    }
}
