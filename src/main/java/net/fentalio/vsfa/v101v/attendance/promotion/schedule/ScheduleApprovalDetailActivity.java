/*
 * Shows one promotion schedule to an approver and lets them pass or reject it. setDataModel swaps
 * in ScheduleApprovalDetailModel before the base detail screen gets its model. onModelReady then
 * shows either the pass/reject bar or the recorded approval info, depending on approval status.
 * Both buttons end in invokeAuditWebApi, and a successful audit returns RESULT_OK to the caller,
 * which the list screen uses to reload.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class ScheduleApprovalDetailActivity extends ScheduleV2DetailActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.schedule_approval_detail;
    }

    /**
     * Posts the audit for this schedule's Ms301Tid together with the logged-in account ID, person
     * ID and person name, behind a progress dialog. On error the exception message is shown in a
     * dialog and the screen stays open. On success it toasts, sets RESULT_OK and finishes, so the
     * launching list can refresh.
     */
    private void invokeAuditWebApi(final BaseActivity context, String approvalStatus, String approvalRemark) {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBaseEntity>()
                .setActionName("AttendanceManage.PromotionPlan.PlanAudit")
                .addRequestParams("Ms301Tid", getDetailDataModel().getMs301Tid())
                .addRequestParams("ApprovalStatus", approvalStatus)
                .addRequestParams("ApprovalAccountID", VSfaConfig.getLastLoginEntity().getAccountID())
                .addRequestParams("ApprovalPersonID", VSfaConfig.getLastLoginEntity().getPersonID())
                .addRequestParams("ApprovalPersonName", VSfaConfig.getLastLoginEntity().getPersonName())
                .addRequestParams("ApprovalRemark", approvalRemark)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception error) {
                        MessageUtils.showOkMessageBox(context, "", error.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>() {
                    @Override
                    public void onRequestSuccess(@NonNull AsyncBaseEntity response) {
                        ToastEx.show(R.string.info_commit_success);
                        context.setResult(Activity.RESULT_OK);
                        context.finish();
                    }
                })
                .requestAsyncWithDialog(context, AsyncBaseEntity.class);
    }

    @Override
    public void onModelReady() {
        super.onModelReady();

        getTextView(R.id.btnRight).setVisibility(View.GONE);

        getTextView(R.id.txvApplyInfo).setText(getDetailDataModel().getApplyInfo());
        // This is a substring test on the literal "0,3", so status "0" or "3" gets the pass/reject
        // bar and "1" or "2" gets the approval info block instead. An empty status also counts as
        // contained.
        if ("0,3".contains(getDetailDataModel().getApprovalStatus())) {
            getView(R.id.layoutApproval).setVisibility(View.VISIBLE);
            getView(R.id.btnPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPassClick();
                }
            });
            getView(R.id.btnNoPass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNoPassClick();
                }
            });
            getView(R.id.layoutApprovalInfo).setVisibility(View.GONE);
        } else {
            getView(R.id.layoutApproval).setVisibility(View.GONE);
            getView(R.id.layoutApprovalInfo).setVisibility(View.VISIBLE);
        }
    }

    private void onNoPassClick() {
        new ScheduleApprovalNoPassDialog(mContext)
                .setOnSaveListener(new Runnable1<String>() {
                    @Override
                    public void run(String p1) {
                        // A rejection is sent as status "2", carrying the remark entered in the
                        // dialog.
                        invokeAuditWebApi(mContext, "2", p1);
                    }
                }).show();
    }

    /**
     * Asks for confirmation first, and only the positive button sends the audit.
     */
    private void onPassClick() {
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1054))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(TextUtils.getString(R.string.c1010),
                        new OnNoRepeatDialogClickListener() {
                            @Override
                            public void onClickEx(DialogInterface dialog, int which) {
                                // An approval is sent as status "1" with a null remark.
                                invokeAuditWebApi(mContext, "1", null);
                            }
                        }
                ).create().show();
    }

    @Override
    public void setDataModel(@NonNull ScheduleV2AddModel model) {
        try {
            // The incoming add model is wrapped so that detail parsing fills every date with all
            // customers. It is initialised from the activity's bundle arguments before the base
            // class receives it, and any exception is rethrown unchecked.
            ScheduleV2EditModel editModel = new ScheduleApprovalDetailModel(model);
            editModel.initModelAsync(BundleHelper.getArgs(mContext));
            super.setDataModel(editModel);
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
