/*
 * Shows a cancellable dialog where the user enters a monthly exchange amount. The close and cancel
 * buttons just cancel it. Save checks that the text is neither blank nor negative, then hands the
 * raw text to the callback given at construction and dismisses the dialog.
 */
package net.fentalio.vsfa.v113v.fee.lh_v25;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

/*每月对现金额修改*/
public class DuiXianAmountChangeDialog extends BaseDialog {
    /**
     * Receives the entered text exactly as typed. It is called at most once per successful save
     * and never on cancel.
     */
    private final Runnable1<String> mOnOk;
    private EditText edtAmount;

    public DuiXianAmountChangeDialog(@NonNull Context context, @NonNull Runnable1<String> onOk) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mOnOk = onOk;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_fee_add_duixian_change_amount_dialog);
        edtAmount = findViewById(R.id.edtAmount);

        findViewById(R.id.tvClose).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                cancel();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                cancel();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                onSaveClick();
            }
        });
    }

    /**
     * Blank input is rejected first, so the numeric check below only ever sees non-blank text.
     */
    private void onSaveClick() {
        if (TextUtils.isEmptyOrOnlyWhiteSpace(edtAmount)) {
            ToastEx.makeTextAndShowShort(R.string.title_input_amount);
            return;
        }
        // Negative amounts are refused, and the toast string is formatted with 0 as its single
        // argument.
        if (Utils.obj2double(edtAmount) < 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1046, 0));
            return;
        }
        // The callback is posted to the view's message queue, so it runs on a later main-loop pass
        // after dismiss() returns rather than inside the click handler.
        edtAmount.post(()-> mOnOk.run(TextUtils.valueOfNoNull(edtAmount.getText())));
        dismiss();
    }
}
