/*
 * Decides which customer-add screen class to open and puts a chain of checks in front of opening
 * it for adding or editing. Adding through a starter first looks for an unfinished survey visit on
 * the configured work template, then may show other-system customers, and only after that opens
 * the add screen. Editing checks the following in order: online approval (opens a web container),
 * a running download (refused), pending uploads (sends the user to the sync task screen), and a
 * sync. The edit screen opens only when that sync reports success. A static timestamp of the last
 * added customer is kept here for other code to read and write.
 */
package net.fentalio.vsfa.v102v.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseFragment;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v020v.sync.OnSyncTaskFinishedListener;
import net.fentalio.vsfa.v020v.sync.SyncFullService;
import net.fentalio.vsfa.v020v.sync.SyncTableGroupManager;
import net.fentalio.vsfa.v020v.sync.SyncTaskManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepVisitingCustomerState;
import net.fentalio.vsfa.v031v.worktemplate.entity.WorkCustomerEntity;
import net.fentalio.vsfa.v102v.customer.cpr.CustomerDynamicAddActivity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;

public class CustomerDynamicAddActivityOpenHelper {
    /**
     * 接受客户主键key
     */
    public static final String EXTRA_BUNDLE_CUSTOMER_ID_KEY = "接受客户主键key";
    /**
     * 是否禁用保存后立即拜访的功能
     */
    public static final String EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT = "是否禁用保存后立即拜访的功能";

    @NonNull
    private static Intent getIntent(@NonNull Context context) {
        // Any one of these four build flags selects the jml variant of the add screen. Otherwise
        // the default CustomerDynamicAddActivity is used, so every entry point below opens the
        // same class for a given build.
        if(BuildConfig.IS_DEV_FOR_JMLMP
                || BuildConfig.IS_DEV_FOR_JMLMP_JXS
                || BuildConfig.IS_DEV_FOR_JML
                || BuildConfig.IS_DEV_FOR_JMLJXS){
            return new Intent(context, net.fentalio.vsfa.v102v.customer.jml.CustomerDynamicAddActivity.class);
        }else{
            return new Intent(context, CustomerDynamicAddActivity.class);
        }
    }

    /**
     * Process-wide static value. In this file it changes only through the setter below, and it
     * starts at 0 until something sets it.
     */
    protected static long sLastAddedNewCustomerTimestamp;
    public static long getLastAddedNewCustomerTimestamp() {
        return sLastAddedNewCustomerTimestamp;
    }

    public static void setLastAddedNewCustomerTimestamp(long lastAddedNewCustomerTimestamp) {
        sLastAddedNewCustomerTimestamp = lastAddedNewCustomerTimestamp;
    }

    /**
     * The callback runs once the add screen has been launched, or once other-system customers are
     * shown instead. It does not run if the survey dialog is cancelled or the user continues the
     * survey.
     */
    public static void start(@NonNull AvoidOnActivityResultStarter starter, int source, Runnable runnableStartNow) {
        // Casts the starter's context, so the starter must be backed by an Activity or this throws
        // ClassCastException.
        Activity context = (Activity) starter.getContext();
        start_isHadCustomerAddAfterSaveStartWorkTemplate(starter, context, () -> {
            // A true result means other-system customers were shown instead of the add screen. The
            // callback still runs, but nothing is started here.
            if (OtherSysCustomersManager.showOtherSysCustomersBeforeAddCustomer(context, source)) {
                runnableStartNow.run();
                return;
            }
            Intent intent = getIntent(context);
            // Copies the current screen's arguments into the new screen, so the add screen gets
            // the same context (for example the route or source it was opened from).
            intent.putExtras(BundleHelper.getArgs(context));
            context.startActivity(intent);
            runnableStartNow.run();
        });
    }

    /**
     * 直接打开新增客户界面(带上当前界面的参数)
     */
    public static void start(@NonNull Activity context) {
        Intent intent = getIntent(context);
        intent.putExtras(BundleHelper.getArgs(context));
        context.startActivity(intent);
    }

