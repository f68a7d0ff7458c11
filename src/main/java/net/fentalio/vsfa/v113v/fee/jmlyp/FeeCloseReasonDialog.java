/*
 * Dialog that collects a reason for closing a fee agreement and submits it for the agreement ID
 * given at construction. Close and cancel both go to onCloseClick, which asks before closing when
 * the remark is not blank. Save goes to onSaveClick, which rejects a blank reason with a toast,
 * asks for confirmation and then calls onSave. onSave sends Fee.End.Apply asynchronously behind a
 * progress dialog and dismisses only on a success carrying Data; server errors appear in an OK
 * message box and the dialog stays open.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

import org.json.JSONObject;

public class FeeCloseReasonDialog extends BaseDialog {

    /**
     * Sent as FeeAgreementID in every save and fixed for the dialog's lifetime.
     */
    public final String mFeeAgreementID;

    public FeeCloseReasonDialog(Context context,String FeeAgreementID) {
        super(context);
        mFeeAgreementID = FeeAgreementID;
    }

    public final void onCloseClick(){
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getTextView(R.id.edtRemark).getText().toString())){
            MessageUtils.showQuestionMessageBox(getContext(),
                    R.string.label_sure_back,
                    R.string.label_cancel,
                    null,
                    R.string.label_sure,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
        }
        else{
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_fee_reason_dialog);
        getTextView(R.id.txvTitle).setText(R.string.z2192_apply);
        getView(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener(v -> onCloseClick()));
        getView(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener(v -> onCloseClick()));
        getView(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener(v -> onSaveClick()));
        getTextView(R.id.edtRemark).setHint(TextUtils.getString(R.string.a1012));
    }
    private void onSave(String inputString) {
        try
        {
            LogEx.i(FeeCloseReasonDialog.class.getSimpleName(),this.mFeeAgreementID, "inputString=", inputString);
            // Both values go as one JSON object under the single request parameter Data:
            // FeeAgreementID and EndReason.
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("Fee.End.Apply")
                    .addRequestParams("Data", new JSONObject()
                            .put("FeeAgreementID",this.mFeeAgreementID)
                            .put("EndReason",TextUtils.valueOfNoNull(inputString)))
                    .setOnError((err)->{
                        MessageUtils.showOkMessageBox(mContext, "", err.getMessage());
                    })
                    .setOnSuccess((json)->{
                        // A success whose Data is null returns silently, leaving the dialog open
                        // with no message.
                        if(json.Data == null)
                            return;
                        LogEx.i(FeeCloseReasonDialog.class.getSimpleName(),json.OriginalResponseString);
                        this.dismiss();
                    })
                    .requestAsyncWithDialog(mContext, ApiResponse.class,TextUtils.getString(R.string.info_saving));
        }
        catch (Exception ex)
        {
            // Reached when building the request fails, such as the JSONException that
            // JSONObject.put declares; it is only logged and the user sees nothing.
            LogEx.e(FeeCloseReasonDialog.class.getSimpleName(),ex);
        }
    }
    private void onSaveClick() {
        String inputString = getTextView(R.id.edtRemark).getText().toString();
        // Whitespace-only text counts as empty, so three spaces shows the empty-reason toast and
        // sends nothing.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(inputString))
        {
            ToastEx.makeTextAndShowShort(R.string.info_reason_empty);
            return;
        }
        MessageUtils.showQuestionMessageBox(this.getContext(),
                R.string.f1039,
                R.string.label_cancel,
                null,
                R.string.label_sure,
                new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // Sends the text captured when save was tapped, not whatever the field
                        // holds when the confirmation is answered.
                        onSave(inputString);
                    }
                });
    }


    /**
     * Empty payload type: the response is only checked for a non-null Data and never read field by
     * field.
     */
    public static class ApiResponseData {}

    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {}
}
