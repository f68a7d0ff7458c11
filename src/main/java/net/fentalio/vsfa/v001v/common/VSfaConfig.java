/*
 * Static store for app settings and session state, kept in one private SharedPreferences file plus
 * two files in the app's shared_prefs folder, written through ZstdHelper, for the last login
 * request and the login entity. init must run with the Application before anything else, because
 * every preference, path and resource lookup reads mContext. Most getters let a locally stored
 * value win, then fall back to lessee configuration from CM01_LesseeCM, then to a built-in
 * default. Values tied to the login, such as roles, visitor types, GPS config and per-organisation
 * image limits, are cached in WhenFullInitSyncThenAutoClearCache, which setLastLoginEntity clears.
 * setCurrentRole broadcasts role changes to registered DataSetObservers.
 */
package net.fentalio.vsfa.v001v.common;

import static net.fentalio.framework.utils.TextUtils.isEmptyOrOnlyWhiteSpace;
import static net.fentalio.framework.utils.TextUtils.isNotEmptyAndNotOnlyWhiteSpace;
import static net.fentalio.framework.utils.TextUtils.valueOfNoNull;
import static net.fentalio.framework.utils.Utils.getVersionCode;
import static net.fentalio.framework.utils.Utils.obj2int;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.ai.huawei.HuaweiCameraStartHelper;
import net.fentalio.ai.lenz.LenzCameraStartHelper;
import net.fentalio.ai.waiqin.WaiQinCameraStartHelper;
import net.fentalio.ai.xuanwu.XuanWuCameraStartHelper;
import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.DebugInfo;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.GPSConfigEntity;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v002v.entity.MS09_VehicleEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v005v.push.VSfaPushManager;
import net.fentalio.vsfa.v010v.login.LoginActivity;
import net.fentalio.vsfa.v010v.login.LoginEntity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepState;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v104v.work.LastVisitState;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;

import org.json.JSONObject;

/**
 * The lint suppression covers the many commit calls. Most setters persist synchronously, so the
 * value is on disk when they return, while a few use apply and finish the write in the background.
 */
@SuppressLint("ApplySharedPref")
public final class VSfaConfig {
    /**
     * Set once by init. Every preference, file path and resource lookup in the class reads it, so
     * none of them can run before init.
     */
    private static Application mContext;
    /**
     * Opened lazily by getStaticSharedPreferences and reused for the rest of the process.
     */
    private static SharedPreferences mPreferences;

    private VSfaConfig() {
    }

    /**
     * Name of the single preference file that holds every key used in this class.
     */
    private static final String CONFIG_NAME = "SynchConfig";
    /**
     * Key for the version code recorded on the last run; isFirstRunCurrentVersion compares against
     * it.
     */
    private static final String LAST_RUNED_VERSION = "LAST_RUNED_VERSION";
    private static final String ISGPSDETAIL = "ISGPSDETAIL";

