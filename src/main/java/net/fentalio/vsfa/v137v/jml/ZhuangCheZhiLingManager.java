/*
 * Static helpers for ZhuangCheZhiLing. One reads an on/off setting from the main server. One
 * queries the local database to learn whether the logged-in account can run a given work template
 * that contains a configured step key. One opens a web dialog for a route. The step key's built-in
 * default depends on the build flag, and builds other than the two dev flavours always report
 * false.
 */
package net.fentalio.vsfa.v137v.jml;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebDialogActivity;

public class ZhuangCheZhiLingManager {

    public static boolean isEnabled() {
        // The default is true only in the two dev builds; a value from the main server overrides
        // it.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableZhuangCheZhiLing", BuildConfig.IS_DEV_FOR_JML || BuildConfig.IS_DEV_FOR_JMLMP);
    }

    public static boolean isWorkTemplateHad智能指令(String workTemplateID){
        // With no logged-in account the query is skipped and false is returned.
        if(VSfaConfig.getLastLoginEntity() == null)
            return false;
        String defaultValue = null;
        boolean returnValue = false;
        try {
            if(BuildConfig.IS_DEV_FOR_JML) {
                defaultValue = "da417ecf-8b66-4402-97bb-51f5b65a0b21";
            } else if(BuildConfig.IS_DEV_FOR_JMLMP) {
                defaultValue = "6282a9ee-dea4-4d7b-971b-68b7c8a7090e";
            }else{
                // Other builds return here before the server value is read, so server
                // configuration cannot enable the check for them.
                return false;
            }
            // A value configured on the main server replaces the built-in default key.
            defaultValue = CM01_LesseeCM.getValueOnlyFromMainServer("智能指令WorkStepKey", defaultValue);
            // The joins follow account to role to work template to step group to step, and every
            // link must be non-deleted, with account, role and template also enabled; ?1 is the
            // account, ?2 the template, ?3 the step key.
            int cnt = DBHelper.getIntByArgs("SELECT 1\n" +
                            " FROM MS01_Account AS MS01\n" +
                            "INNER JOIN RS02_Account_Role AS RS02 ON RS02.IsDelete = 0 AND RS02.AccountID = MS01.TID\n" +
                            "INNER JOIN MS04_Role AS MS04 ON MS04.IsDelete = 0 AND MS04.IsEnabled = 1 AND MS04.TID = RS02.RoleInfoID\n" +
                            "INNER JOIN RS63_Role_WorkTemplate AS RS63 ON RS63.IsDelete = 0 AND RS63.RoleID = MS04.TID\n" +
                            "INNER JOIN MS137_WorkTemplate AS MS137 ON MS137.IsDelete = 0 AND MS137.IsEnabled = 1 AND MS137.TID = RS63.WorkTemplateID\n" +
                            "INNER JOIN RS65_WorkTemplate_WorkStepGroup_CustomerGroup AS RS65 ON RS65.IsDelete = 0 AND RS65.WorkTemplateID = RS63.WorkTemplateID\n" +
                            "INNER JOIN RS64_WorkStepGroupRelation AS RS64 ON RS64.IsDelete = 0 AND RS64.WorkStepGroupID = RS65.WorkStepGroupID\n" +
                            "INNER JOIN MS139_WorkStep AS MS139 ON MS139.IsDelete = 0 AND MS139.TID = RS64.WorkStepID\n" +
                            "WHERE MS01 .IsDelete  = 0\n" +
                            "  AND MS01 .IsEnabled = 1\n" +
                            "  AND MS01 .TID = ?1\n" +
                            "  AND MS137.TID = ?2\n" +
                            "  AND MS139.WorkStepKey = ?3"
                    , new String[]{VSfaConfig.getLastLoginEntity().getAccountID(), workTemplateID, defaultValue});
            // Any matching row gives cnt above zero, so duplicate paths through several roles
            // still give true.
            returnValue = cnt > 0;
        }catch (Exception ex){
            // Query or config failures are logged with the template and key, and the method
            // returns false.
            LogEx.e(ZhuangCheZhiLingManager.class.getSimpleName(), workTemplateID,defaultValue, ex);
        }
        return returnValue;
    }

    public static void start(AvoidOnActivityResultStarter avoidOnActivityResultStarter,String routeID){
        // The route id is appended to the built service URL as a RouteID parameter and opened
        // through the given starter.
        WebDialogActivity.start(avoidOnActivityResultStarter,
                ServerConfig.getWebServiceUrl("/H5/Module/FinishVisit/FinishVisit.dist/#/pages/TaskCode/route",null)
                        + "&RouteID=" + TextUtils.valueOfNoNull(routeID));
    }
}
