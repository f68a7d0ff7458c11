/*
 * Holds one logged-in account's session data: tokens, service URLs, account, person and
 * organization IDs for a main and a second server, and the number of days the local cache stays
 * valid. Simple getters return the stored fields. Organization and person getters query the local
 * database through DBHelper and keep the result in WhenFullInitSyncThenAutoClearCache under a
 * "LoginEntity.*" key, so later calls reuse it until that cache is cleared. getOrgID feeds the
 * organization name, display path and ancestor list, so their cached values all come from the same
 * resolved ID. isLocalCacheInvalid compares the newest local sync time with DaysOfCacheValidity to
 * decide whether local data has expired.
 */
package net.fentalio.vsfa.v010v.login;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v030v.main.MS02_PersonEntity;

public class LoginEntity {
    public String accountID;
    private String message;
    private int statusCode;
    //=====Begin VSFA服务区分=====
    public String domainID;
    public String orgID;
    public String personID;
    private String Token;
    private String roleID;
    private String apiUrl;
    private String webUrl2;
    public String domainID2;
    private String personName;
    private String Token2;
    private String EnabledResetPassword;
    private String apiUrl2;
    //=====End VSFA服务区分=====
    private String MadeInNumber;
    private String h5ModeUrl;
    private String CompanyName;
    private String appVersion;
    private String appVersionName;
    /**
     * A value of zero or less turns off the expiry check in isLocalCacheInvalid.
     */
    private int DaysOfCacheValidity; //账号缓存天数
    private String serverDateTime;
    private String PushMessageJson;
    private String numberCode;

    //====About Sync Begin====
    private String syncUrl;
    public String downloadURL;
    public String EnableSyncTableWithGroupMode;//分组模式开关
    //====About Sync End====

    //========双服===========
    private String syncUrl2;
    private boolean isEnabledDualServerMode;//是否全局双服

    public String getApiUrl2() {
        return apiUrl2;
    }

    public String getSyncURL2() {
        return syncUrl2;
    }

    public String getDomainID2() {
        return domainID2;
    }

    public boolean isEnabledDualServerMode() {
        return isEnabledDualServerMode;
    }

    public String getWebUrl2() {
        return webUrl2;
    }

    public String getToken2() {
        return Token2;
    }

    /**
     * Only the exact string "1" enables password reset; null or any other text gives false.
     */
    public boolean isEnabledResetPassword() {
        return "1".equals(EnabledResetPassword);
    }

    public String getDomainID() {
        return domainID;
    }

    public String getH5ModeUrl() {
        return h5ModeUrl;
    }