    @NonNull
    public static SharedPreferences getStaticSharedPreferences() {
        // Opened on first use rather than in init, which needs mContext to be set already.
        if (mPreferences == null) {
            mPreferences = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public static void clearSharedPreferences() {
        // Removes every key synchronously. Static in-memory fields such as mLoginEntity and
        // mLastLoginRequestObj keep their values.
        getStaticSharedPreferences().edit().clear().commit();
    }

    /**
     * 是否需要在通知栏中显示“正在拜访...”的通知（默认不显示）
     *
     * @return 是否需要在通知栏中显示 “正在拜访...”的通知
     */
    public static boolean getIsNeedShowOngoingNotification() {
        return getStaticSharedPreferences().getBoolean("IsNeedShowOngoingNotification", false);
    }

    public static void setIsNeedShowOngoingNotification(boolean isNeedShowOngoingNotification) {
        // Written with apply, yet a read right after still sees the new value, because
        // SharedPreferences updates its in-memory copy at once.
        getStaticSharedPreferences().edit().
                putBoolean("IsNeedShowOngoingNotification", isNeedShowOngoingNotification)
                .apply();
    }

    public static boolean getTodayIsHadShowExchangeCashValidDateIntroduction() {
        // True only when the stored string equals today's VSfaInnerClock.getCurrentYMD(). A value
        // left from an earlier day, or the empty default, gives false, so the check resets each
        // day.
        return VSfaInnerClock.getCurrentYMD().equals(getStaticSharedPreferences().getString("TodayIsHadShowExchangeCashValidDateIntroduction", ""));
    }

    public static void setTodayIsHadShowExchangeCashValidDateIntroduction() {
        // Stores today's date from the same clock the getter compares against.
        getStaticSharedPreferences().edit().putString("TodayIsHadShowExchangeCashValidDateIntroduction", VSfaInnerClock.getCurrentYMD()).commit();
    }

    public static boolean getIsPrintProductionBarcodeAs1DLastChecked() {
        return getStaticSharedPreferences().getBoolean("IsPrintProductionBarcodeAs1DLastChecked", false);
    }

    public static void setIsPrintProductionBarcodeAs1DLastChecked(boolean checked) {
        // True is stored, but false removes the key. With the getter's default of false, both read
        // the same, and an unchecked box leaves no entry.
        if(checked){
            getStaticSharedPreferences().edit().putBoolean("IsPrintProductionBarcodeAs1DLastChecked", true).apply();
        }else{
            getStaticSharedPreferences().edit().remove("IsPrintProductionBarcodeAs1DLastChecked").apply();
        }
    }

    public static boolean getIsPrintProductionBarcodeAs1D(String taskId) {
        // The flag is kept per task, under a key suffixed with taskId; a task that was never set
        // reads false.
        return getStaticSharedPreferences().getBoolean("IsPrintProductionBarcodeAs1D_" + taskId, false);
    }

    public static void setIsPrintProductionBarcodeAs1D(String taskId, boolean isPrintAs1D) {
        // False removes the per-task key rather than writing it, so only tasks set to true keep an
        // entry.
        if(isPrintAs1D){
            getStaticSharedPreferences().edit().putBoolean("IsPrintProductionBarcodeAs1D_" + taskId, true).apply();
        }else{
            getStaticSharedPreferences().edit().remove("IsPrintProductionBarcodeAs1D_" + taskId).apply();
        }
    }

    public static boolean getIsGpsDetail() {
        // The lessee GPS-hidden switch overrides everything, including a value the user stored.
        if(CM01_LesseeCM.getGPSIsHidden()){
            return false;
        }
        // Otherwise a stored user choice wins; without one, the main server's AppGpsDetail flag
        // supplies the default.
        return getStaticSharedPreferences().getBoolean(ISGPSDETAIL,CM01_LesseeCM.getBoolOnlyFromMainServer("AppGpsDetail"));
    }

    public static void setIsGpsDetail(boolean isGpsDetail){
        getStaticSharedPreferences().edit().putBoolean(ISGPSDETAIL,isGpsDetail).commit();
    }

    /**
     * 获取是否开启推送（默认为开启）
     *
     * @return 是否是开启推送（默认为开启）
     */
    public static boolean getIsEnablePush() {
        return getStaticSharedPreferences().getBoolean("IsEnablePush", true);
    }

    public static void setIsEnablePush(boolean isEnablePush) {
        getStaticSharedPreferences().edit()
                .putBoolean("IsEnablePush", isEnablePush)
                .commit();
        // The commit runs first, so the new preference is persisted before rebind is called.
        VSfaPushManager.rebind();
    }

    /**
     * 获取app打开的时间
     *
     * @return app最后打开的时间（日期）
     */
    public static int getLastOpenAppDate() {
        // Returns 0 when no date has ever been stored.
        return getStaticSharedPreferences().getInt("LastOpenAppDate", 0);
    }

    /**
     * 设置app打开的时间
     *
     * @param lastOpenAppDate app最后打开的时间（日期）
     */
    public static void setLastOpenAppDate(int lastOpenAppDate) {
        getStaticSharedPreferences().edit()
                .putInt("LastOpenAppDate", lastOpenAppDate)
                .commit();
    }

    /**
     * 获取AI拼图模式的阈值（优先取服务器配置）
     *
     * @return AI拼图模式的阈值
     */
    public static int getAiPhotomosaicModeThreshold() {
        String key = "AiPhotomosaicModeThreshold";
        // Unlike most settings here, the server value wins. The secondary server is asked first,
        // then the main server, and only when neither supplies a value does the locally stored one
        // apply (75 if it was never set).
        return CM01_LesseeCM.getIntFromSecondServerFirstThenMainServer(key, getStaticSharedPreferences().getInt(key, 75));
    }

    public static void setAiPhotomosaicModeThreshold(int value) {
        String key = "AiPhotomosaicModeThreshold";
        getStaticSharedPreferences().edit().putInt(key, value).commit();
    }

    /**
     * 获取公司名字
     *
     * @return 公司名字
     */
    @NonNull
    public static String getCompanyName() {
        // Falls back to DebugInfo's company name when nothing is stored; valueOfNoNull keeps the
        // result non-null.
        return valueOfNoNull(getStaticSharedPreferences().getString("CompanyName", DebugInfo.getCompanyName()));
    }

    /**
     * 设置公司名字
     *
     * @param companyName 公司名字
     */
    public static void setCompanyName(String companyName) {
        getStaticSharedPreferences().edit()
                .putString("CompanyName", companyName)
                .commit();
    }

    /**
     * 获取上次使用的用户
     *
     * @return 上次使用的用户
     */
    @NonNull
    public static String getLastUserName() {
        // Falls back to DebugInfo's user name when no last user has been stored.
        return valueOfNoNull(getStaticSharedPreferences().getString("LastUserName", DebugInfo.getUserName()));
    }

    /**
     * 设置上次使用的用户
     *
     * @param userName 上次使用的用户
     */
    public static void setLastUserName(String userName) {
        getStaticSharedPreferences().edit()
                .putString("LastUserName", userName)
                .commit();
    }

    /**
     * 获取上次登陆的请求信息文件（仅在上次登录时有值）
     */
    private static File mLastLoginRequestInfoFile;
    /**
     * In-memory copy of the last login request. Once it is loaded or set, reads skip the file.
     */
    private static LoginActivity.RequestObj mLastLoginRequestObj;

    /**
     * 获取上次登陆的请求信息文件（仅在上次登录时有值）
     *
     * @return 上次登陆的请求信息文件（仅在上次登录时有值）
     */
    @Nullable
    public static LoginActivity.RequestObj getLastLoginRequestInfo() throws IOException {
        // A cached object returns immediately, so a change made to the file by any other route is
        // not reread.
        if (mLastLoginRequestObj != null) return mLastLoginRequestObj;

        if (mLastLoginRequestInfoFile == null) {
            // The file sits in the shared_prefs folder beside the preference XML files, which is
            // the parent of the app's files directory.
            mLastLoginRequestInfoFile = new File(new File(mContext.getFilesDir().getParent(), "shared_prefs"), "LastLoginRequestInfo");
        }
        if (!mLastLoginRequestInfoFile.exists()) {
            LogEx.d("getLastLoginRequestInfo", "因没有上次登录信息文件,已忽略");
            return null;
        }
        // The decoded object is cached. If decoding gives null, the field stays null and the next
        // call reads the file again.
        return mLastLoginRequestObj = ZstdHelper.<LoginActivity.RequestObj>getLoginDecompressedJsonObject(mContext, mLastLoginRequestInfoFile, LoginActivity.RequestObj.class);
    }

    /**
     * 设置上次登陆的请求信息文件（仅在上次登录时有值）
     *
     * @param lastLoginRequestObj 上次登陆的请求信息文件（仅在上次登录时有值）
     */
    public static void setLastLoginRequestInfo(LoginActivity.RequestObj lastLoginRequestObj) throws IOException {
        // The cache is updated before the disk write, so it holds the new value even when the
        // write below throws.
        mLastLoginRequestObj = lastLoginRequestObj;

        // Removes any value under the preference key mLastLoginRequestInfo, so only the file holds
        // the request.
        getStaticSharedPreferences().edit().remove("mLastLoginRequestInfo").apply();
        if (mLastLoginRequestInfoFile == null) {
            mLastLoginRequestInfoFile = new File(new File(mContext.getFilesDir().getParent(), "shared_prefs"), "LastLoginRequestInfo");
        }
        if (lastLoginRequestObj == null) {
            // Null clears both the cache and the file; getLastLoginRequestInfo then returns null.
            FileUtils.deleteQuietly(mLastLoginRequestInfoFile);
        } else {
            // Opening with false overwrites, so each save replaces the whole file instead of
            // appending.
            try (FileOutputStream fos = new FileOutputStream(mLastLoginRequestInfoFile, false)) {
                fos.write(ZstdHelper.getLoginCompressedJsonData(mContext, lastLoginRequestObj));
            }
        }
    }

    /**
     * 获取上次使用的用户密码
     *
     * @return 上次使用的用户密码
     */
    @NonNull
    public static String getLastUserPassword() {
        try {
            // The request file takes priority. The second call returns the cached object, so the
            // file is read at most once here.
            if (getLastLoginRequestInfo() != null) return getLastLoginRequestInfo().Password;
            // Otherwise a password stored under LastUserPassword is used; setLastUserPassword only
            // ever removes that key. Blank values fall through to the empty result.
            String lastUserPassword = getStaticSharedPreferences().getString("LastUserPassword", "");
            if (isNotEmptyAndNotOnlyWhiteSpace(lastUserPassword)) return lastUserPassword;
        } catch (Exception e) {
            // Any read or decode failure is logged, and the method still returns an empty string.
            LogEx.e("getLastUserPassword", e);
        }
        return "";
    }

    /**
     * 设置上次使用的用户密码（不再保存,只清除旧值）
     *
     * @param password 上次使用的用户密码
     */
    public static void setLastUserPassword(String password) {
        getStaticSharedPreferences().edit().remove("LastUserPassword").apply();
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public static int getLastRunedVersion() {
        // Gives 0 when no version was ever recorded, so any current version code other than 0
        // counts as a new run.
        return getStaticSharedPreferences().getInt(LAST_RUNED_VERSION, 0);
    }

    /**
     * Cached login entity, shared by every method here that needs the account, organisation or
     * domain.
     */
    private static LoginEntity mLoginEntity;
    private static File mLastLoginEntityFile;

    /**
     * 获取最后登录的人员实体
     */
    public static LoginEntity getLastLoginEntity() {
        if (mLoginEntity != null) return mLoginEntity;
        try {
            // The JSON preference LastLoginEntity is tried first. setLastLoginEntity removes that
            // key, so after the first save the file below is the source.
            mLoginEntity = JsonUtils.fromJson(getStaticSharedPreferences().getString("LastLoginEntity", ""), LoginEntity.class);
            if (mLoginEntity != null) return mLoginEntity;
            if (mLastLoginEntityFile == null) {
                mLastLoginEntityFile = new File(new File(mContext.getFilesDir().getParent(), "shared_prefs"), "LastLoginEntity");
            }
            // No file means no successful login yet. Null is returned and not cached, so the next
            // call checks again.
            if (!mLastLoginEntityFile.exists()) {
                LogEx.d("getLastLoginEntity", "尚未成功登录,已忽略");
                return null;
            }
            mLoginEntity = ZstdHelper.getLoginDecompressedJsonObject(mContext, mLastLoginEntityFile, LoginEntity.class);
            if (mLoginEntity != null) return mLoginEntity;
        } catch (Exception ex) {
            // Parse or IO errors are logged as warnings and reported as no login, by returning
            // null.
            LogEx.w("getLastLoginEntity", ex);
        }
        return null;
    }

    /**
     * 设置最后登录的人员实体
     *
     * @param loginEntity 登录人员实体
     */
    public static void setLastLoginEntity(LoginEntity loginEntity) throws IOException {
        // Both login-keyed caches are cleared first. Roles, visitor types, GPS config and
        // per-organisation image limits are then rebuilt for the new account on their next read.
        WhenFullInitSyncThenAutoClearCache.clear();
        WhenFullInitSyncThenAutoClearCacheByCustomerId.clearAll();
        mLoginEntity = loginEntity;
        // Drops the preference copy, so getLastLoginEntity cannot return it ahead of the file.
        getStaticSharedPreferences().edit().remove("LastLoginEntity").apply();
        if (mLastLoginEntityFile == null) {
            mLastLoginEntityFile = new File(new File(mContext.getFilesDir().getParent(), "shared_prefs"), "LastLoginEntity");
        }
        if (loginEntity == null) {
            // Null logs out: the cached field and the file are both cleared.
            FileUtils.deleteQuietly(mLastLoginEntityFile);
        } else {
            // Opening with false overwrites the previous entity file completely.
            try (FileOutputStream fos = new FileOutputStream(mLastLoginEntityFile, false)) {
                fos.write(ZstdHelper.getLoginCompressedJsonData(mContext, loginEntity));
            }
        }
    }

    /**
     * Base time of the current run of closely spaced getSerialNumber calls; 0 before the first
     * call.
     */
    private static long sLastSerialNumberTimeInMillis = 0L;
    /**
     * Milliseconds added to the base time so that serial numbers from the same run stay distinct.
     */
    private static int sLastSerialNumberSameIncrement = 0;

    /**
     * 生成流水号:时间 + 随机数 + 人员编号
     */
    @NonNull
    public static String getSerialNumber() {
        // Trace: a first call at clock 1000 stores 1000 and uses it. A second call still at 1000
        // sets the increment to 1 and uses 1001. A third call at 1001 takes the else branch
        // because the increment is non-zero, so it uses 1001+2=1003. The increment resets to 0
        // only when the clock passes base plus increment by more than 1000, for example at 2003:
        // 2003-1000-2=1001.
        long timeInMillis = InnerClock.getCurrentTimeMillis();
        //距上次递增已超过1秒时,重置递增量
        if (sLastSerialNumberSameIncrement > 0
                && sLastSerialNumberTimeInMillis > 0L
                && timeInMillis - sLastSerialNumberTimeInMillis - sLastSerialNumberSameIncrement > 1000L) {
            sLastSerialNumberSameIncrement = 0;
        }
        //同一毫秒内重复调用时,时间递增以避免流水号重复
        if (timeInMillis != sLastSerialNumberTimeInMillis && sLastSerialNumberSameIncrement == 0) {
            sLastSerialNumberTimeInMillis = timeInMillis;
        } else {
            timeInMillis += ++sLastSerialNumberSameIncrement;
        }
        // The result is a 15-digit yyMMddHHmmssSSS timestamp, then a random number seeded from the
        // account ID, then the person's number code. A login must exist, and its account ID must
        // parse as a UUID or UUID.fromString throws.
        return DateTimeUtils.getFormatedDateTime("yyMMddHHmmssSSS", new Date(timeInMillis))
                + RandomUtils.getRandomIntRange(RandomUtils.getSuperRandomSeed(UUID.fromString(getLastLoginEntity().getAccountID())), 6, 0)
                + getLastLoginEntity().getNumberCode();
    }

    /**
     * 获取正在进行中的工作模板名称
     *
     * @return 正在进行中的工作模板名称,没有时返回null
     */
    @Nullable
    public static String getWorkingTemplateName() {
        // Walks the current role's work templates in list order and returns the name of the first
        // one that has a last-visit customer or an in-progress flag.
        for (MS137_WorkTemplateEntity workTemplateEntity : new MS137_WorkTemplateEntity.DAO(BaseApplication.getInstance()).getCurrentRoleWorkTemplateList()) {
            WorkStepState workStepState = new WorkStepState(workTemplateEntity.getTID());
            if (!isEmptyOrOnlyWhiteSpace(workStepState.getLastVisitCustomerID()) || workStepState.getIsWorking()) {
                return workTemplateEntity.getWorkTemplateName();
            }
        }
        // With no active template, a last visit outside any template is reported with the fixed
        // label; otherwise the result is null, which isHadVisitingCustomer reads as no visit in
        // progress.
        return isEmptyOrOnlyWhiteSpace(new LastVisitState().getLastVisitCustomerID()) ? null : "今日拜访";
    }

    /**
     * 获取Sd卡临时目录
     *
     * @return 获取Sd卡临时目录
     */
    @NonNull
    public static String getSdCardTempDirName() {
        return getSdCardDataDirName()+"/.nomedia";//加个点号开头,以在相册中隐藏这些文件夹
    }

    /**
     * Path of the app's external files directory relative to the storage root; computed once, then
     * reused.
     */
    private static String sSdCardDataDirName = null;

    /**
     * 获取Sd卡数据目录
     *
     * @return 获取Sd卡数据目录
     */
    @NonNull
    public static String getSdCardDataDirName() {
        Context context = mContext;
        if (sSdCardDataDirName == null) {
            // getExternalFilesDir gives null when external storage is unavailable. The fallback
            // name is then kept for the rest of the process.
            File file = context.getExternalFilesDir(null);
            if (file == null) {
                sSdCardDataDirName = "azyk";//缺省的SD卡数据目录
            } else {
                // Strips the external storage root so the result is relative; getImageSDFile joins
                // it back onto that same root. A files directory at root plus
                // /Android/data/<package>/files, for example, yields
                // /Android/data/<package>/files.
                sSdCardDataDirName = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            }
        }
        return sSdCardDataDirName;
    }

    // 记录已创建过的目录,避免每次调用getImageSDFile时都执行mkdirs
    private static final HashSet<Integer> sHadMakedDirs = new HashSet<>();

    /**
     * 获取要保存的图片完整路径
     *
     * @param fileName 图片名字
     */
    @NonNull
    public static File getImageSDFile(@Nullable String fileName) {
        // Null becomes empty and backslashes become slashes, so a null or empty name resolves to
        // the temp directory itself.
        fileName = valueOfNoNull(fileName).replace("\\", "/");
        String dirName = getSdCardTempDirName() + "/" + fileName;
        // Joins the storage root with the relative temp directory and the file name.
        File path = new File(Environment.getExternalStorageDirectory(), dirName);
        File parentFile = path.getParentFile();
        // Only the parent directory is created; the returned file itself is never created here.
        if (parentFile != null) {
            int parentHashCode = parentFile.hashCode();
            if (!sHadMakedDirs.contains(parentHashCode)) {
                // mkdirs also returns false when the directory already exists, so exists() tells
                // that harmless case from a real failure. Only successes are recorded, so a
                // directory that could not be made is tried again on the next call.
                if (!parentFile.mkdirs() && !parentFile.exists()) {
                    LogEx.w("getImageSDFile", "mkdirs居然为False", parentFile, parentHashCode);
                } else {
                    sHadMakedDirs.add(parentHashCode);
                }
            }
        }
        return path;
    }

    @NonNull
    public static List<String> getSelectUsingFirstProductBrandList(@Nullable List<SCM05_LesseeTreeEntity> defaultList) {
        // Stored as a JSON array string; the value is null when nothing was ever saved.
        String selectUsingFirstProductBrandListJson = getStaticSharedPreferences().getString("SelectUsingFirstProductBrandList", null);
        // An absent, blank or empty-array value falls back to the default list, so a saved empty
        // selection reads back as the default.
        if(isEmptyOrOnlyWhiteSpace(selectUsingFirstProductBrandListJson) || "[]".equals(selectUsingFirstProductBrandListJson)){
            return getSelectUsingFirstProductBrandList_getDefaultList(defaultList);
        }
        try{
            // Parses into a list of strings; a parse exception also falls back to the default
            // list.
            return JsonUtils.fromJson(selectUsingFirstProductBrandListJson, new TypeToken<ArrayList<String>>() {}.getType(), new ArrayList<>());
        }catch (Exception ex){
            LogEx.e("getSelectUsingFirstProductBrandList", ex);
            return getSelectUsingFirstProductBrandList_getDefaultList(defaultList);
        }
    }

    public static void setSelectUsingFirstProductBrandList(List<String> selectUsingFirstProductBrandList){
        // Serialises with JsonUtils into the JSON string that the getter parses back.
        getStaticSharedPreferences().edit().putString("SelectUsingFirstProductBrandList", JsonUtils.toJson(selectUsingFirstProductBrandList)).commit();
    }

    @NonNull
    private static List<String> getSelectUsingFirstProductBrandList_getDefaultList(@Nullable List<SCM05_LesseeTreeEntity> defaultList) {
        // The main server flag EnableDefaultSelectAllProductBrand, true when unset, decides
        // whether the default selects every brand in defaultList or none.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDefaultSelectAllProductBrand", true)){
            try{
                if(defaultList==null || defaultList.isEmpty()) return new ArrayList<>();
                ArrayList<String> selectUsingFirstProductBrandList = new ArrayList<>();

                for (SCM05_LesseeTreeEntity productBrand : defaultList) {
                    // Each brand contributes its node key, in the order of defaultList.
                    selectUsingFirstProductBrandList.add(productBrand.getNodeKey());
                }
                return selectUsingFirstProductBrandList;
            }catch (Exception ex){
                // Any exception while collecting keys is logged, and an empty selection is
                // returned.
                LogEx.e("getSelectUsingFirstProductBrandList.Default", ex);
                return new ArrayList<>();
            }
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * 获取图片保存目录的完整路径
     *
     * @return 图片保存目录的完整路径
     */
    @NonNull
    public static String getImageSDFolderPath() {
        // Passes an empty name so the path is the temp directory itself, then appends a trailing
        // slash for callers that concatenate file names.
        return getImageSDFile("").getAbsolutePath() + "/";
    }

    /**
     * 获取照片保存的相对路径
     */
    @NonNull
    public static String getUserSavePhotoPath() {
        // The substrings assume the value begins with a year, separator, month, separator, day:
        // characters 0 to 3 are the year, 5 to 6 the month, and 8 to 9 the day.
        String currentDateTime4DB = VSfaInnerClock.getCurrentDateTime4DB();
        // Builds domain/year/month/account/day/<random id>.jpg. Fixed placeholders replace the
        // domain and account when nobody has logged in.
        return String.format("%s/%s/%s/%s/%s/%s.jpg",
                getLastLoginEntity() == null ? "NoDomianId" : getLastLoginEntity().getDomainID(),
                currentDateTime4DB.substring(0, 4), currentDateTime4DB.substring(5, 7),
                getLastLoginEntity() == null ? "NoAccountId" : getLastLoginEntity().getAccountID(),
                currentDateTime4DB.substring(8, 10), RandomUtils.getRandomId("SAMPLEPREFIX"));
    }

    /**
     * 获取照片保存的相对路径
     *
     * @param folderName 域ID后的目录名
     */
    public static String getUserSavePhotoPath(String folderName) {
        String currentDateTime4DB = VSfaInnerClock.getCurrentDateTime4DB();
        // Same layout as the no-argument overload, with folderName inserted after the domain.
        return String.format("%s/%s/%s/%s/%s/%s/%s.jpg",
                getLastLoginEntity() == null ? "NoDomianId" : getLastLoginEntity().getDomainID(), folderName,
                currentDateTime4DB.substring(0, 4), currentDateTime4DB.substring(5, 7),
                getLastLoginEntity() == null ? "NoAccountId" : getLastLoginEntity().getAccountID(),
                currentDateTime4DB.substring(8, 10), RandomUtils.getRandomId("SAMPLEPREFIX"));
    }

    /**
     * 获取视频保存的相对路径
     *
     * @param folderName 域ID后的目录名
     */
    public static String getUserSaveVideoPath(String folderName) {
        String currentDateTime4DB = VSfaInnerClock.getCurrentDateTime4DB();
        // Same layout as the photo path with folderName, but ending in .mp4 instead of .jpg.
        return String.format("%s/%s/%s/%s/%s/%s/%s.mp4",
                getLastLoginEntity() == null ? "NoDomianId" : getLastLoginEntity().getDomainID(), folderName,
                currentDateTime4DB.substring(0, 4), currentDateTime4DB.substring(5, 7),
                getLastLoginEntity() == null ? "NoAccountId" : getLastLoginEntity().getAccountID(),
                currentDateTime4DB.substring(8, 10), RandomUtils.getRandomId("SAMPLEPREFIX"));
    }

    /**
     * 获取图片压缩质量
     *
     * @return 图片压缩质量
     */
    public static int getImageQuantity() {
        // The main server's IMAGE_QUANTITY is used when obj2int can read it; otherwise the default
        // of 50 from getDefaultImageQuantity applies.
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("IMAGE_QUANTITY"), getDefaultImageQuantity());
    }

    public static int getImageMaxSize() {
        // C306 from the main server when readable; otherwise the default of 640.
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C306"), getDefaultImageMaxSize());
    }

    public static int getImageMaxSize4AIFace() {
        // Face images use their own key, with a fixed default of 500.
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C306.AIFace"), 500);
    }


    public static int getImageQuantity4AiFace() {
        // Falls back to the general image quality when the face-specific key is unset.
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("IMAGE_QUANTITY_AI_FACE"), getImageQuantity());
    }

    /**
     * defValue only forms part of the cache and config keys. Each key's result is cached until the
     * login caches are cleared.
     */
    public static int getImageMaxSize4AI(int defValue){
        String cacheKey = "C306.AI." + defValue;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
            return (Integer) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }

        // Example with defValue 800 and organisation list [A, B]: C306.AI.800.A is read, then
        // C306.AI.800.B, and the first value above 0 is cached and returned. Unset organisations
        // come back as -1 and are skipped.
        for (String s : getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
            int value = CM01_LesseeCM.getIntOnlyFromMainServer(cacheKey + "." + s, -1);
            if(value > 0){
                return WhenFullInitSyncThenAutoClearCache.put(cacheKey, value);
            }
        }
        // With no organisation match, C306.AI.800 itself is read. Its default chain is C306.AI,
        // then C306, then 640. put returns the stored value, so the value is cached and returned
        // in one step.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey, CM01_LesseeCM.getIntOnlyFromMainServer(cacheKey, getImageMaxSize4AI()));
    }

    public static int getImageQuantity4AI(int defValue){
        // Same lookup order as getImageMaxSize4AI(int), but under C306Q.AI keys.
        String cacheKey = "C306Q.AI." + defValue;
        if (WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey)) {
            return (Integer) WhenFullInitSyncThenAutoClearCache.get(cacheKey);
        }

        for (String s : getLastLoginEntity().getOrgIdAndAllParentOrgIdList()) {
            int value = CM01_LesseeCM.getIntOnlyFromMainServer(cacheKey + "." + s, -1);
            if(value > 0){
                return WhenFullInitSyncThenAutoClearCache.put(cacheKey, value);
            }
        }
        // The final fallback chain is IMAGE_QUANTITY_AI, then IMAGE_QUANTITY, then 50.
        return WhenFullInitSyncThenAutoClearCache.put(cacheKey, CM01_LesseeCM.getIntOnlyFromMainServer(cacheKey, getImageQuantity4AI()));
    }

