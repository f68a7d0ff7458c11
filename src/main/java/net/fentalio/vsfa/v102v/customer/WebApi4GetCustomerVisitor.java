/*
 * Wraps the online lookup of a customer visitor for an organization, together with the lessee
 * switches that decide how visitors are maintained. isEnable and isEnableCusVisitorByDuty read
 * main-server flags, and when duty-based maintenance is on, the online lookup counts as disabled.
 * startAsyncInBg posts the OrgID request and hands the result to the caller as a KeyValueEntity of
 * account id and person name. isDutySalesPerson checks whether the current duty id is in the
 * configured duty key list.
 */
package net.fentalio.vsfa.v102v.customer;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

public class WebApi4GetCustomerVisitor {
    public static final String TAG = "DMS.api.Account.GetCustomerVisitor";

    /**
     * 是否启用 开关
     * EnableGetCustomerVisitor
     * 启用按岗位维护拜访对象时，此开关无效
     */
    public static boolean isEnable(){
        // Duty-based maintenance takes precedence: with EnableCusVisitorByDuty on, this returns
        // false whatever EnableGetCustomerVisitor says.
        if(isEnableCusVisitorByDuty()){
            return false;
        }
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableGetCustomerVisitor");
    }

    public static void startAsyncInBg(String orgId, Runnable1<KeyValueEntity> onSuccess){
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(TAG)
                .addRequestParams("OrgID", orgId)
                .setOnError(ex->{
                    ToastEx.makeTextAndShowShort(ex.toString());
                    LogEx.w(TAG, ex);
                })
                .setOnSuccess(response->{
                    // A response without Data is dropped silently, so the callback runs only when
                    // there is a visitor to report.
                    if(response.Data == null){
                        return;
                    }
                    LogEx.i(TAG, "OrgID=", orgId, response.OriginalResponseString);
                    // The key is AccountID and the value is PersonName.
                    onSuccess.run(new KeyValueEntity(response.Data.AccountID, response.Data.PersonName));
                })
                .requestAsync(ApiResponse.class);
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public String PersonName;
        public String AccountID;
    }

    /**
     * 拜访对象维护是否按岗位启用
     * @return 默认false
     */
    public static boolean isEnableCusVisitorByDuty(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCusVisitorByDuty", false);
    }

    public static boolean isDutySalesPerson(){
        List<String> dutyKeyList = getDutyKeyList();
        String accountID = VSfaConfig.getLastLoginEntity().getAccountID();
        // An empty key list counts as not configured: the user gets a long toast and the result is
        // false, so no duty can match.
        if(dutyKeyList.isEmpty()){
            LogEx.w(TAG, "isDutySalesPerson", "EnableCusVisitorByDuty_KeyList is empty, fallback to false"
                    , "accountID=", accountID, "listSize=", 0);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1655));
            return false;
        }
        String dutyId = VSfaConfig.getCurrentDutyId();
        // Exact string match of the current duty id against the configured keys; for example, a
        // list ["D1","D2"] with duty "D2" gives true.
        boolean result = dutyKeyList.contains(dutyId);
        LogEx.i(TAG, "isDutySalesPerson", "accountID=", accountID
                , "listSize=", dutyKeyList.size(), "dutyId=", dutyId, "result=", result);
        return result;
    }

    public static List<String> /*KeyList*/getDutyKeyList(){
        return CM01_LesseeCM.getListOnlyFromMainServer("EnableCusVisitorByDuty_KeyList", null);
    }

    public static boolean isDutyKeyListConfigured(){
        return !getDutyKeyList().isEmpty();
    }
}
