/*
 * A dialog that asks the user why a customer is being reactivated. The choice comes from the
 * "S211" key-value list, with an optional free-text remark. onCreate builds the single-choice list
 * and wires the buttons; the close and cancel buttons only cancel the dialog and send nothing.
 * onSaveClick checks the selection and calls the server action BaseData.Customer.CusActivate. On
 * success it runs the caller's callback and then dismisses.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

public class CustomerActivateReasonDialog extends BaseDialog {
    /**
     * This callback is run only after the server reports success, and before the dialog is
     * dismissed.
     */
    private final Runnable mOnOk;
    private final String mCustomerTID;
    private EditText edtCloseReason;
    private ListAdapter mListAdapter;

    public CustomerActivateReasonDialog(@NonNull Context context, @NonNull String customerId, @NonNull Runnable successCallback) {
        super(context);
        mCustomerTID = customerId;
        mOnOk = successCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_reason_dialog);
        ((TextView) this.findViewById(R.id.txvTitle)).setText(TextUtils.getString(R.string.z2162));
        // The adapter is assigned here. onSaveClick reads it, so saving only works once onCreate
        // has run.
        getListView(R.id.listView).setAdapter(mListAdapter = new ListAdapter(mContext, SCM04_LesseeKey.getKeyValueEntityList("S211")));
        edtCloseReason = findViewById(R.id.edtRemark);
        edtCloseReason.setHint(TextUtils.getString(R.string.a1010));
        findViewById(R.id.tvClose).setOnClickListener(view -> CustomerActivateReasonDialog.this.cancel());
        findViewById(R.id.btnCancel).setOnClickListener(view -> CustomerActivateReasonDialog.this.cancel());
        findViewById(R.id.btnSave).setOnClickListener(view -> onSaveClick());
    }

    /**
     * Validation stops at the first failure, with a long toast. A missing selection is checked
     * first, then the remark rule.
     */
    private void onSaveClick(){
        if(mListAdapter.getSelectItem() == null){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1584));
            return;
        }
        String selectedValue = mListAdapter.getSelectItem().getValue();
        // A reason whose text contains 其它 or 其他 needs a remark that is not blank. For any other
        // reason the remark may be empty and is still sent.
        if((selectedValue.contains("其它") ||selectedValue.contains("其他"))
                && TextUtils.isEmptyOrOnlyWhiteSpace(edtCloseReason)){
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.a1010));
            return;
        }

        LogEx.i("用户确认激活门店",mListAdapter.getSelectItem().getKey(),mListAdapter.getSelectItem().getValue(),edtCloseReason.getText());

        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("BaseData.Customer.CusActivate")
                .addRequestParams("CustomerID", mCustomerTID)
                .addRequestParams("ActivateReasonKey", mListAdapter.getSelectItem().getKey())
                .addRequestParams("ActivateOtherReason", edtCloseReason.getText().toString())
                .setOnError(messageEx -> {
                    // On error the message box shows the server message and the dialog stays open,
                    // so the user can change the input and save again.
                    MessageUtils.showOkMessageBox(mContext, "", messageEx.getMessage());
                })
                .setOnSuccess(entity -> {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1425));
                    if (null != mOnOk) {
                        mOnOk.run();
                    }
                    dismiss();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class);
    }

    /**
     * Keeps a single selection across checkbox rows: checking one row stores it and refreshes the
     * list, so every other row rebinds unchecked.
     */
    private static class ListAdapter extends BaseAdapterEx3<KeyValueEntity> {
        private KeyValueEntity mSelectItem;


        public ListAdapter(Context context, List<KeyValueEntity> listData) {
            super(context, R.layout.addcost_dialog_item, listData);
        }

        @Override
        public void convertView(ViewHolder holder, KeyValueEntity entity) {
            holder.getCheckBox(R.id.rd_cost).setText(TextUtils.valueOfNoNull(TextUtils.valueOfNoNull(entity.getValue())));
            // The old listener is removed before setChecked. Otherwise a recycled row's listener
            // from an earlier entity would fire during binding and overwrite mSelectItem.
            holder.getCheckBox(R.id.rd_cost).setOnCheckedChangeListener(null);
            // Rows are matched by key, not by identity. If key "A" is selected and the user checks
            // "B", the refresh rebinds "A" as unchecked.
            holder.getCheckBox(R.id.rd_cost).setChecked(mSelectItem != null && mSelectItem.getKey().equals(entity.getKey()));
            holder.getCheckBox(R.id.rd_cost).setOnCheckedChangeListener((compoundButton, b) -> {
                // Unchecking is ignored. The stored selection changes only when another row is
                // checked.
                if (b) {
                    mSelectItem = entity;
                    refresh();
                }
            });
        }

        public KeyValueEntity getSelectItem() {
            return mSelectItem;
        }
    }
}
