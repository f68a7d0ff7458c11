/*
 * Decides whether the logged-in user also works against a second (slave) server, and provides
 * helpers that route labels, web-service URLs and SQL to that server. Most other methods gate on
 * isSlaveServerEnabled, which reads assignment data from the local database once and caches the
 * answer. The enabled work-template list is cached the same way. Logging in to the slave runs as a
 * chain: a login task, at most one table-group sync per day, then a slave delivery download, and
 * finally the caller's onFinished. Labels, dialogs and SQL rewriting take an isSlaveDomain flag,
 * which the user picks in the server-type dialog.
 */
package net.fentalio.vsfa.v137v.jml;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.MenuItem;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSkuCaseFixer;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v110v.vehicle.delivery.DownDeliveryDialog;

public class MasterSlaveServerModeManager extends com.sylatia.datasync.MasterSlaveServerModeManager
{
    /**
     * Receives the user's pick from the server-type dialog; true means the second (slave) item was
     * chosen.
     */
    public interface OnServerTypeSelectedCallback{
        void onServerTypeSelected(boolean isSlaveDomain);
    }
    /**
     * Bundle key under which the chosen server type is stored in a menu item's arguments.
     */
    public static final String EXTRA_KEY_BOL_IS_SLAVE_DOMAIN = "isSlaveDomain";


    /**
     * Flag put into the arguments of each child of the two-mode sell page to mark that it runs in
     * master/slave mode.
     */
    public static final String ARGUMENTS_EXTRA_KEY_BOL_WORK_WITH_MASTER_SLAVE_SERVER_MODE = "MasterSlaveServerMode";

