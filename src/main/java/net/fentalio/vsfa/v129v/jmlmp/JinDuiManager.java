/*
 * Sends two server calls for a customer and, for one of them, shows the resulting dialog. Both
 * public entry points run the same checks in order: a lessee setting read through CM01_LesseeCM,
 * the work template not being in ZhanShou mode, a non-blank customer ID, and an other-info record
 * whose IsHasPendingDisplayJD is 1. Only when all pass is an async request sent with CustomerID
 * and CustomerNumber. The fee-list call parses a nested JSON string from the reply and opens
 * JinDuiHeXiaoDialog with its two URLs; the start-visit call only logs the reply. Exceptions
 * thrown while checking or building the request are caught and logged as warnings.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.WebApi4GetCustomersOtherInfo;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class JinDuiManager {
    public static void whenAtFeeList(AvoidOnActivityResultStarter hostOrStarter, MS137_WorkTemplateEntity WorkTemplateEntity, String CustomerID, String CustomerNumber ) {
        try {
            if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowJinDuiInfoWhenAtFeeList", BuildConfig.IS_DEV_FOR_JMLMP)) {
                return;
            }
            // This check comes before the other-info lookup, so a blank ID never reaches
            // isInvalidCusId.
            if (WorkTemplateEntity.isZhanShouMode() || TextUtils.isEmptyOrOnlyWhiteSpace(CustomerID)) {
                return;
            }
            if(isInvalidCusId(CustomerID)){
                LogEx.i("App.JinDui.GetFeeQrCodeUrl", "whenAtFeeList", CustomerID,"Invalid");
                return;
            }
            LogEx.i("App.JinDui.GetFeeQrCodeUrl","whenAtFeeList", CustomerID);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("App.JinDui.GetFeeQrCodeUrl")
                    .addRequestParams("CustomerID", CustomerID)
                    .addRequestParams("CustomerNumber", CustomerNumber)
                    .setOnError((errMsg)->{
                        LogEx.w("App.JinDui.GetFeeQrCodeUrl", errMsg);
                    })
                    .setOnSuccess((response)->{
                        // Null here covers a missing Data, a blank ResponseStr, unparsable JSON, a
                        // null data field or a nonzero code. In each case the raw reply is logged
                        // as a warning and no dialog appears.
                        JinDuiApiResponseData data = response.getJinDuiApiResponseData();
                        if(data == null){
                            LogEx.w("App.JinDui.GetFeeQrCodeUrl", response.OriginalResponseString);
                            return;
                        }
                        LogEx.i("App.JinDui.GetFeeQrCodeUrl", response.OriginalResponseString);
                        // qrcode_url feeds the dialog's web page and mini_url its open button.
                        MessageUtils.showDialogSafely(new JinDuiHeXiaoDialog(hostOrStarter, data.qrcode_url, data.mini_url));
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception ex){
            LogEx.w("App.JinDui.GetFeeQrCodeUrl", "出现未知异常", ex);
        }
    }

    /**
     * Returns true when no other-info record exists or when its IsHasPendingDisplayJD is anything
     * but 1, so a value of 0 or 2 blocks both calls alike.
     */
    private static boolean isInvalidCusId(String cusID) {
        WebApi4GetCustomersOtherInfo.ApiResponseDataItem otherInfo = WebApi4GetCustomersOtherInfo.getOtherInfo(cusID);
        return otherInfo == null || otherInfo.IsHasPendingDisplayJD != 1;
    }

    /**
     * Runs the same checks as whenAtFeeList under its own setting. It needs no starter because a
     * successful reply is only logged.
     */
    public static void whenStartVisit(MS137_WorkTemplateEntity WorkTemplateEntity, String CustomerID, String CustomerNumber ) {
        try {
            if (!CM01_LesseeCM.getBoolOnlyFromMainServer("EnablePush2JinDuiWhenStartVisit", BuildConfig.IS_DEV_FOR_JMLMP)) {
                return;
            }
            if (WorkTemplateEntity.isZhanShouMode() || TextUtils.isEmptyOrOnlyWhiteSpace(CustomerID)) {
                return;
            }
            if(isInvalidCusId(CustomerID)){
                LogEx.i("App.JinDui.SendFeeTemplateMessage", "whenStartVisit", CustomerID,"Invalid");
                return;
            }
            LogEx.i("App.JinDui.SendFeeTemplateMessage", "whenStartVisit", CustomerID);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("App.JinDui.SendFeeTemplateMessage")
                    .addRequestParams("CustomerID", CustomerID)
                    .addRequestParams("CustomerNumber", CustomerNumber)
                    .setOnError((errMsg)->{
                        LogEx.w("App.JinDui.SendFeeTemplateMessage", errMsg);
                    })
                    .setOnSuccess((response)->{
                        LogEx.i("App.JinDui.SendFeeTemplateMessage", response.OriginalResponseString);
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception ex){
            LogEx.w("App.JinDui.SendFeeTemplateMessage", "出现未知异常", ex);
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
        /**
         * Unwraps the reply in two layers. Data.ResponseStr holds a JSON string that is parsed
         * again into JinDuiApiResponse, and its data is returned only when code is 0. A reply with
         * code 1 yields null even if data is filled.
         */
        @Nullable
        public JinDuiApiResponseData getJinDuiApiResponseData(){
            if(Data==null || TextUtils.isEmptyOrOnlyWhiteSpace(Data.ResponseStr)) return null;
            JinDuiApiResponse data = JsonUtils.fromJson(Data.ResponseStr, JinDuiApiResponse.class);
            if(data == null || data.data==null || data.code != 0) return null;
            return data.data;
        }
    }

    public static class ApiResponseData{
        public String ResponseStr;
    }

    public static class JinDuiApiResponse{
        public int code;
        public String msg;
        public JinDuiApiResponseData data;
    }

    public static class JinDuiApiResponseData{
        public String qrcode_url;
        public String mini_url;
    }
}