    public static int getImageQuantity4AI(){
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("IMAGE_QUANTITY_AI"), getImageQuantity());
    }

    public static int getImageMaxSize4AI(){
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C306.AI"), getImageMaxSize());
    }

    @NonNull
    public static String getLanguageCode() {
        return "CN";
    }

    /**
     * 单张图片最大允许拍照的个数
     *
     * @return 单张图片最大允许拍照的个数
     */
    public static int getImageMaxTakeCount() {
        // C307 from the main server when readable; otherwise 3.
        return obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("C307"), 3);
    }

    public static String getSecondThenMainServerType() {
        // Requires a login. Dual server mode on the login entity selects SECOND; otherwise the
        // result is MAIN.
        if (VSfaConfig.getLastLoginEntity().isEnabledDualServerMode()) {
            return "SECOND";
        }
        return "MAIN";
    }

    @Nullable
    public static String getLastPushErrorInfo() {
        // Null when no push error has been recorded.
        return getStaticSharedPreferences().getString("LastPushErrorInfo", null);
    }

    public static void setLastPushErrorInfo(String pushErrorInfo) {
        getStaticSharedPreferences().edit().putString("LastPushErrorInfo", pushErrorInfo).commit();
    }

    /**
     * 接收到的打开对话框的JSON
     *
     */
    public static void setLastPushCommandShowDialogConfigJson(String json) {
        // Blank JSON removes the key. The dialog action uses this to consume a pending config
        // before showing it.
        if(isEmptyOrOnlyWhiteSpace(json)){
            getStaticSharedPreferences().edit().remove("PushCommandShowDialogConfigJson").commit();
        }else {
            getStaticSharedPreferences().edit().putString("PushCommandShowDialogConfigJson", json).commit();
        }
    }

    /**
     * 如有接收到的打开对话框的JSON,则弹出对话框
     */
    public static void setLastPushCommandShowDialogConfigJson_showDialogIfNeed() {
        // The DebounceHelper is built once, with 2000 and the show action. Every later call only
        // invokes that same instance.
        if(mDebounceHelperOfShowCommandDialog==null){
            mDebounceHelperOfShowCommandDialog = new DebounceHelper(2000,() -> {
                try {
                    // The pending JSON is read when the action runs, not when the method is
                    // called, so the latest stored config is the one used.
                    String showDialogConfigJson = getStaticSharedPreferences().getString("PushCommandShowDialogConfigJson", null);
                    if (!isEmptyOrOnlyWhiteSpace(showDialogConfigJson)) {
                        LogEx.i("showDialogIfNeed", showDialogConfigJson);
                        // Cleared before parsing and showing, so a config that fails to parse or
                        // display is dropped rather than retried on each call.
                        setLastPushCommandShowDialogConfigJson(null);
                        JSONObject showDialogConfig = new JSONObject(showDialogConfigJson);
                        // optString yields an empty string for a missing key, so a config without
                        // a title or msg still shows a box.
                        MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), showDialogConfig.optString("title"), showDialogConfig.optString("msg"), new OnNoRepeatDialogClickListener() {
                            @Override
                            protected void onClickEx(DialogInterface dialog, int which) {
                                // A non-blank action is passed to the push manager as if it were a
                                // received command, tagged with the name showDialogIfNeed.
                                String action = showDialogConfig.optString("action");
                                if (isNotEmptyAndNotOnlyWhiteSpace(action)) {
                                    VSfaPushManager.whenOnReceiveCommand("showDialogIfNeed", action);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any exception, from parsing or from obtaining the activity, is logged and
                    // swallowed.
                    LogEx.e("showDialogIfNeed", ex);
                }
            });
        }
        mDebounceHelperOfShowCommandDialog.invoke();
    }

    /**
     * Created lazily by setLastPushCommandShowDialogConfigJson_showDialogIfNeed and reused on
     * later calls.
     */
    private static DebounceHelper mDebounceHelperOfShowCommandDialog;

    /**
     * 获取gps配置
     *
     * @return gps配置
     */
    @NonNull
    public static GPSConfigEntity getGPSConfig() {
        String cacheKey = "VSfaConfig.getGPSConfig";
        // Loaded from the database once, then cached until the login caches are cleared, for
        // example by setLastLoginEntity.
        return WhenFullInitSyncThenAutoClearCache.containsKey(cacheKey) ? (GPSConfigEntity) WhenFullInitSyncThenAutoClearCache.get(cacheKey) : WhenFullInitSyncThenAutoClearCache.put(cacheKey, new GPSConfigEntity.DAO(BaseApplication.getInstance()).getGPSConfig());
    }

    public static final int MAX_PRICE = 10000000;

    public static int getLastFullInitSyncDate() {
        // Read from the key OnlineLoginTime. A value of 0 means no full sync was recorded, which
        // isTodayNotFullInitSync treats as out of date.
        return getStaticSharedPreferences().getInt("OnlineLoginTime", 0);
    }

    /**
     * 设置最后一次完整初始化同步的日期
     *
     * @param lastLoadDataTime 日期（yyyyMMdd）
     */
    public static void setLastFullInitSyncDate(int lastLoadDataTime) {
        getStaticSharedPreferences().edit().putInt("OnlineLoginTime", lastLoadDataTime).commit();
    }

    /**
     * 获取配送任务ID
     *
     * @return 配送任务ID
     */
    @NonNull
    public static String getDeliveryTaskID() {
        // Gives an empty string when no task ID is stored.
        return valueOfNoNull(getStaticSharedPreferences().getString("DeliveryTaskID", ""));
    }

    /**
     * 设置配送任务ID
     *
     * @param deliveryTaskID 配送任务ID
     */
    public static void setDeliveryTaskID(String deliveryTaskID) {
        getStaticSharedPreferences().edit().putString("DeliveryTaskID", deliveryTaskID).commit();
    }

    public static String getCustomerWarehouseLastChangeTime(String customerId) {
        // Kept per customer. A customer with no stored time gets the fixed timestamp default.
        return getStaticSharedPreferences().getString("CustomerWarehouseLastChangeTime." + customerId, "1900-01-01 00:00:00 000");
    }

    public static void setCustomerWarehouseLastChangeTime(String customerId, String customerWarehouseLastChangeTime) {
        getStaticSharedPreferences().edit().putString("CustomerWarehouseLastChangeTime." + customerId, customerWarehouseLastChangeTime).commit();
    }

    public static String getVehicleWarehouseLastChangeTime() {
        // Null when no time has been stored.
        return getStaticSharedPreferences().getString("VehicleWarehouseLastChangeTime", null);
    }

    public static void setVehicleWarehouseLastChangeTime(String vehicleWarehouseLastChangeTime) {
        getStaticSharedPreferences().edit().putString("VehicleWarehouseLastChangeTime", vehicleWarehouseLastChangeTime).commit();
    }

    //==============SortTypeKey========================================

    public static String getSortTypeKey4Sell() {
        // Each screen keeps its own sort key. Without a stored choice, the lessee default for the
        // tag applies, and after that the built-in fallback given here.
        return getSortTypeKeyByTag("Sell",CM01_LesseeCM.getDefaultSortTypeByTag("Sell", "Time"));
    }

    public static void setSortTypeKey4Sell(String sortTypeKey) {
        setSortTypeKeyByTag("Sell",sortTypeKey);
    }

    public static String getSortTypeKey4Loading() {
        return getSortTypeKeyByTag("Loading",CM01_LesseeCM.getDefaultSortTypeByTag("Loading", "Time"));
    }

    public static void setSortTypeKey4Loading(String sortTypeKey) {
        setSortTypeKeyByTag("Loading",sortTypeKey);
    }

    public static String getSortTypeKey4Unloading() {
        return getSortTypeKeyByTag("Unloading",CM01_LesseeCM.getDefaultSortTypeByTag("Unloading", "Time"));
    }

    public static void setSortTypeKey4Unloading(String sortTypeKey) {
        setSortTypeKeyByTag("Unloading",sortTypeKey);
    }

    public static String getSortTypeKey4VehicleInventory() {
        return getSortTypeKeyByTag("VehicleInventory",CM01_LesseeCM.getDefaultSortTypeByTag("VehicleInventory", "Default"));
    }

    public static void setSortTypeKey4VehicleInventory(String sortTypeKey) {
        setSortTypeKeyByTag("VehicleInventory",sortTypeKey);
    }

    public static String getSortTypeKey4SelectProduct() {
        return getSortTypeKeyByTag("SelectProduct",CM01_LesseeCM.getDefaultSortTypeByTag("SelectProduct", "Default"));
    }

    public static void setSortTypeKey4SelectProduct(String sortTypeKey) {
        setSortTypeKeyByTag("SelectProduct",sortTypeKey);
    }

    public static String getSortTypeKey4ReportStock() {
        return getSortTypeKeyByTag("ReportStock",CM01_LesseeCM.getDefaultSortTypeByTag("ReportStock", "Time"));
    }

    public static void setSortTypeKey4ReportStock(String sortTypeKey) {
        setSortTypeKeyByTag("ReportStock",sortTypeKey);
    }

    public static String getSortTypeKey4ReportSkuDate() {
        return getSortTypeKeyByTag("ReportSkuDate",CM01_LesseeCM.getDefaultSortTypeByTag("ReportSkuDate", "Time"));
    }

    public static void setSortTypeKey4ReportSkuDate(String sortTypeKey) {
        setSortTypeKeyByTag("ReportSkuDate",sortTypeKey);
    }

    public static String getSortTypeKey4ReportPriceTag() {
        return getSortTypeKeyByTag("ReportPriceTag",CM01_LesseeCM.getDefaultSortTypeByTag("ReportPriceTag", "Time"));
    }

    public static void setSortTypeKey4ReportPriceTag(String sortTypeKey) {
        setSortTypeKeyByTag("ReportPriceTag",sortTypeKey);
    }

    public static String getSortTypeKey4ReturnsToGift() {
        return getSortTypeKeyByTag("ReturnsToGift",CM01_LesseeCM.getDefaultSortTypeByTag("ReturnsToGift", "Time"));
    }

    public static void setSortTypeKey4ReturnsToGift(String sortTypeKey) {
        setSortTypeKeyByTag("ReturnsToGift",sortTypeKey);
    }

    public static String getSortTypeKey4MoveStock() {
        return getSortTypeKeyByTag("MoveStock",CM01_LesseeCM.getDefaultSortTypeByTag("MoveStock", "Name"));
    }

    public static void setSortTypeKey4MoveStock(String sortTypeKey) {
        setSortTypeKeyByTag("MoveStock",sortTypeKey);
    }

    public static String getSortTypeKey4TakeStock() {
        return getSortTypeKeyByTag("TakeStock",CM01_LesseeCM.getDefaultSortTypeByTag("TakeStock", "Name"));
    }

    public static void setSortTypeKey4TakeStock(String sortTypeKey) {
        setSortTypeKeyByTag("TakeStock",sortTypeKey);
    }

    public static String getSortTypeKey4PurchaseAndStockIn() {
        return getSortTypeKeyByTag("PurchaseAndStockIn",CM01_LesseeCM.getDefaultSortTypeByTag("PurchaseAndStockIn", "Name"));
    }

    public static void setSortTypeKey4PurchaseAndStockIn(String sortTypeKey) {
        setSortTypeKeyByTag("PurchaseAndStockIn",sortTypeKey);
    }

    public static String getSortTypeKey4ExchangeProduct() {
        return getSortTypeKeyByTag("ExchangeProduct",CM01_LesseeCM.getDefaultSortTypeByTag("ExchangeProduct", "Name"));
    }

    public static void setSortTypeKey4ExchangeProduct(String sortTypeKey) {
        setSortTypeKeyByTag("ExchangeProduct",sortTypeKey);
    }

    public static String getSortTypeKey4VehicleOrderV5() {
        return getSortTypeKeyByTag("VehicleOrderV5",CM01_LesseeCM.getDefaultSortTypeByTag("VehicleOrderV5", "Name"));
    }

    public static void setSortTypeKey4VehicleOrderV5(String sortTypeKey) {
        setSortTypeKeyByTag("VehicleOrderV5",sortTypeKey);
    }

    private static String getSortTypeKeyByTag(@NonNull String tag,String defaultSortTypeKey) {
        // Keys are SortTypeKey4 plus the tag, for example SortTypeKey4Sell.
        return getStaticSharedPreferences().getString("SortTypeKey4" + tag, defaultSortTypeKey);
    }

    private static void setSortTypeKeyByTag(@NonNull String tag,String sortTypeKey) {
        getStaticSharedPreferences().edit().putString("SortTypeKey4" + tag, sortTypeKey).commit();
    }
    //==============SortTypeKey========================================

    public static boolean getExchangeProductSwitchModeLayoutVisibility() {
        // Visible by default until the user stores a choice.
        return getStaticSharedPreferences().getBoolean("ExchangeProductSwitchModeLayoutVisibility", true);
    }

    public static void setExchangeProductSwitchModeLayoutVisibility(boolean visible) {
        getStaticSharedPreferences().edit().putBoolean("ExchangeProductSwitchModeLayoutVisibility", visible).commit();
    }

    public static boolean getTakePhotoIsUseLenzCamera() {
        // The user's stored choice wins. Without one, the server flag decides, and when the server
        // has none, the helper's isCanUse result is the default.
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseLenzCamera",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseLenzCamera", LenzCameraStartHelper.isCanUse()));
    }

    public static void setTakePhotoIsUseLenzCamera(boolean takePhotoIsUseLenzCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseLenzCamera",takePhotoIsUseLenzCamera).commit();
    }

    public static boolean getTakePhotoIsUseLenzCameraPhotomosaic() {
        // The server default is read as a number, and only the value 1 turns it on.
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseLenzCameraPhotomosaic",1 == obj2int(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("TakePhotoIsUseLenzCameraPhotomosaic"), 0));
    }

    public static void setTakePhotoIsUseLenzCameraPhotomosaic(boolean takePhotoIsUseLenzCameraPhotomosaic) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseLenzCameraPhotomosaic",takePhotoIsUseLenzCameraPhotomosaic).commit();
    }

    public static boolean getTakePhotoIsUseBaiduCameraPhotomosaic(int photoType) {
        // Gated by AI_OCR_Manager for the given photoType; outside it, the result is false
        // whatever the stored or server values are.
        if(AI_OCR_Manager.isTakePhotoIsUseBaiduCameraPhotomosaic(photoType)){
            return getStaticSharedPreferences().getBoolean("TakePhotoIsUseBaiduCameraPhotomosaic",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseBaiduCameraPhotomosaic"));
        }
        return false;
    }

    public static void setTakePhotoIsUseBaiduCameraPhotomosaic(boolean takePhotoIsUseBaiduCameraPhotomosaic) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseBaiduCameraPhotomosaic",takePhotoIsUseBaiduCameraPhotomosaic).commit();
    }

    public static boolean getTakePhotoIsUseBaiduCamera() {
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseBaiduCamera",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseBaiduCamera", BaiduCameraStartHelper.isCanUse()));
    }

    public static void setTakePhotoIsUseBaiduCamera(boolean takePhotoIsUseBaiduCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseBaiduCamera",takePhotoIsUseBaiduCamera).commit();
    }

    /**
     * 是否连拍模式(一次拍满剩余张数)；本地设置优先，默认取服务器配置
     */
    public static boolean getTakePhotoIsBatchMode() {
        return getStaticSharedPreferences().getBoolean("TakePhotoIsBatchMode",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsBatchMode", false));
    }

    public static boolean getTakePhotoIsUseBuiltInCamera() {
        // Defaults to true, with no server input.
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseBuiltInCamera",true);
    }

    public static void setTakePhotoIsUseBuiltInCamera(boolean takePhotoIsUseBuiltInCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseBuiltInCamera",takePhotoIsUseBuiltInCamera).commit();
    }

    public static boolean getTakePhotoIsUseHuaweiCamera() {
        // Same priority as the other camera switches: the stored value, then the server flag, then
        // the helper's isCanUse.
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseHuaweiCamera",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseHuaweiCamera", HuaweiCameraStartHelper.isCanUse()));
    }

    public static void setTakePhotoIsUseHuaweiCamera(boolean takePhotoIsUseHuaweiCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseHuaweiCamera",takePhotoIsUseHuaweiCamera).commit();
    }

    public static boolean getTakePhotoIsUseWaiQinCamera() {
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseWaiQinCamera",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseWaiQinCamera", WaiQinCameraStartHelper.isCanUse()));
    }

    public static void setTakePhotoIsUseWaiQinCamera(boolean takePhotoIsUseWaiQinCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseWaiQinCamera",takePhotoIsUseWaiQinCamera).commit();
    }

    public static void setTakePhotoIsUseXuanWuCamera(boolean takePhotoIsUseXuanWuCamera) {
        getStaticSharedPreferences().edit().putBoolean("TakePhotoIsUseXuanWuCamera",takePhotoIsUseXuanWuCamera).commit();
    }

    public static boolean getTakePhotoIsUseXuanWuCamera() {
        return getStaticSharedPreferences().getBoolean("TakePhotoIsUseXuanWuCamera",CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("TakePhotoIsUseXuanWuCamera", XuanWuCameraStartHelper.isCanUse()));
    }

    public static boolean isTheFangXiaoMode(){
        // The two modes are exact opposites. FangXiao needs the build flag and a login without
        // dual server mode, and CheXiao is the negation of that, so exactly one of them is true
        // for a given login.
        return BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && !getLastLoginEntity().isEnabledDualServerMode();
    }
    public static boolean isTheCheXiaoMode(){
        return !BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || getLastLoginEntity().isEnabledDualServerMode();
    }
    public static boolean isTw() {
        // Reads the country of the application resources' configuration locale; only TW returns
        // true.
        if ("TW".equals(mContext.getResources().getConfiguration().locale.getCountry())){
            return true;
        }
            return false;
    }

    @Nullable
    public static String getUserInputVehicleNumber() {
        return getStaticSharedPreferences().getString("UserInputVehicleNumber", null);
    }

    public static void setUserInputVehicleNumber(@Nullable String userInputVehicleNumber) {
        // Blank input removes the key, so the getter reports null instead of whitespace.
        if(isEmptyOrOnlyWhiteSpace(userInputVehicleNumber)){
            getStaticSharedPreferences().edit().remove("UserInputVehicleNumber").commit();
        }else{
            getStaticSharedPreferences().edit().putString("UserInputVehicleNumber", userInputVehicleNumber).commit();
        }
    }

    public static boolean isEnableAlwaysClearWhenShowCountPriceKeyboard() {
        // A stored value wins; otherwise the main server flag applies, true when unset.
        return getStaticSharedPreferences().getBoolean("EnableAlwaysClearWhenShowCountPriceKeyboard", CM01_LesseeCM.getBoolOnlyFromMainServer("EnableAlwaysClearWhenShowCountPriceKeyboard", true));
    }
    public static void setEnableAlwaysClearWhenShowCountPriceKeyboard(boolean enableAlwaysClearWhenShowCountPriceKeyboard) {
        getStaticSharedPreferences().edit().putBoolean("EnableAlwaysClearWhenShowCountPriceKeyboard", enableAlwaysClearWhenShowCountPriceKeyboard).commit();
    }

    public static int getDefaultImageQuantity() {
        return 50;
    }

    public static int getDefaultImageMaxSize() {
        return 640;
    }

    /**
     * Loaded from the database once per process, then reused. It is not part of the login-cleared
     * caches.
     */
    private static Map<String,String> stockSatusMap;

    @NonNull
    public static Map<String, String> getStockSatusMap() {
        if (stockSatusMap == null) {
            // Built by DBHelper.getStringMap from the sql_get_stock_statu_keys query, which takes
            // no arguments.
            stockSatusMap = DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys, new Object[0]));
        }
        return stockSatusMap;
    }

    @NonNull
    public static String getCPRCategoryID(String firstQueryArg, String secondQueryArg) {
        // Runs sql_get_cpr_categoryid with the two arguments in order; a null scalar becomes an
        // empty string.
        return valueOfNoNull(DBHelper.getScalar(DBHelper.getCursorByArgs(R.string.sql_get_cpr_categoryid, new String[]{firstQueryArg, secondQueryArg})));
    }

    /**
     * 获取系统所有角色
     */
    @NonNull
    public static List<MS04_RoleEntity> getSystemRole() {
        try {
            // The list is cached per login, and the cast matches what the put below stores.
            if (WhenFullInitSyncThenAutoClearCache.containsKey("getSystemRole")) {
                return (List<MS04_RoleEntity>) WhenFullInitSyncThenAutoClearCache.get("getSystemRole");
            } else {
                return WhenFullInitSyncThenAutoClearCache.put("getSystemRole", new MS04_RoleEntity.DAO(mContext).getRoleList(getLastLoginEntity().getAccountID()));
            }
        } catch (Throwable ex) {
            // Any Throwable, including one from a missing login, shows a toast and yields an empty
            // list. Nothing is cached in that case, so the next call retries.
            ToastEx.showLong(TextUtils.getString(R.string.p1474));
            LogEx.e("获取“系统角色列表”失败", "mContext=z", mContext, "getLastLoginEntity()=", getLastLoginEntity(), ex);
            return new ArrayList<>();
        }
    }

    @NonNull
    public static String getCurrentDutyId() {
        // Returns the Duty of the first enabled, non-deleted person linked to an enabled,
        // non-deleted account. With no ORDER BY, which row comes first among several is up to the
        // database. Null becomes empty.
        return valueOfNoNull(DBHelper.getStringByArgs("select P.Duty\nfrom MS02_Person AS P\n         inner join MS01_Account AS A\n                    ON A.IsDelete = 0\n                        AND A.IsEnabled = 1\n                        AND A.PersonID = P.TID\nWHERE P.IsDelete = 0\n  AND P.IsEnabled = 1\nlimit 1",
                new String[0]));
    }

    @Nullable
    public static String getCurrentDutyName() {
        // Uses the same person and account match, then maps the duty key to its display value
        // through SCM04_LesseeKey rows that are enabled and have a ShowType of 1 or none. Returns
        // null when nothing matches.
        return DBHelper.getStringByArgs("select LK.Value AS DutyName\nfrom MS02_Person AS P\n         inner join MS01_Account AS A\n                    ON A.IsDelete = 0\n                        AND A.IsEnabled = 1\n                        AND A.PersonID = P.TID\n         inner join SCM04_LesseeKey AS LK\n                    ON LK.IsDelete = 0\n                        AND LK.IsEnabled = 1\n                        AND (LK.ShowType IS NULL OR LK.ShowType = 1)\n                        AND LK.Key = P.Duty\nWHERE P.IsDelete = 0\n  AND P.IsEnabled = 1\nlimit 1",
                new String[0]);
    }

    public static @Nullable String getCurrentRoleID() {
        // A stored key wins even if its value is null. Otherwise the first system role's TID is
        // returned, or null when there are no roles. Unlike the name, the ID is not checked
        // against the role list.
        return getStaticSharedPreferences().contains("CurrentRoleID") ? getStaticSharedPreferences().getString("CurrentRoleID", null) : getSystemRole().size() > 0 ? getSystemRole().get(0).getTID() : null;
    }
    public static @Nullable String getCurrentRoleIDFromSP() {
        return getStaticSharedPreferences().getString("CurrentRoleID", null);
    }
    public static @Nullable String getCurrentRoleName() {
        // The stored name is kept only while some current system role still has that exact name.
        if(getStaticSharedPreferences().contains("CurrentRoleName")){
            String currentRoleName = getStaticSharedPreferences().getString("CurrentRoleName", null);
            if (getSystemRole().size() > 0) {
                for (MS04_RoleEntity entity : getSystemRole()) {
                    if (entity.getRoleName().equals(currentRoleName)) {
                        return currentRoleName;
                    }
                }
            }
            // A stale name clears both the stored ID and name. Because this goes through
            // setCurrentRole, the menu cache is also reset and observers are notified. Example: a
            // stored name that is no longer listed results in the first role's name being returned
            // after the clear.
            setCurrentRole(null);
        }
        return getSystemRole().size() > 0 ? getSystemRole().get(0).getRoleName() : null;
    }

    /**
     * Observers registered here hear about role changes from setCurrentRole.
     */
    private static final DataSetObservable mDataSetObservable = new DataSetObservable();

    public static void registerSystemRoleDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public static void unregisterSystemRoleDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored here, because DataSetObservable itself rejects null.
        if (observer == null) return;
        mDataSetObservable.unregisterObserver(observer);
    }

    public static void setCurrentRole(MS04_RoleEntity currentRole) {
        // The ID and name are written or removed together in one commit, so they stay in step on
        // disk.
        if (currentRole == null) {
            getStaticSharedPreferences().edit()
                    .remove("CurrentRoleID")
                    .remove("CurrentRoleName")
                    .commit();
        } else {
            getStaticSharedPreferences().edit()
                    .putString("CurrentRoleID", currentRole.getTID())
                    .putString("CurrentRoleName", currentRole.getRoleName())
                    .commit();
        }
        // The menu cache is cleared before observers run, so any observer reading menu config gets
        // it rebuilt for the new role.
        MenuPermissionConfig.clearCache4MenuUrlAndMenuConfigMap();
        mDataSetObservable.notifyChanged();//通知已注册的观察者角色已变更
    }

    @NonNull
    public static List<KeyValueEntity> getVisitorTypes() {
        // Cached per login, like the system roles, but without a catch: a query failure propagates
        // to the caller.
        if (WhenFullInitSyncThenAutoClearCache.containsKey("getVisitorTypes")) {
            return (List<KeyValueEntity>) WhenFullInitSyncThenAutoClearCache.get("getVisitorTypes");
        }
        return WhenFullInitSyncThenAutoClearCache.put("getVisitorTypes", new KeyValueEntity.Dao(mContext).getEntitys(R.string.sql_get_visitor_types, getLastLoginEntity().getAccountID()));
    }

    public static @Nullable String getCurrentVisitorTypeID() {
        // Same rule as getCurrentRoleID, applied to the visitor types list: a stored key wins,
        // otherwise the first type's key, otherwise null.
        return getStaticSharedPreferences().contains("VisitorTypeID") ? getStaticSharedPreferences().getString("VisitorTypeID", null) : getVisitorTypes().size() > 0 ? getVisitorTypes().get(0).getKey() : null;
    }
    public static @Nullable String getCurrentVisitorTypeName() {
        // Same check as getCurrentRoleName. A stale name clears both stored keys, but visitor type
        // changes notify no observers.
        if(getStaticSharedPreferences().contains("VisitorTypeName")){
            String currentVisitorTypeName = getStaticSharedPreferences().getString("VisitorTypeName", null);
            if (getVisitorTypes().size() > 0) {
                for (KeyValueEntity entity : getVisitorTypes()) {
                    if (entity.getValue().equals(currentVisitorTypeName)) {
                        return currentVisitorTypeName;
                    }
                }
            }
            setCurrentVisitorType(null);
        }
        return getVisitorTypes().size() > 0 ? getVisitorTypes().get(0).getValue() : null;
    }

    public static void setCurrentVisitorType(KeyValueEntity currentVisitorTypeEntity) {
        if (currentVisitorTypeEntity == null) {
            getStaticSharedPreferences().edit()
                    .remove("VisitorTypeID")
                    .remove("VisitorTypeName")
                    .commit();
        } else {
            getStaticSharedPreferences().edit()
                    .putString("VisitorTypeID", currentVisitorTypeEntity.getKey())
                    .putString("VisitorTypeName", currentVisitorTypeEntity.getValue())
                    .commit();
        }
    }

    /**
     * Synchronized and first-wins: later calls, even with a different Application, leave the first
     * one in place.
     */
    public static synchronized void init(Application application) {
        if (mContext != null) return;
        mContext = application;
    }

    public static void isFirstRunCurrentVersion4DebugOnly2ResetValue() {
        // Writes -1 so the next isFirstRunCurrentVersion sees a mismatch, unless getVersionCode
        // also returns -1.
        getStaticSharedPreferences().edit().putInt(LAST_RUNED_VERSION, -1).commit();
    }
    public static boolean isFirstRunCurrentVersion(){
        // A -1 result is logged but still compared like any other version code.
        int currentVersion = getVersionCode(mContext);
        if(currentVersion == -1){
            LogEx.e("isFirstRunCurrentVersion","理论上真机应该不会出现此情况","currentVersion:",currentVersion);
        }
        int lastVersion = getLastRunedVersion();
        // When the versions match, nothing is written and false is returned.
        if (currentVersion == lastVersion) {
            return false;
        }
        LogEx.d("isFirstRunCurrentVersion", "myPid:", Process.myPid(), "currentVersion:", currentVersion, "lastVersion:", lastVersion);

        // The new version is written on a minimum-priority background thread, and the method
        // returns true at once. Until that commit lands, further calls still see the old value and
        // also return true.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getStaticSharedPreferences().edit().putInt(LAST_RUNED_VERSION, currentVersion).commit();
                LogEx.d("isFirstRunCurrentVersion", "currentVersion SAVED!", getLastRunedVersion());
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private static ServerConfig mServerConfig;
    public static @NonNull ServerConfig getServerConfig() {
        if (mServerConfig == null) {
            // Created on first use with the VSfaApplication instance and kept for the rest of the
            // process.
            mServerConfig = new ServerConfig(VSfaApplication.getInstance());
        }
        return mServerConfig;
    }

    public static boolean isStrongPsw(String userName){
        // Per-user flag. A blank user name gives false without reading any preference.
        return !isEmptyOrOnlyWhiteSpace(userName) && getStaticSharedPreferences().getBoolean("StrongPsw." + userName,false);
    }

    public static void setIsStrongPsw(String userName){
        // Only ever stores true for the user. No method here clears it except
        // clearSharedPreferences.
        getStaticSharedPreferences().edit().putBoolean("StrongPsw." + userName,true).apply();
    }

    public static boolean isTodayFirstTimeDownloadDeliveryData() {
        String currentDate = InnerClock.getCurrentDateTime("yyyyMMdd");
        // The date becomes an int in yyyyMMdd form so days compare numerically. An unreadable date
        // gives 0, which never exceeds the stored default of 0.
        int currentDateInt = obj2int(currentDate, 0);
        // Checks and records in one call: the first call on a new day returns true and stores the
        // day, and later calls that day return false.
        boolean isTodayFirstTimeDownloadDeliveryData = currentDateInt > getStaticSharedPreferences().getInt("LastDownloadDeliveryDate", 0);
        if (isTodayFirstTimeDownloadDeliveryData) {
            getStaticSharedPreferences().edit().putInt("LastDownloadDeliveryDate", currentDateInt).apply();
        }
        return isTodayFirstTimeDownloadDeliveryData;
    }

    public static void setTodayHadAutoUploadLog() {
        getStaticSharedPreferences().edit().putString("LastAutoUploadLogTime",InnerClock.getCurrentDateTime("yyyyMMdd")).commit();
    }

    public static boolean isTodayHadAutoUploadLog(){
        // A plain string match against today's yyyyMMdd, so the flag resets on the next day.
        return InnerClock.getCurrentDateTime("yyyyMMdd").equals(getStaticSharedPreferences().getString("LastAutoUploadLogTime",null));
    }

    @Nullable
    public static String getLastCheckBirthdayReminderDays() {
        // Null when no value has been stored.
        return getStaticSharedPreferences().getString("LastCheckBirthdayReminderDays", null);
    }
    public static void setLastCheckBirthdayReminderDays(String lastCheckBirthdayReminderDays) {
        getStaticSharedPreferences().edit().putString("LastCheckBirthdayReminderDays", lastCheckBirthdayReminderDays).apply();
    }

    /**
     * 记录上次红冲修改的拜访ID、任务ID和客户名称
     */
    public static void setLastHongChongModifyInfo(String visitId,String taskId,String customerName){
        // All three values go into one edit applied in the background. A null argument is stored
        // as a removal, as SharedPreferences treats putString with null.
        getStaticSharedPreferences().edit().putString("LastHongChongModifyVisitId", visitId)
                .putString("LastHongChongModifyTaskId",taskId)
                .putString("LastHongChongModifyCusName",customerName)
                .apply();
    }

    public static String getLastHongChongModifyVisitId(){
        return getStaticSharedPreferences().getString("LastHongChongModifyVisitId", null);
    }

    public static String getLastHongChongModifyTaskId(){
        return getStaticSharedPreferences().getString("LastHongChongModifyTaskId", null);
    }

    public static String getLastHongChongModifyCustomerName(){
        return getStaticSharedPreferences().getString("LastHongChongModifyCusName",null);
    }

    public static boolean isHadVisitingCustomer(){
        // True while any work template, or the last visit state, has a visit customer or work in
        // progress, as getWorkingTemplateName reports.
        return getWorkingTemplateName() != null;
    }

    /**
     * 注销后是否成功执行过同步
     *
     * @return true表示注销后没有成功执行过,false表示已经成功执行
     */
    public static boolean isHadNotSyncSuccessAfterLogout() {
        // An inverted read: with the flag never set, the method returns true, so a fresh install
        // counts as not yet synced.
        return !getStaticSharedPreferences().getBoolean("isHadSyncSuccessAfterLogout", false);
    }

    /**
     * 设置成功执行同步时调用
     */
    public static void setIsHadSyncSuccessAfterLogout(boolean isSuccess) {
        getStaticSharedPreferences().edit().putBoolean("isHadSyncSuccessAfterLogout", isSuccess).commit();
    }

    public static int getTimeRemind() {
        // A stored user value wins; otherwise the main server's TimingUploadCheckInterval applies,
        // or 15 when that is unset.
        return getStaticSharedPreferences().getInt("SyncTimeRemind", CM01_LesseeCM.getIntOnlyFromMainServer("TimingUploadCheckInterval",15));
    }

    public static void setTimeRemind(int timeRemind) {
        getStaticSharedPreferences().edit().putInt("SyncTimeRemind", timeRemind).commit();
    }

    /**
     * 是否不是本日完整登录同步
     */
    public static boolean isTodayNotFullInitSync() {
        // Compares today's yyyyMMdd as an int with the last full sync date. With nothing stored
        // (0), any readable date is greater, so the result is true.
        return obj2int(InnerClock.getCurrentDateTime("yyyyMMdd"), 0) > getLastFullInitSyncDate();
    }

    public static boolean isNeedStartFullSync() {
        // The two reasons are checked in this order, and each is logged before true is returned.
        if (isTodayNotFullInitSync()) {
            LogEx.i("isNeedStartFullSync","isTodayNotFullInitSync");
            return true;
        }
        if (isHadNotSyncSuccessAfterLogout()) {
            LogEx.i("isNeedStartFullSync","isHadNotSyncSuccessAfterLogout");
            return true;
        }
        return false;
    }

    public static boolean hasUnUploadedDataTask() {
        // True when any sync record of type 1 has a status other than 2 and is not marked deleted,
        // where 0 or NULL both count as not deleted.
        return isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs("select f_id " +
                "  from t_sync_task_record " +
                " where f_sync_type =1 " +
                "   and f_status!=2 " +
                "   and (f_is_delete=0 or f_is_delete is NULL) " +
                " limit 1", new String[0]));
    }

    public static boolean hasUnUploadedTask() {
        // Same as hasUnUploadedDataTask, but also counts records of sync type 3.
        return isNotEmptyAndNotOnlyWhiteSpace(DBHelper.getStringByArgs("select f_id " +
                "  from t_sync_task_record " +
                " where f_sync_type in(1,3) " +
                "   and f_status!=2 " +
                "   and (f_is_delete=0 or f_is_delete is NULL) " +
                " limit 1", new String[0]));
    }

    public static boolean isUserEnableSpeakFloatHelperTip() {
        return getStaticSharedPreferences().getBoolean("isUserEnableSpeakFloatHelperTip",true);
    }
    public static void setUserEnableSpeakFloatHelperTip(boolean enableSpeakFloatHelperTip) {
        getStaticSharedPreferences().edit().putBoolean("isUserEnableSpeakFloatHelperTip", enableSpeakFloatHelperTip).commit();
    }

    public static boolean isUserForceEnableSupportsCamera2() {
        return getStaticSharedPreferences().getBoolean("UserForceEnableSupportsCamera2",false);
    }
    public static void setUserForceEnableSupportsCamera2(boolean forceEnableSupportsCamera2) {
        getStaticSharedPreferences().edit().putBoolean("UserForceEnableSupportsCamera2", forceEnableSupportsCamera2).commit();
    }

    /**
     * 获取UserSelectedOrgIdAtJMLXLSB
     *
     * @return UserSelectedOrgIdAtJMLXLSB
     */
    @Nullable
    public static String getUserSelectedOrgIdAtJMLXLSB() {
        return getStaticSharedPreferences().getString("UserSelectedOrgIdAtJMLXLSB", null);
    }

    /**
     * 设置UserSelectedOrgIdAtJMLXLSB
     *
     */
    public static void setUserSelectedOrgIdAtJMLXLSB(String orgId) {
        // Blank input removes the key, so the getter returns null.
        if(isEmptyOrOnlyWhiteSpace(orgId)){
            getStaticSharedPreferences().edit()
                    .remove("UserSelectedOrgIdAtJMLXLSB")
                    .commit();
        }else{
            getStaticSharedPreferences().edit()
                    .putString("UserSelectedOrgIdAtJMLXLSB", orgId)
                    .commit();
        }
    }

    public static int getUserSelectedSearchRadius(int defaultValue) {
        // The caller's defaultValue applies until a radius has been stored.
        return getStaticSharedPreferences().getInt("UserSelectedSearchRadius", defaultValue);
    }

    public static void setUserSelectedSearchRadius(int radius) {
        getStaticSharedPreferences().edit().putInt("UserSelectedSearchRadius", radius).commit();
    }

    @NonNull
    public static String getVehicleWarehouseID() {
        // Reads the ID through MS09_VehicleEntity.DAO; null becomes an empty string.
        return valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleWarehouseID());
    }

    @NonNull
    public static String getVehicleID() {
        return valueOfNoNull(MS09_VehicleEntity.DAO.getVehicleID());
    }

    /**
     * 同getVehicleID()，车辆数据取自本地库，context不参与
     */
    @NonNull
    public static String getVehicleID(Context context) {
        return getVehicleID();
    }

    /**
     * 同getVehicleWarehouseID()，车辆数据取自本地库，context不参与
     */
    @NonNull
    public static String getVehicleWarehouseID(Context context) {
        return getVehicleWarehouseID();
    }

    @Nullable
    public static String getDeliveryDataDownloadState(){
        // An int flag IsDownloadSuccess equal to 1 reports OK before the stored string state is
        // consulted.
        if(1==getStaticSharedPreferences().getInt("IsDownloadSuccess", -1)){
            return "OK";
        }
        return getStaticSharedPreferences().getString("DeliveryDataDownloadState", null);
    }
    public static void setDeliveryDataDownloadState(@Nullable String deliveryDataDownloadState) {
        // Removes the int flag in the same commit, so from then on the stored string alone decides
        // the state; null clears that string.
        getStaticSharedPreferences().edit()
                .remove("IsDownloadSuccess")
                .putString("DeliveryDataDownloadState", deliveryDataDownloadState)
                .commit();
    }
}
