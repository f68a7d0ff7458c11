/*
 * Asks for the reason a schedule is rejected and passes it to a listener. A spinner lists preset
 * reasons; choosing one copies its value into an editable remark field. Save sends whatever the
 * remark field holds, then closes.
 */
package net.fentalio.vsfa.v101v.attendance.promotion.schedule;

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
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;

public class ScheduleApprovalNoPassDialog extends BaseDialog {

    private Runnable1<String> mOnSaveListener;

    public ScheduleApprovalNoPassDialog(@NonNull Context context) {
        super(context);
        // The back key and outside taps do not close this dialog; only the close and cancel views
        // do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_approval_nopass_dialog);
        getView(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // The reason entries come from SCM04_LesseeKey under the key "C270".
        ArrayAdapter<KeyValueEntity> adapter = new ArrayAdapter<KeyValueEntity>(getContext(), R.layout.spinner_text_view_only, SCM04_LesseeKey.getKeyValueEntityList("C270"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner editProductTypeSpinner = (Spinner) findViewById(R.id.spiReason);
        editProductTypeSpinner.setAdapter(adapter);
        editProductTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                KeyValueEntity entity = (KeyValueEntity) parent.getAdapter().getItem(position);
                if(entity != null){
                    // Each selection overwrites the remark, including text the user typed before
                    // it.
                    getEditText(R.id.edtRemark).setText(entity.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        getView(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        getView(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick();
            }
        });
    }

    private void onSaveClick() {
        // With no listener set, Save just closes the dialog and the remark is dropped.
        if (mOnSaveListener != null) {
            final String reason = TextUtils.valueOfNoNull(getEditText(R.id.edtRemark).getText());
            mOnSaveListener.run(reason);
        }
        dismiss();
    }

    public ScheduleApprovalNoPassDialog setOnSaveListener(Runnable1<String> onSaveListener) {
        mOnSaveListener = onSaveListener;
        return this;
    }
}
