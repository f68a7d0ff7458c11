/*
 * Decides whether the current user may close a customer and opens the matching close screen. start
 * first runs isCanNotDoItAndShowErrorInfo, which checks ownership, role permission, visit count,
 * valid fees and pending applications. When configured, it then asks the server through
 * CloseCustomerCheck, and only on success does startNow run. startNow opens either
 * CloseCustomerActivity or CustomerCloseReasonDialog, chosen by isEnableCustomerCloseV2.
 * getReasonList uses the same flag to pick which reason key set feeds that dialog.
 */
package net.fentalio.vsfa.v102v.customer.close;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.jml.close.CloseCustomerActivity;
import net.fentalio.vsfa.v102v.customer.jml.close.MS206_DisableCustomerApplyEntity;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;

public class CustomerCloseHelper {
    public static List<KeyValueEntity> getReasonList() {
        // isEnableCustomerCloseV2 is passed as the fallback for the C250 flag. So when the server
        // gives no value, V2 tenants get C250 reasons and all others get C224.
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerCloseV2.SCM04.C250",isEnableCustomerCloseV2())) {
            return SCM04_LesseeKey.getKeyValueEntityList("C250");
        }else{
            return SCM04_LesseeKey.getKeyValueEntityList("C224");
        }
    }

    /**
     * Silent form of the first two checks in isCanNotDoItAndShowErrorInfo. It shows no message and
     * skips the visit-count, fee and pending-application checks.
     */
    public static boolean isCanDoIt(String customerId) {
        if(!CustomerEntity.CustomerDao.isBelowCurrentUser(customerId)) return false;
        if (!MenuPermissionConfig.isCurrentRoleHadCustomerDeletePermission()) return false;
        return true;
    }

    /**
     * Inverted sense: true means the close is blocked. Checks run in a fixed order, and the first
     * one that fails shows its own toast and returns at once. For example, a customer outside the
     * user's scope shows p1041 even if it also has a valid fee agreement.
     */
    public static boolean isCanNotDoItAndShowErrorInfo (String customerId) {
        if(!CustomerEntity.CustomerDao.isBelowCurrentUser(customerId))
        {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1041));
            return true;
        }
        if (!MenuPermissionConfig.isCurrentRoleHadCustomerDeletePermission()) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1416));
            return true;
        }
        //当前拜访计划的已拜访次数为0时不能关店
        if(BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao || BuildConfig.IS_DEV_FOR_JMLMF) {
            // Only these two builds check the visit plan. The count is queried for the customer at
            // the current in-app time, and only a value of exactly 0 blocks.
            int currentVisitPlanVisitedCount = Utils.obj2int(DBHelper.getStringByArgs(R.string.sql_get_current_visit_plan_visited_count, customerId, VSfaInnerClock.getCurrentDateTime4DB()),-1);
            if (currentVisitPlanVisitedCount == 0) {
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1493));
                return true;
            }
        }
        if(MS174_FeeAgreementEntity.DAO.isHadValidFee(customerId)){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1172));
            return true;
        }
        // An MS206 apply status of "01" blocks the request. A BAIXIANG01 status of "0" below is
        // reported as a repeated application.
        String customerCloseStatu = MS206_DisableCustomerApplyEntity.DAO.getCloseStatu(customerId);
        if("01".equals(customerCloseStatu)){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1211));
            return true;
        }
        if("0".equals(BAIXIANG01_CustomerCloseEntity.CustomerDao.getBaiXiangCloseStatu(customerId))){
            ToastEx.makeTextAndShowShort(R.string.info_RepeatApplication);
            return true;
        }
        return false;
    }

    private static boolean isEnableCustomerCloseV2() {
        // The second argument is the fallback when the server sets no value, so the V2 flow is on
        // by default only in the JMLMP and JML builds.
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerCloseV2", BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JML);
    }

    public static boolean isEnableCustomerCloseV2_Save2BX01() {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCustomerCloseV2_Save2BX01");
    }

    public static void start(Activity activity, String customerId, String customerName, String customerCode) {
        // All local checks run before any network request, so a blocked customer never reaches the
        // online check.
        if (isCanNotDoItAndShowErrorInfo(customerId)) return;

        if(CM01_LesseeCM.getBoolOnlyFromMainServer("EnableCheckOnlineWhenCloseCustomer")){
            // startNow is only wrapped in the success callback. On a server error a message box
            // shows instead, and no screen opens.
            tryCheckOnline(activity,customerId,()->startNow(activity,customerId,customerName,customerCode));
        }else{
            startNow(activity,customerId,customerName,customerCode);
        }
    }

    private static void startNow(Activity activity, String customerId, String customerName, String customerCode) {
        if (isEnableCustomerCloseV2()) {
            Intent intent = new Intent(activity, CloseCustomerActivity.class);
            // These extra keys are literal strings; CloseCustomerActivity has to read exactly the
            // same keys.
            intent.putExtra("申请闭店的客户ID", customerId);
            intent.putExtra("申请闭店的客户名称", customerName);
            intent.putExtra("申请闭店的客户编码", customerCode);
            activity.startActivity(intent);
        } else {
            // The dialog builds and shows itself in its constructor, so creating it is enough.
            new CustomerCloseReasonDialog(activity, customerId);
        }
    }

    private static void tryCheckOnline(Context context, String customerId, Runnable nextAction) {
        try {
            LogEx.i("CustomerAudit.api.CustomerClose.CloseCustomerCheck", "在线检查是否能闭店","cusId=", customerId);
            // Builder setup and the request sit inside the try. An exception thrown while building
            // or sending is logged and shown in a message box, and nextAction is not run.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName("CustomerAudit.api.CustomerClose.CloseCustomerCheck")
                    .addRequestParams("TID", customerId)
                    .setOnError((errorEntity) -> {
                        MessageUtils.showErrorMessageBox(context, "", errorEntity.getMessage(), false);
                    })
                    .setOnSuccess((args)-> nextAction.run())
                    .requestAsyncWithDialog(context, AsyncEmptyEntity.class);
        } catch (Exception e) {
            LogEx.w("CustomerAudit.api.CustomerClose.CloseCustomerCheck", "在线检查是否能闭店", e);
            MessageUtils.showErrorMessageBox(context, "", e.getMessage(), false);
        }
    }
}