    /**
     * Opens the customer screen for editing and sends the result back to the Activity under
     * requestCode. The online-approval check comes first, so while it is on, none of the download,
     * upload or sync checks run.
     */
    public static void startForResult(final Activity context, final int requestCode, final String oEditCustomerId) {
        if(CM01_LesseeCM.isCustomerEditNeedAdultOnline()){
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("是否启用H5容器模式", true);
            // The from value is "Detail" on this path and "Visit" on the visit path, so the web
            // page can tell the two callers apart.
            intent.putExtra("url", startForResult_getCustomerEditApplyOnlineUrl(oEditCustomerId, "Detail"));
            context.startActivityForResult(intent, requestCode);
            return;
        }

        // Editing is refused while any download task is running, because the sync that follows
        // would run alongside it.
        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(context, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        // When data is waiting to upload, the edit screen is not opened. The dialog cannot be
        // dismissed by tapping outside, and confirming only opens the sync task manager, so the
        // user has to upload and then try again.
        if (VSfaConfig.hasUnUploadedDataTask()) {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.label_Upload_info_message)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, SyncTaskManagerActivity.class));
                        }
                    }).create());
            return;
        }
        // Only a successful sync opens the editor, carrying the customer id. A failed sync leaves
        // the user where they are, with nothing more shown from this code.
        OnSyncTaskFinishedListener listener = (isSuccess) -> {
            if(isSuccess) {
                Intent intent = getIntent(context);
                intent.putExtra(EXTRA_BUNDLE_CUSTOMER_ID_KEY, oEditCustomerId);
                context.startActivityForResult(intent, requestCode);
            }
        };
        // With table-group sync enabled, only the "客户" group is synced. Otherwise a full sync
        // runs. Both use the same listener.
        if (SyncTableGroupManager.isEnabled()) {
            SyncTableGroupManager.startSyncWithDialog(context, "客户", listener);
        }else{
            SyncFullService.startFullSyncWithDialog(context, listener);
        }
    }

    /**
     * 由starter(如拜访前的必填项校验)打开客户编辑, 与startForResult的检查和同步相同
     */
    public static void startEditForResult(@NonNull AvoidOnActivityResultStarter starter, final int requestCode, final String oEditCustomerId) {
        startForResult((Activity) starter.getContext(), requestCode, oEditCustomerId);
    }

    /**
     * 拜访后编辑门店,需要上传并下载一下客户
     */
    public static void startForResultFromVisit(final BaseFragment context, final int requestCode, final String oEditCustomerId) {
        // Same order of checks as startForResult, but results return to the fragment and the
        // editor gets the flag that disables saving and then visiting straight away. The visit has
        // already happened at this point.
        if(CM01_LesseeCM.isCustomerEditNeedAdultOnline()){
            Intent intent = new Intent(context.requireContext(), WebActivity.class);
            intent.putExtra("是否启用H5容器模式", true);
            intent.putExtra("url", startForResult_getCustomerEditApplyOnlineUrl(oEditCustomerId, "Visit"));
            context.startActivityForResult(intent, requestCode);
            return;
        }

        if (SyncTaskManager.isHadDownloadingTask()) {
            MessageUtils.showOkMessageBox(context, R.string.title_can_not_do_while_downloading, R.string.info_can_not_do_while_downloading);
            return;
        }
        if (VSfaConfig.hasUnUploadedDataTask()) {
            MessageUtils.showDialogSafely(new AlertDialog.Builder(context.getContext())
                    .setCancelable(false)
                    .setMessage(R.string.label_Upload_info_message)
                    .setPositiveButton(net.fentalio.framework.R.string.label_Confirm, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context.getContext(), SyncTaskManagerActivity.class));
                        }
                    }).create());
            return;
        }
        OnSyncTaskFinishedListener listener = (isSuccess) -> {
            if(isSuccess) {
                Intent intent = getIntent(context.requireContext());
                intent.putExtra(EXTRA_BUNDLE_CUSTOMER_ID_KEY, oEditCustomerId);
                intent.putExtra(EXTRA_KEY_BOL_DISABLE_SAVE_AND_VISIT, true);
                context.startActivityForResult(intent, requestCode);
            }
        };
        if (SyncTableGroupManager.isEnabled()) {
            SyncTableGroupManager.startSyncWithDialog(context.requireContext(), "客户", listener);
        }else{
            SyncFullService.startFullSyncWithDialog(context.requireContext(), listener);
        }
    }

    /**
     * Appends the from marker after the route query. For example, from "Visit" gives a URL ending
     * in "&from=Visit", placed after the customer id parameter inside the "#/?" fragment.
     */
    public static String startForResult_getCustomerEditApplyOnlineUrl(final String oEditCustomerId, String from) {
        return ServerConfig.getWebServiceUrl("/H5/Module/CustomerEditApply/CustomerEditApply.dist/#/?did=$domain_id$&aid=$account_id$&pid=$person_id$&CustomerID=$customer_id$",oEditCustomerId)
                +"&from="+from;
    }

    /**
     * 普查必采调用此方法，
     * 检查终端当前是否有未完成的普查问卷，如果有，此方法允许开启普查问卷编辑，不允许开启客户新增编辑
     */
    private static void start_isHadCustomerAddAfterSaveStartWorkTemplate(AvoidOnActivityResultStarter starter, Activity context, Runnable runnableStartNow) {
        // An empty or whitespace-only template id turns the survey check off, and the add path
        // goes on at once.
        String workTemplateId = CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(workTemplateId)){
            LogEx.i("门店新增后必采普查问卷", "未启用,因CM01.未配置普查问卷MS137ID");
            runnableStartNow.run();
            return;//当未配置任一普查问卷时，全部通过
        }
        // null means there is no unfinished visit on this template, so adding a customer is
        // allowed straight away.
        WorkCustomerEntity workCustomerEntity = WorkStepVisitingCustomerState.getVisitingWorkCustomerEntityByMs137Id(workTemplateId);
        if (workCustomerEntity == null) {
            LogEx.i("门店新增后必采普查问卷", "普查问卷没有未完成的拜访正常新增即可");
            runnableStartNow.run();
            return;//没有未完成的拜访正常新增
        }else {
            LogEx.d("门店新增后必采普查问卷", "普查问卷存在未完成的拜访");
            // Three choices: abandon the unfinished visit and go on adding, continue the survey,
            // or cancel. Only the abandon choice passes the callback on, by handing it to
            // cleanAsync.
            MessageUtils.showDialogSafely(new AlertDialog.Builder(context)
                    .setCancelable(true) //有取消按钮，故可以关闭
                    .setTitle(TextUtils.getString(R.string.h1072))
                    .setMessage(TextUtils.getString(R.string.info_can_not_add_cus_when_visiting,
                            CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateName()))
                    .setNegativeButton(TextUtils.getString(R.string.b1006), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            LogEx.w("门店新增后必采普查问卷", "普查问卷存在未完成的拜访", "用户点了放弃并继续新增");
                            //需要放弃此拜访
                            WorkStepManagerActivity.cleanAsync(starter, workTemplateId, workCustomerEntity.getTID(), runnableStartNow);
                        }
                    })
                    .setPositiveButton(TextUtils.getString(R.string.c1026), new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            LogEx.d("门店新增后必采普查问卷", "普查问卷存在未完成的拜访", "用户点了继续工作");

                            // Continuing the survey passes the current screen's arguments plus the
                            // work template entity as JSON under its extra key. The add screen is
                            // not opened.
                            Bundle extrasToLastActivity = BundleHelper.getArgs(context);
                            extrasToLastActivity.putString("当前工作模版Entity对应的JSON",
                                    JsonUtils.toJson(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateEntity()));
                            WorkStepManagerActivity.start(starter, extrasToLastActivity, workTemplateId, workCustomerEntity);
                        }
                    })
                    .setNeutralButton(R.string.label_cancel, new OnNoRepeatDialogClickListener() {
                        @Override
                        protected void onClickEx(DialogInterface dialog, int which) {
                            // Cancel only logs. The callback never runs, so neither the add screen
                            // nor the survey opens.
                            LogEx.i("门店新增后必采普查问卷", "普查问卷存在未完成的拜访", "用户点了取消");
                        }
                    })
                    .create());
        }
    }
}