    public String getOrgID4SecondServer() {
        // Looks up the person's organization on the SECOND server with the same SQL resource
        // getOrgID uses for MAIN, and caches it under its own key. Unlike getOrgID, it does not
        // fall back to a login value or compare the result with one.
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getOrgID4SecondServer")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getOrgID4SecondServer");
        }
        return WhenFullInitSyncThenAutoClearCache.put(
                "LoginEntity.getOrgID4SecondServer",
                DBHelper.getStringByArgs(R.string.sql_get_person_org_v201126, new String[]{"SECOND", getPersonID()}));
    }

    //====Begin VSFA服务区分====
    public String getPersonID() {
        return personID;
    }

    @NonNull
    public List<String> getOrgIdAndAllParentOrgIdList() {
        // Cached separately from getOrgID, so this list keeps the ancestors of whichever ID was
        // current when it was first built.
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.OrgIdAndAllParentOrgIdList")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.OrgIdAndAllParentOrgIdList");
        }

        // The recursive query starts at the current MAIN organization row that is not deleted,
        // then keeps joining each found row's ParentID to another live MAIN row. The list
        // therefore holds the organization and all its ancestors. Example: C has parent B, and B
        // has parent A, whose ParentID matches no live row; the query returns C, B and A. If the
        // starting ID has no live MAIN row, nothing is returned.
        return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.OrgIdAndAllParentOrgIdList",
                DBHelper.getStringList(DBHelper.getCursorByArgs(
                        "with recursive cnt(TID, ParentID, OrgName) as\n" +
                                "                   (select TID, ParentID, OrgName\n" +
                                "                    from MS03_Organization\n" +
                                "                    where IsDelete = 0\n" +
                                "                      AND f_server_type = ?1\n" +
                                "                      AND TID = ?2\n" +
                                "                    union all\n" +
                                "                    select A.TID, A.ParentID, A.OrgName\n" +
                                "                    from MS03_Organization A\n" +
                                "                             inner join cnt B\n" +
                                "                                        on B.ParentID = A.TID\n" +
                                "                    WHERE A.IsDelete = 0\n" +
                                "                      AND A.f_server_type = ?1)\n" +
                                "select TID\n" +
                                "from cnt;"
                        , new String[]{"MAIN", getOrgID()}
                )));
    }

    public String getOrgID() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getOrgID")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getOrgID");
        }

        // The database row for the MAIN server takes priority over the orgID returned at login.
        String ret = DBHelper.getStringByArgs(R.string.sql_get_person_org_v201126, new String[]{"MAIN", getPersonID()});
        // Blank or whitespace-only database result: the login orgID is cached and returned
        // instead.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(ret)) {
            LogEx.d(
                    "无法从RS01能获取到有效的当前帐号组织架构ID,优先采用登录接口返回的ID",
                    "登录=", orgID,
                    "RS01=", ret
            );

            return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getOrgID", orgID);
        }

        // The IDs are compared without regard to case. With login "a1" and database "A1", no
        // warning is given. With "B2" in the database, a warning is logged and a toast is shown,
        // but "B2" is still returned. Because the result is cached, the toast appears only on the
        // first uncached call.
        if (!ret.equalsIgnoreCase(orgID)) {
            LogEx.w(
                    "从数据库和登录接口获取到的当前组织架构不一致!",
                    "登录=", orgID,
                    "RS01=", ret
            );
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1064));
        }

        return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getOrgID", ret);
    }

    public String getOrgName() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getOrgName")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getOrgName");
        }
        // Built from getOrgID's resolved ID, so it follows the database-over-login choice made
        // there.
        return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getOrgName",
                MS03_OrganizationEntity.DAO.getSelectedOrgName(getOrgID()));
    }

    public String getOrgName4Display() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getOrgName4Display")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getOrgName4Display");
        }
        // Uses the organization's full tree path as the display text instead of its plain name.
        return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getOrgName4Display",
                MS03_OrganizationEntity.DAO.getFullTreeNodePathDisplayString(getOrgID()));
    }

    public String getPersonName() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getPersonName")) {
            return WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getPersonName");
        }

        // One person lookup fills three cache keys (phone, number and name). Calling this first
        // lets getPersonNumber and getPersonPhone skip their own queries.
        MS02_PersonEntity MS02 = new MS02_PersonEntity.Dao(VSfaApplication.getInstance()).getPersonEntity(getPersonID());
        WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getPersonPhone", MS02 == null ? "" : MS02.getPhone());
        WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getPersonNumber", MS02 == null ? "" : MS02.getPersonNumber());
        // With no person row, the name falls back to the personName returned at login, while phone
        // and number are cached as empty strings.
        return WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getPersonName", MS02 == null ? personName : MS02.getPersonName());
    }

    @NonNull
    public String getPersonNumber() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getPersonNumber")) {
            // The cached value may have been stored as null, so it goes through valueOfNoNull
            // before being returned, as the @NonNull annotation requires.
            return TextUtils.valueOfNoNull(WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getPersonNumber"));
        }

        // Unlike getPersonName, this lookup caches only the number and leaves phone and name for
        // their own getters.
        MS02_PersonEntity MS02 = new MS02_PersonEntity.Dao(VSfaApplication.getInstance()).getPersonEntity(getPersonID());
        return TextUtils.valueOfNoNull(WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getPersonNumber", MS02 == null ? "" : MS02.getPersonNumber()));
    }

    @NonNull
    public String getPersonPhone() {
        if (WhenFullInitSyncThenAutoClearCache.containsKey("LoginEntity.getPersonPhone")) {
            return TextUtils.valueOfNoNull(WhenFullInitSyncThenAutoClearCache.get("LoginEntity.getPersonPhone"));
        }

        MS02_PersonEntity MS02 = new MS02_PersonEntity.Dao(VSfaApplication.getInstance()).getPersonEntity(getPersonID());
        return TextUtils.valueOfNoNull(WhenFullInitSyncThenAutoClearCache.put("LoginEntity.getPersonPhone", MS02 == null ? "" : MS02.getPhone()));
    }

    public String getAccountID() {
        return accountID;
    }

    public String getMessage() {
        return message;
    }

    public String getNumberCode() {
        return TextUtils.valueOfNoNull(numberCode);
    }

    public String getToken() {
        return Token;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRoleID() {
        return roleID;
    }
    //====End VSFA服务区分====

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isMadeForBrandsSMRY() {
        // The match ignores case, so "smry" also counts; null gives false.
        return "SMRY".equalsIgnoreCase(MadeInNumber);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppVersionName() {
        // A blank display name falls back to the raw appVersion.
        return TextUtils.isEmptyOrOnlyWhiteSpace(appVersionName) ? getAppVersion() : appVersionName;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public String getSyncURL() {
        return syncUrl;
    }

    public String getServerDateTime() {
        return serverDateTime;
    }

    public String getPushMessageJson() {
        return PushMessageJson;
    }
    /**
     * 判断当前账号本地缓存是否过期
     *
     * @return bool
     */
    public boolean isLocalCacheInvalid() {
        try {
            // Expiry is turned off, so the cache is never treated as invalid.
            if (DaysOfCacheValidity <= 0) return false;
            // Takes the latest sync time recorded across all rows of t_sync_table_time.
            String lastTime = DBHelper.getStringByArgs("select f_last_sync_time\n" +
                    "from t_sync_table_time\n" +
                    "order by f_last_sync_time desc\n" +
                    "limit 1;", new String[0]);
            // At least 11 characters are needed so the first 10 can be parsed as the yyyy-MM-dd
            // date part. Shorter or blank values skip the check and return false.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lastTime)
                    && lastTime.length()>10) {
                Calendar today = InnerClock.getCurrentCalendarAndOnlyDate();
                // The cutoff is today's date minus DaysOfCacheValidity days. With 7 days, a sync 8
                // days ago falls before the cutoff and counts as expired. A sync exactly 7 days
                // ago equals the cutoff; before() is strict, so it is still valid.
                today.add(Calendar.DAY_OF_YEAR, DaysOfCacheValidity * -1);
                Calendar syncCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", lastTime.substring(0, 10));
                if (syncCalendar.before(today)) {
                    // Local data that has not been uploaded blocks the expiry, so clearing the
                    // cache cannot lose pending work.
                    if (VSfaConfig.hasUnUploadedTask()) {
                        LogEx.w("isLocalCacheInvalid","需要清除但是本地有未上传的数据,所以暂放弃删除",
                                "DaysOfCacheValidity=",  DaysOfCacheValidity,
                                "lastTime=", lastTime);
                        return false;
                    }
                    LogEx.w("isLocalCacheInvalid","需要清除", "DaysOfCacheValidity=", DaysOfCacheValidity,"lastTime=", lastTime);
                    return true;
                } else {
                    LogEx.i("isLocalCacheInvalid", "DaysOfCacheValidity=", DaysOfCacheValidity, "lastTime=", lastTime);
                }
            }
        }catch (Exception ex){
            // Any failure while querying or parsing is logged and treated as not expired.
            LogEx.e("isLocalCacheInvalid", ex);
        }

        return false;
    }

    /**
     * 判断当前账号是否是经销商
     *
     * @return bool
     */
    public boolean isFranchiserAccountType() {
        // The query has no WHERE clause, so it depends on MS01_Account holding the current
        // account's row. Only the value "03" yields true; null or any other code gives false.
        String AccountTypeKey = (String) DBHelper.getScalar("SELECT MS01.AccountTypeKey FROM MS01_Account AS MS01", new Object[0]);
        return "03".equals(AccountTypeKey);
    }
}
