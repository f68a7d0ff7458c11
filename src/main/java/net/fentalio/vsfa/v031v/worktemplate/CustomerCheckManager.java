/*
 * Runs a server-side visit check for a customer when a work step starts a visit, gated by a lessee
 * config switch. checkNowAtVisiting resolves the customer and sends an async request with the
 * customer and work template IDs. On success it either blocks the visit with a dialog whose button
 * cancels the visit and finishes the activity, or opens a web page flagging missing bindings, and
 * then may show a competitor-reward tip. Both the web page and the tip are skipped while the
 * starter activity is finishing or destroyed. ApiResponse and ApiResponseData describe the
 * response payload.
 */
package net.fentalio.vsfa.v031v.worktemplate;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebDialogActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

class CustomerCheckManager{
    private static final String TAG = "CustomerCheckManager";

    public static boolean isEnable(){
        return CM01_LesseeCM.getBoolOnlyFromMainServer("Enable.JML.CusApp.CusCheck", BuildConfig.IS_DEV_FOR_JMLMP);
    }

    public static void checkNowAtVisiting(final WorkStepManagerActivity starter, final String customerId, final String workTemplateId) {
        if(!isEnable()) {
            return;
        }
        // Missing starter, missing context, or a blank customer ID ends the check silently, so the
        // visit proceeds unchecked.
        if (starter == null || starter.getContext() == null || TextUtils.isEmptyOrOnlyWhiteSpace(customerId)) {
            return;
        }

        final CustomerEntity customerEntity = CustomerEntity.CustomerDao.getLocalOrRemoteCustomerEntityByTid(customerId);
        // A customer that cannot be resolved also ends the check before any request is sent.
        if (customerEntity == null) {
            return;
        }

        try {
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("JML.CusApp.CusCheck")
                    .addRequestParams("CustomerID", customerId)
                    .addRequestParams("WorkTemplateId", workTemplateId)
                    .setOnError(error -> {
                        LogEx.w(TAG, customerId, "onRequestError", error);
                        // A request error is only shown in an OK box with an empty title; the
                        // visit is not cancelled.
                        MessageUtils.showOkMessageBox(starter.getContext(), "", error.getMessage());
                    })
                    .setOnSuccess(response -> {
                        // A null Data skips every later step, including the competitor tip.
                        if (response.Data == null) {
                            LogEx.w(TAG, customerId, "接口响应异常:Data居然为Null!");
                            return;
                        }

                        LogEx.i(TAG, response.OriginalResponseString, "IsFee=", customerEntity.isFee());

                        // A rejected visit returns before the binding checks and the tip. The
                        // visit is cancelled only once the user taps OK.
                        if (!response.Data.IsCanVisit) {//不允许拜访
                            LogEx.w(TAG, "不允许拜访", "不满足[企划行为令]要求", "检测到指定工作模板需要校验 是否已拜访、是否区域承包人 最终确定是否可拜访");
                            MessageUtils.showOkMessageBox(starter.getContext(), "不允许拜访", "不满足[企划行为令]要求:可能已经拜访过. 或者不是区域承包人.", new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    starter.cancelVisitAndFinish();
                                }
                            });
                            return;//不允许拜访
                        }

                        // Jin Hao Yun binding matters only for fee customers. For example, isFee
                        // true with IsBind false gives true, while isFee false gives false
                        // whatever IsBind is.
                        boolean isNotBindJinHaoYun = customerEntity.isFee() && !response.Data.IsBind;
                        boolean isNotBindJinDui = !response.Data.IsBindJinDui;
                        // Called on every successful response, whatever the other flags are. Its
                        // boolean result is the third trigger for opening the web page.
                        boolean isEnableShowWoShou = WoShouManager.saveMP_WSXY_Rules2StateManager(starter, response.Data.MP_WSXY_Rules, customerId);

                        if(isNotBindJinHaoYun || isNotBindJinDui || isEnableShowWoShou){
                            final Activity activity = (Activity) starter.getContext();
                            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so the SDK
                            // check guards that call; older versions test only isFinishing.
                            if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())){
                                LogEx.w(TAG, "from", TAG,"showUnBindReminder.CanNotShow因为界面不可见导致无法正常显示提示","isFinishing=",activity.isFinishing()
                                        ,"isDestroyed="
                                        ,Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()
                                        ,"isNotBindJinHaoYun=", isNotBindJinHaoYun
                                        ,"isNotBindJinDui=", isNotBindJinDui
                                        ,"isEnableShowWoShou=", isEnableShowWoShou);
                                // This return leaves the success callback, so the competitor tip
                                // is skipped too.
                                return;
                            }else{
                                // The flags are appended as "true"/"false". JinDuiCode and the
                                // rules are Uri-encoded and sent as empty when null, and the rules
                                // are sent only when isEnableShowWoShou is true.
                                WebDialogActivity.start(starter,
                                        ServerConfig.getWebServiceUrl("/H5/Module/JML/CusApp.dist/#/", customerId)
                                                + "&from=" + TAG
                                                + "&isNotBindJinHaoYun=" + isNotBindJinHaoYun
                                                + "&isNotBindJinDui=" + isNotBindJinDui
                                                + "&JinDuiCode=" + (response.Data.JinDuiCode == null ? "" : Uri.encode(response.Data.JinDuiCode))
                                                + "&MP_WSXY_Rules=" + (isEnableShowWoShou && response.Data.MP_WSXY_Rules != null ? Uri.encode(response.Data.MP_WSXY_Rules) : "")
                                );
                                LogEx.d(TAG, "from", TAG,"showUnBindReminder.HadShown"
                                        ,"isNotBindJinHaoYun=", isNotBindJinHaoYun
                                        ,"isNotBindJinDui=", isNotBindJinDui
                                        ,"isEnableShowWoShou=", isEnableShowWoShou);
                            }
                        }

