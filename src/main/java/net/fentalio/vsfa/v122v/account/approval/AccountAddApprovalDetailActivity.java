/*
 * Shows one account-entry record for review, using its own layout on top of the inherited detail
 * screen. After the parent has loaded the model, onModelReady reads the record's StatusKey. Only
 * key "01" shows the approval bar; any other key hides it. Pass and No Pass each ask for
 * confirmation first, then send the Audit request with status "03" or "04". A successful request
 * closes the screen with RESULT_OK, and a failed one shows the exception message.
 */
package net.fentalio.vsfa.v122v.account.approval;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v122v.account.add.AccountAddDetailActivity;

public class AccountAddApprovalDetailActivity extends AccountAddDetailActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_account_detail4approval;
    }

    /**
     * Does nothing when no model is loaded, because the TID it sends comes from the model. Results
     * come back through callbacks on the asynchronous request, so control returns to the caller
     * before the server answers.
     */
    private void invokeAuditWebApi(final BaseActivity context, String status){
        if(getDataModel() == null){
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBaseEntity>()
                .setActionName("Account.AccountEntry.Audit")
                .addRequestParams("TID", getDataModel().getTID())
                .addRequestParams("Status", status)
                .setOnError(new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception ex) {
                        MessageUtils.showOkMessageBox(context,"",ex.getMessage());
                    }
                })
                .setOnSuccess(new AsyncGetInterface4.OnRequestSuccessListener<AsyncBaseEntity>(){

                    @Override
                    public void onRequestSuccess(@NonNull final AsyncBaseEntity data) {
                        ToastEx.show(R.string.info_commit_success);
                        // The result code must be set before finish(), since it is delivered when
                        // the activity closes.
                        context.setResult(RESULT_OK);
                        context.finish();
                    }
                })
                .requestAsyncWithDialog(context,AsyncBaseEntity.class);
    }

    @Override
    public void onModelReady() {
        // The parent call has to run first, because it fills in the detail views and the model
        // that the checks below read.
        super.onModelReady();
        if(getDataModel() == null){
            return;
        }
        // Status keys map to positions 0–3. An unlisted key, or a null key (which valueOfNoNull
        // turns into a non-null string), leaves -1. For example, "02" gives 1 and hides the
        // approval bar.
        int position = -1;
        switch (TextUtils.valueOfNoNull(getDataModel().getAccountAddDetailData().StatusKey)){
            case "01":
                position = 0;
                break;
            case "02":
                position = 1;
                break;
            case "03":
                position = 2;
                break;
            case "04":
                position = 3;
                break;
        }
        // Only position 0 (key "01") keeps the approval buttons. That branch also hides the status
        // text and binds both click handlers.
        if(position != 0){
            getView(R.id.layoutApproval).setVisibility(View.GONE);
        }else{
            getView(R.id.txvStatus).setVisibility(View.GONE);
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
        }
    }

    private void onNoPassClick() {
        // Cancel does nothing. The confirm button sends status "04", the same key that the status
        // switch maps to position 3.
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1034))
                .setNegativeButton(R.string.answer_no,null)
                .setPositiveButton(TextUtils.getString(R.string.label_text_NoPass), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeAuditWebApi(mContext,"04");
                    }
                })
                .create()
                .show();
    }

    private void onPassClick() {
        // Mirrors onNoPassClick but sends "03", the key that maps to position 2.
        new AlertDialog.Builder(mActivity)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1054))
                .setNegativeButton(R.string.answer_no,null)
                .setPositiveButton(TextUtils.getString(R.string.label_text_Pass), new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        invokeAuditWebApi(mContext,"03");
                    }
                })
                .create()
                .show();
    }
}
