/*
 * Provides a modal dialog that collects the remark for rejecting a customer approval. A spinner
 * lists preset reasons, and choosing one copies its value into the editable remark field. Save
 * refuses a blank remark, passes the text to the registered listener and then dismisses. Close and
 * cancel only cancel the dialog, so the listener never fires on those paths.
 */
package net.fentalio.vsfa.v102v.customer.approval.added;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

public class AddedApprovalNoPassDialog extends BaseDialog {
    private Runnable1<String> mOnSaveListener;

    public AddedApprovalNoPassDialog(@NonNull Context context) {
        super(context);
        // Back presses and outside touches do not close the dialog, so it can only end through its
        // close, cancel or save buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_added_approval_nopass_dialog);
        getView(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The reason list is loaded under the key "C282". ArrayAdapter shows each KeyValueEntity
        // through its toString().
        ArrayAdapter<KeyValueEntity> adapter = new ArrayAdapter<>(
                getContext(), R.layout.spinner_text_view_only, SCM04_LesseeKey.getKeyValueEntityList("C282"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spi = (Spinner)findViewById(R.id.spiReason);
        spi.setAdapter(adapter);

        spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection overwrites the remark field with the item's value, so any text
                // typed before is lost. A null item leaves the field as it is.
                KeyValueEntity item =
                        (KeyValueEntity) parent.getAdapter().getItem(position);
                if(item!=null){
                    getEditText(R.id.edtRemark).setText(item.getValue());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getView(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        getView(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

    }

    /**
     * A remark that is empty or only whitespace shows a toast and keeps the dialog open with
     * nothing sent.
     */
    private void onSaveClick() {
        // 审批意见
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getEditText(R.id.edtRemark).getText())){
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1577));
            return;
        }
        // With no listener set, the text is dropped, but the dialog still closes.
        if(mOnSaveListener!=null){
            mOnSaveListener.run(TextUtils.valueOfNoNull(getEditText(R.id.edtRemark).getText()));
        }
        dismiss();
    }

    /**
     * Returns this, so the caller can chain show() onto it, as the detail activity does.
     */
    public AddedApprovalNoPassDialog setOnSaveListener(Runnable1<String> mOnSaveListener) {
        this.mOnSaveListener = mOnSaveListener;
        return this;
    }
}