                        // Runs after the web page has been started, whenever IsJingPinJD is false.
                        if(!response.Data.IsJingPinJD) {//显示竞品奖励提示
                            showJingPinCoinTipDialog(starter, workTemplateId);
                        }

                    }).requestAsync(ApiResponse.class);
        } catch (Exception ex) {
            // Exceptions thrown while building or sending the request are only logged, and the
            // visit continues.
            LogEx.e(TAG, customerId, "出现未知异常", ex);
        }
    }

    /**
     * Passes two config gates first: a global switch, then a blacklist of work template IDs. The
     * starter's context is cast to Activity, so it must be one.
     */
    private static void showJingPinCoinTipDialog(final AvoidOnActivityResultStarter starter, String workTemplateId) {
        if(!CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableVisitJingPinCoinTip")){
            LogEx.i(TAG,"竞品奖励提示.Disabled");
            return;
        }
        if(CM01_LesseeCM.getListOnlyFromMainServer("JingPinCoinTipBlackWorkTemplateIdList").contains(workTemplateId)){
            LogEx.w(TAG,"竞品奖励提示.命中黑名单入口,已忽略不再提示");
            return;
        }
        final Activity activity = (Activity) starter.getContext();
        // Here a finishing or destroyed activity only skips the dialog through the else branch;
        // nothing runs after it either way.
        if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())){
            LogEx.w(TAG,"竞品奖励提示:因为界面不可见导致无法正常显示提示","isFinishing=",activity.isFinishing()
                    ,"isDestroyed="
                    ,Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        }else {
            MessageUtils.showOkMessageBox(activity
                    , VSfaI18N.getResText("JingPinCoinTip.Title",TextUtils.getString(R.string.h1261))
                    , VSfaI18N.getResText("JingPinCoinTip.Msg",TextUtils.getString(R.string.h1272)));
            LogEx.d(TAG,"竞品奖励提示.HadShown");
        }
    }

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        /**
         * Starts as true, so a new instance allows the visit until the field is set to false.
         */
        public boolean IsCanVisit = true;//是否允许拜访
        public boolean IsBind;
        public boolean IsBindJinDui;
        public String JinDuiCode;
        public String MP_WSXY_Rules;
        public boolean IsJingPinJD;
    }
}