    /**
     * Prefixes text with the server name as HTML, with master and slave in different font colours.
     * When slave mode is off or the chosen name is blank, the text comes back unchanged, with null
     * turned into a non-null string.
     */
    public static CharSequence addCurrentServerNamePrefix(CharSequence orgString, boolean isSlaveDomain) {
        if(MasterSlaveServerModeManager.isSlaveServerEnabled()){
            String serverNamePrefix = isSlaveDomain?MasterSlaveServerModeManager.getServerNameOfSlave():MasterSlaveServerModeManager.getServerNameOfMaster();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(serverNamePrefix)) {
                return TextUtils.valueOfNoNull(orgString);
            }
            serverNamePrefix = isSlaveDomain ?
                    ("<font color=\"#45c01a\">" + serverNamePrefix + "</font>") :
                    ("<font color=\"#ff3e3e\">" + serverNamePrefix + "</font>");
            return Html.fromHtml(new StringBuilder(serverNamePrefix)
                    .append(TextUtils.valueOfNoNull(orgString))
                    .toString());
        }else{
            return TextUtils.valueOfNoNull(orgString);
        }
    }

    /**
     * Only slave-domain callers get the master name prepended, so a slave screen can point at
     * master data; master callers get the plain resource string.
     */
    public static String getStringAndAddServerNameOfMaster(int resId, boolean isSlaveDomain) {
        if(isSlaveDomain){
            return getServerNameOfMaster() + TextUtils.getString(resId);
        }else{
            return TextUtils.getString(resId);
        }
    }

    /**
     * Same as the master variant but prepends the slave name, which is empty whenever slave mode
     * is off, so the prefix then adds nothing.
     */
    public static String getStringAndAddServerNameOfSlave(int resId, boolean isSlaveDomain) {
        if(isSlaveDomain){
            return getServerNameOfSlave() + TextUtils.getString(resId);
        }else{
            return TextUtils.getString(resId);
        }
    }

    public static String getStringAndReplaceSlaveServerName(int resId) {
        return getStringAndReplaceSlaveServerName(TextUtils.getString(resId));
    }

    /**
     * Replaces the generic slave-server word from resources with the actual slave name; when there
     * is no name, message is returned as is, possibly null.
     */
    public static String getStringAndReplaceSlaveServerName(String message){
        String serverNameOfSlave = getServerNameOfSlave();
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(serverNameOfSlave))
            return TextUtils.valueOfNoNull(message).replace(TextUtils.getString(R.string.slave_server),serverNameOfSlave);
        else
            return message;
    }

    /**
     * Requires both slave mode and a non-blank second slave domain ID; this gate decides whether
     * the server-type dialog is shown at all.
     */
    public static boolean isSlaveJxsEnabled() {
        return MasterSlaveServerModeManager.isSlaveServerEnabled() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(MasterSlaveServerModeManager.getSlaveDomainID2());
    }

    public static boolean isSlaveServerEnabled() {
        // Only the two build flavours carrying these flags can use slave mode; other builds return
        // false without touching the cache.
        if(!BuildConfig.IS_DEV_FOR_JML && !BuildConfig.IS_DEV_FOR_JMLMP)
            return false;
        // Without a login there is no org, duty or account to query; false is returned uncached,
        // so a later login can still compute the real answer.
        if(VSfaConfig.getLastLoginEntity() == null)
            return false;

        // A stored answer, true or false, is reused and the query below runs only when the cache
        // has no entry.
        if(WhenFullInitSyncThenAutoClearCache.containsKey("isSlaveServerEnabled"))
            return (boolean) WhenFullInitSyncThenAutoClearCache.get("isSlaveServerEnabled");

        boolean result = false;
        // Collects the distinct assignment types 01, 02 and 03 configured for the user's org or
        // any parent org, the current duty, and the account's enabled roles. The org list is
        // joined with ',' so it expands inside the quoted in(...) list, e.g. [A, B] gives in
        // ('A','B').
        final String typeList = DBHelper.getString("select group_concat(distinct BasicType)\n" +
                "  from SRS41_Parent_Child_BasicData\n" +
                " where IsDelete  =  0\n" +
                "   and   (    (BasicType = '01' and ParentBasicID in ('%1$s')) " +
                "    OR (BasicType = '02' and ParentBasicID in ('%2$s')) " +
                "    OR (BasicType = '03' and ParentBasicID in (SELECT R.TID\n" +
                "                                               FROM RS02_Account_Role AS AR\n" +
                "                                                        INNER JOIN MS04_Role AS R\n" +
                "                                                                   ON R.IsDelete = 0\n" +
                "                                                                       AND R.IsEnabled = 1\n" +
                "                                                                       AND R.TID = AR.RoleInfoID\n" +
                "                                                                       AND AR.IsDelete = 0\n" +
                "                                                                       AND AR.AccountID = '%3$s'))" +
                " " +
                "  )", new Object[]{
                android.text.TextUtils.join("','", VSfaConfig.getLastLoginEntity().getOrgIdAndAllParentOrgIdList()),
                VSfaConfig.getCurrentDutyId(),
                VSfaConfig.getLastLoginEntity().getAccountID()
        });

        // All three types must appear in the concatenated result; e.g. '01,03' leaves slave mode
        // off.
        result = typeList != null && typeList.contains("01") && typeList.contains("02") && typeList.contains("03");
        if(result) {
            // Even when the assignments allow it, slave mode is forced off unless the slave domain
            // ID, API URL and sync URL are all non-blank.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(MasterSlaveServerModeManager.getSlaveDomainID())
                    ||TextUtils.isEmptyOrOnlyWhiteSpace(MasterSlaveServerModeManager.getSlaveApiUrl())
                    ||TextUtils.isEmptyOrOnlyWhiteSpace(MasterSlaveServerModeManager.getSlaveSyncUrl())) {
                LogEx.w("MasterSlaveServerModeManager", "isSlaveServerEnabled: 主从服务器模式开启,但域ID或同步地址为空, 强制关闭主从服务器模式"
                        , MasterSlaveServerModeManager.getSlaveDomainID()
                        , MasterSlaveServerModeManager.getSlaveApiUrl()
                        , MasterSlaveServerModeManager.getSlaveSyncUrl()
                        ,typeList);
                result = false;
            }
        }else{
            LogEx.i("MasterSlaveServerModeManager", "01架构;02职务;03角色;实际=", typeList);
        }
        // Stores and returns the final result, so a false outcome is cached as well.
        return WhenFullInitSyncThenAutoClearCache.put("isSlaveServerEnabled", result);
    }

    public static boolean isSlaveServerEnabledAndIsJMLMP() {
        return isSlaveServerEnabled() && BuildConfig.IS_DEV_FOR_JML;
    }

    public static boolean isSlaveServerEnabledAndIsJMLYP() {
        return isSlaveServerEnabled() && BuildConfig.IS_DEV_FOR_JMLMP;
    }

    /**
     * The master name is a fixed literal per build flavour, and empty for other builds.
     */
    public static String getServerNameOfMaster() {
        return BuildConfig.IS_DEV_FOR_JML ?"饮品": BuildConfig.IS_DEV_FOR_JMLMP ? "面品" : "";
    }

    public static String getServerNameOfSlave() {

        // The slave name is the other flavour's literal, and empty whenever slave mode is off.
        return isSlaveServerEnabledAndIsJMLMP()?"面品": isSlaveServerEnabledAndIsJMLYP() ? "饮品" : "";
    }

    /**
     * If the second slave domain is not enabled, the dialog is skipped, runnable runs at once and
     * mi.Args is left untouched. Otherwise the choice is written into mi.Args (created if absent)
     * before runnable runs, so whatever runnable opens can read EXTRA_KEY_BOL_IS_SLAVE_DOMAIN.
     */
    public static void showServerTypeSelectionDialog(Context context, MenuItem mi, Runnable runnable) {
        if(!isSlaveJxsEnabled()){
            if(runnable != null) {
                runnable.run();
            }
            return;
        }
        showServerTypeSelectionDialog(context, isSlaveDomain -> {
            Bundle args = mi.Args;
            if(args == null) {
                args = new Bundle();
                mi.Args = args;
            }
            args.putBoolean(EXTRA_KEY_BOL_IS_SLAVE_DOMAIN, isSlaveDomain);
            if(runnable != null)
                runnable.run();
        });
    }

    public static void showServerTypeSelectionDialog(Context context, OnServerTypeSelectedCallback callback) {
        // The item order fixes the meaning of which: 0 is master, 1 is slave. Cancelling the
        // dialog without picking an item invokes nothing, so the callback's follow-up never runs.
        MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                .setTitle(R.string.info_choose)
                .setItems(new CharSequence[]{getServerNameOfMaster(), getServerNameOfSlave()}, (dialog, which) -> {
                    if(callback != null)
                        callback.onServerTypeSelected(which == 1);
                }).create());
    }

    /**
     * onFinished is invoked without a null check on both branches, so callers must pass one.
     */
    public static void login2SlaveServer(Context context, Runnable onFinished) {
        if(isSlaveServerEnabled()) {
            // The daily table sync starts only after the login task completes.
            new MasterSlaveServerLoginAsyncTask(context, ()-> startSyncTableOncePerDay(context, onFinished)).execute();
        }else{
            onFinished.run();
        }
    }

    /**
     * 当天已同步过，则不再同步
     * 否则，就执行同步表组，再下载从域的送货数据
     */
    public static void startSyncTableOncePerDay(Context context, Runnable onFinished) {

        // A record for module SlaveServerTables with status 2, created on today's date, means
        // today's sync already ran. The comparison uses only the first ten characters of each
        // timestamp, read as dates.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(DBHelper.getStringByArgs(
                "select f_last_update_time\n" +
                        "from t_sync_task_record\n" +
                        "where f_module_code = ?2\n" +
                        "  and f_status = 2\n" +
                        "  and date(substr(f_create_time, 1, 10)) = date(substr(?1, 1, 10))\n" +
                        "limit 1;",
                new String[]{VSfaInnerClock.getCurrentDateTime4DB(),"SlaveServerTables"}))
        ){
            //不用执行同步
            onFinished.run();
        }else {
            // The success flag is ignored: the SKU fix and the slave delivery download run whether
            // or not the sync succeeded.
            SyncTableGroupManager.startSyncWithDialog(context, "SlaveServerTables", success -> {
                ProductSkuCaseFixer.tryFixAsync();
                login2SlaveServer_downloadSlaveDeliveryData(context, onFinished);
            });
        }
    }

    /**
     * Failure and success both end in onFinished, so either download outcome completes the login
     * chain.
     */
    public static void login2SlaveServer_downloadSlaveDeliveryData(Context context, Runnable onFinished) {
        new DownDeliveryDialog(context, new DownDeliveryDialog.OnDownloadListener() {
            @Override
            public void onDownloadFaild() {
                onFinished.run();
            }

            @Override
            public void onDownloadSuccess() {
                onFinished.run();
            }
        }).setSlaveDomain(true).show();
    }

    /**
     * Config key for the second slave domain's web origin; it is written by the saver below and
     * read by getSlaveWebServiceUrl.
     */
    private static final String KEY_SlaveWebServiceUrl2 = "MasterSlaveServerMode.WebUrl2";
    public static void getSlaveWebServiceUrl2_save2db(String newServerIp) {
        saveSlaveConfig2db(KEY_SlaveWebServiceUrl2, newServerIp);
    }

    public static String getSlaveWebServiceUrl(String serviceName, String methodName, boolean isSlaveDomain2) {
        if(VSfaConfig.getLastLoginEntity() == null)
            return null;
        String mainWebServiceUrl = ServerConfig.getWebServiceUrl(serviceName, methodName);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mainWebServiceUrl))
            return null;
        if(isSlaveDomain2) {
            String mainServerOrigin = VSfaConfig.getServerConfig().getFullURLString("");
            String slaveServerOrigin = CM01_LesseeCM.getValueOnlyFromMainServer(KEY_SlaveWebServiceUrl2);
            String slaveUrl = getSlaveWebServiceUrl_replaceServerOrigin(mainWebServiceUrl, mainServerOrigin, slaveServerOrigin);
            return slaveUrl.replace(VSfaConfig.getLastLoginEntity().getDomainID(), MasterSlaveServerModeManager.getSlaveDomainID2());
        }else {
            String mainServerOrigin = VSfaConfig.getServerConfig().getFullURLString("");
            String slaveServerOrigin = CM01_LesseeCM.getValueOnlyFromMainServer("MasterSlaveServerMode.WebUrl");
            String slaveUrl = getSlaveWebServiceUrl_replaceServerOrigin(mainWebServiceUrl, mainServerOrigin, slaveServerOrigin);
            return slaveUrl.replace(VSfaConfig.getLastLoginEntity().getDomainID(), MasterSlaveServerModeManager.getSlaveDomainID());
        }
    }

    /**
     * Removes every trailing slash: 'a//' gives 'a', '///' gives '', and null gives ''.
     */
    public static String getSlaveWebServiceUrl_stripTrailingSlash(String serverOrigin) {
        if (serverOrigin == null) {
            return "";
        }
        int endIndex = serverOrigin.length();
        while (endIndex > 0 && serverOrigin.charAt(endIndex - 1) == '/') {
            endIndex--;
        }
        return serverOrigin.substring(0, endIndex);
    }

    /**
     * Both origins lose their trailing slashes, so a slash difference between the configured
     * origin and the URL does not block the match. A blank main URL or origin returns the URL
     * unchanged, and a blank slave origin is treated as ''.
     */
    public static String getSlaveWebServiceUrl_replaceServerOrigin(String mainWebServiceUrl, String mainServerOrigin, String slaveServerOrigin) {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(mainWebServiceUrl) || TextUtils.isEmptyOrOnlyWhiteSpace(mainServerOrigin)) {
            return mainWebServiceUrl;
        }

        String mainOriginWithoutSlash = getSlaveWebServiceUrl_stripTrailingSlash(mainServerOrigin);
        String slaveOriginWithoutSlash = getSlaveWebServiceUrl_stripTrailingSlash(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(slaveServerOrigin, ""));
        return mainWebServiceUrl.replace(mainOriginWithoutSlash, slaveOriginWithoutSlash);
    }

    /**
     * True only when slave mode is on and the template ID is in the cached list of enabled,
     * non-deleted templates flagged IsMYTemplate.
     */
    public static boolean isWorktemplateEnableMasterSlaveServerMode(String workTemplateID) {
        return isSlaveServerEnabled() && isWorktemplateEnableMasterSlaveServerMode_getEnabledWorktemplateIdList().contains(workTemplateID);
    }

    public static List<String> isWorktemplateEnableMasterSlaveServerMode_getEnabledWorktemplateIdList() {
        // The list is queried once and then served from the same cache as isSlaveServerEnabled.
        if(WhenFullInitSyncThenAutoClearCache.containsKey("EnabledWorktemplateIdList"))
            return (List<String>) WhenFullInitSyncThenAutoClearCache.get("EnabledWorktemplateIdList");

        return WhenFullInitSyncThenAutoClearCache.put("EnabledWorktemplateIdList", DBHelper.getStringList(DBHelper.getCursor(
                "select TID\n" +
                        "from MS137_WorkTemplate\n" +
                        "where IsDelete = 0\n" +
                        "  and IsEnabled = 1\n" +
                        "  and IsMYTemplate = 1;",
                new Object[]{})));
    }

    /**
     * Loads the SQL text from a string resource and passes it through the table rewrite.
     */
    public static String getSql(boolean isSlaveDomain, int sqlResID) {
        return getSql(isSlaveDomain, TextUtils.getString(sqlResID));
    }

    /** 将Sql中的表从主域改为从域*/
    public static String getSql(boolean isSlaveDomain, String sql) {
        // Table names are swapped by plain substring replacement, so every occurrence is renamed;
        // e.g. from MS06_Product p becomes from MS06_Product_SlaveDomain p.
        if(isSlaveDomain){
            return sql
                    .replace("MS06_Product", "MS06_Product_SlaveDomain")
                    .replace("SCM04_LesseeKey", "SCM04_LesseeKey_SlaveDomain")
                    .replace("MS09_Vehicle", "MS09_Vehicle_SlaveDomain")
                    .replace("MS10_Warehouse", "MS10_Warehouse_SlaveDomain")
                    .replace("MS33_Stock", "MS33_Stock_SlaveDomain")
                    .replace("MS166_DeliveryNote", "MS166_DeliveryNote_SlaveDomain")
                    .replace("TS64_DeliveryNoteDetail", "TS64_DeliveryNoteDetail_SlaveDomain")
                    .replace("SCM05_LesseeTreeKey", "SCM05_LesseeTreeKey_SlaveDomain");
        }else{
            return sql;
        }
    }
}
