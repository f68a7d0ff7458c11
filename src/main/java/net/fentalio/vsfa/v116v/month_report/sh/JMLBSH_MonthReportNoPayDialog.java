/*
 * Lets the user give a remark for marking one monthly record as not paid. The remark is sent to
 * the web API after a confirmation prompt. The record id must be set through the static show
 * method, which also attaches the caller's dismiss listener. Both the close button and the first
 * button go through the overridden cancel. That cancel asks before throwing away a typed remark.
 * The dialog dismisses itself through the callback passed to the web call, which in turn fires
 * that listener.
 */
package net.fentalio.vsfa.v116v.month_report.sh;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v116v.month_report.MS285_PaymentMonthlyWebApi;

class JMLBSH_MonthReportNoPayDialog extends BaseDialog {
    /**
     * Stays null unless the dialog was opened through show(); it is read only when the user
     * confirms.
     */
    private String mMs285Tid;

    public JMLBSH_MonthReportNoPayDialog(@NonNull Context context) {
        super(context);
        // Outside taps are ignored, so a typed remark is not lost by accident.
        setCanceledOnTouchOutside(false);
    }

    public static void show(Context context,String ms285Tid, DialogInterface.OnDismissListener listener) {
        JMLBSH_MonthReportNoPayDialog dialog = new JMLBSH_MonthReportNoPayDialog(context);
        dialog.mMs285Tid = ms285Tid;
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    @Override
    public void cancel() {
        // A remark that is empty or only whitespace closes at once; any other text first asks
        // whether to leave.
        if (!TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark).getText())) {
            MessageUtils.showQuestionMessageBox(getContext(),
                    R.string.info_ensure_exit, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes,
                    new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            // Calls the base cancel directly, so this override's check is not run
                            // again.
                            JMLBSH_MonthReportNoPayDialog.super.cancel();
                        }
                    });
        } else {
            super.cancel();
        }
    }

    protected String getMs285Tid(){
        return mMs285Tid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jmlbsh_month_report_no_pay);
        getView(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        getView(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        getView(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read before the prompt and captured for the web call made after
                // confirmation.
                final CharSequence text = getTextView(R.id.edtRemark).getText();
                // Nothing is sent for a blank remark; a toast is shown and the dialog stays open.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(text)) {
                    ToastEx.show(TextUtils.getString(R.string.p1544));
                } else {
                    MessageUtils.showQuestionMessageBox(mContext,
                            R.string.info_ensure_to_confirm_no_pay, net.fentalio.framework.R.string.label_No, null, net.fentalio.framework.R.string.label_Yes,
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which) {
                                    // Sends the record id and the remark, with null turned into a
                                    // non-null value.
                                    MS285_PaymentMonthlyWebApi.JiFenCoin.invokeNoPay(mContext,
                                            getMs285Tid(), TextUtils.valueOfNoNull(text), new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Dismissing here, not in the click handler, keeps
                                                    // the dialog open until the web call runs this
                                                    // callback.
                                                    dismiss();
                                                }
                                            });
                                }
                            });
                }
            }
        });
    }
}
